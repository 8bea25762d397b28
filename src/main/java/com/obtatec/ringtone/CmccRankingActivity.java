/*
 * Lists one ranking chart of CMCC ringtones in an auto-loading list and plays previews of them.
 * onCreate binds an adapter for CMCC_RANKING_ID and installs its own AsyncHandler. Chart pages
 * come back through onListByChartComplete and are appended to the adapter. Preview requests go
 * through startPrelisten and return through onPrelistenComplete, which plays the stream via the
 * shared MediaPlayerManager with the adapter as status listener. When several previews are
 * pending, only the completion that empties the pending list is handled.
 */
package com.obtatec.ringtone;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.cmcc.CmccCrbtResponse;
import com.obtatec.ringtone.cmcc.CrbtResponseCommon;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmccRankingActivity extends BaseActivity {

    private static final String TAG = "CmccRankingActivityTag";
    /**
     * One adapter serves as list content, as the target of chart pages and as the media status
     * listener.
     */
    private CmccRingtoneAdapter mAdapter;

    private AutoRefreshListView mListView;

    @Override
    public void refreshView() {
        super.refreshView();
        // The first call after isNeedRefresh is false only sets the flag; later calls update the
        // footer with false.
        if(isNeedRefresh) {
            mListView.updateFootViewState(false);
        } else {
            isNeedRefresh = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.ranking_title);
        setContentView(R.layout.cmcc_ranking_activity);
        // Replaces the base handler so chart and preview results reach the overrides below.
        mAsyncHandler = new CmccRankingAsyncHandler(mContext);
        mListView=(AutoRefreshListView) findViewById(R.id.ring_list);
        mListView.setFooterView(createFooterView());
        mAdapter = new CmccRingtoneAdapter(CmccRankingActivity.this, mListView,1);
        // Chart id for this list; the same id is attached to the missing-ring statistic.
        mAdapter.mSubChartId = CMCC_RANKING_ID;
        mListView.bindContentAdapter(mAdapter);
        mAdapter.initialise();

    }

    class CmccRankingAsyncHandler extends AsyncHandler {

        /**
         * One entry per preview request still awaiting a response. Every entry is mAdapter, so
         * only the count matters.
         */
        ArrayList<CmccRingtoneAdapter> mPrelistenList = new ArrayList<CmccRingtoneAdapter>();
        public CmccRankingAsyncHandler(Context context) {
            super(context);

        }

        @Override
        public void startPrelisten(int token, String uri, String imsi,
                                   String ringId) {
            super.startPrelisten(token, uri, imsi, ringId);
            mPrelistenList.add(mAdapter);
        }

        @Override
        protected void  onListByChartComplete(int token, List response) {
            super.onListByChartComplete(token, response);
            switch (token) {
                case TOKEN_CMCC_LIST_BY_CHART:
                    // A null page is only logged and is still passed to append.
                    if (response == null) {
                        Log.i(TAG, "onListByChartComplete,response == null");
                    }
                    mAdapter.append(response);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPrelistenComplete(int token,
                                           CrbtResponseCommon response) {
            // Drops this result while other requests are pending. With three pending, the first
            // two completions return here and the third is played.
            if (mPrelistenList.size() > 0) {
                mPrelistenList.remove(0);
                if (mPrelistenList.size() > 0) {

                    return;
                }

            }
            switch (token) {
                case TOKEN_CMCC_RING_PRELISTEN:
                    MediaPlayerManager mediaMgr = MediaPlayerManager
                            .getInstance(mContext);

                    CmccCrbtResponse.CrbtPrelistenResponse prelistenRes = (CmccCrbtResponse.CrbtPrelistenResponse) response;
                    if (prelistenRes != null && prelistenRes.getStreamUrl() != null) {
                        // A stop made while waiting cancels playback of this result.
                        if (mAdapter.isAlreadyStop) {
                            Log.i(TAG, "onprelisten complement   already stop");
                            return;
                        }
                        mAdapter.mPrelistenResponse=prelistenRes;
                        if (!mediaMgr.isInitialised()) {
                            mediaMgr.initialise();
                        }
                        // While the activity is paused, the response is kept but not played, and
                        // the player is set back to idle.
                        if (isPause) {
                            mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
                            return;
                        }
                        // The adapter is registered before playback starts so it sees status
                        // changes from the start.
                        mediaMgr.registerMediaStatusListener(mAdapter);
                        mediaMgr.startPlay(prelistenRes.getStreamUrl());
                        break;
                    } else if (prelistenRes == null) {

                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("error", "network error");
                        map.put("link", "null");
                        map.put("songid", -1);
                        YoujuStatisticsUtils.onEvent(CmccRankingActivity.this.mContext,
                                "CrbtPlayFail", null, map);

                        Toast.makeText(CmccRankingActivity.this.mContext, R.string.song_not_found, Toast.LENGTH_SHORT).show();

                    }
                    // A non-null response with no stream URL and code "999002" is logged with its
                    // URL and chart id, then toasted.
                    if (prelistenRes != null && "999002".equals(prelistenRes.getResCode())) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("error", "ring not found");
                        map.put("link", prelistenRes.getStreamUrl());
                        map.put("songid", -1);
                        map.put("source_sub", CMCC_RANKING_ID);
                        YoujuStatisticsUtils.onEvent(CmccRankingActivity.this.mContext,
                                "CrbtPlayFail", null, map);

                        Toast.makeText(CmccRankingActivity.this.mContext, R.string.song_not_found, Toast.LENGTH_SHORT).show();
                    }
                    // Reached only when playback did not start; the player is set back to idle.
                    mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
                    break;
                default:
                    break;

            }
        }
    }
}
