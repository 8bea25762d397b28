/*
 * Runs the CMCC ring search screen. Each search makes a new CmccRingtoneAdapter with the search
 * tag, whose requests go out through CmccSearchHandler. The handler's callbacks pass result pages
 * to the adapter, start playback of prelisten streams, and store hot words. Every prelisten
 * request queues an entry in mPrelistenList, so only the reply to the last outstanding request is
 * played. History and hot words are kept in shared preferences under the CMCC keys.
 */
package com.obtatec.ringtone;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.obtatec.ringtone.bean.HotwordsResponse;
import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.cmcc.CmccCrbtResponse;
import com.obtatec.ringtone.cmcc.CrbtResponseCommon;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.unicom.UnicomRingJSONResponse;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CmccSearchActivity extends SearchBaseActivity {
    private static final String TAG = "CmccSearchActivity";
    private static final String CMCC_HISTORY_WORDS = "cmcc_hisorywords";
    private static final String CMCC_HOT_WORDS = "cmcc_hotwords";
    private static final String MNC_CMCC = "CMCC";
    /**
     * Token for the hot word request made through showHistoryAndHotwords.
     */
    private static final int TOKEN_GET_HOT_WORDS_CMCC = 300;
    private CmccRingtoneAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs this screen's handler, whose overridden callbacks below receive search,
        // prelisten and hot word results.
        mAsyncHandler = new CmccSearchHandler(mContext);
        showHistoryAndHotwords(CMCC_HISTORY_WORDS, CMCC_HOT_WORDS, MNC_CMCC, TOKEN_GET_HOT_WORDS_CMCC);
    }

    /**
     * mCurWord is the query that the adapter's loadNextSegment sends. A new adapter for each
     * search starts from page 1 with an empty list.
     */
    private void startAsyncSearch(String word) {
        mCurWord = word;
        addHistoryWord(word, CMCC_HISTORY_WORDS);
        mSearchLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        mAdapter = new CmccRingtoneAdapter(this, mListView, TAG_ID_CMCC_SEARCH);
        mListView.bindContentAdapter(mAdapter);
        mAdapter.initialise();
    }
    
    @Override
    protected void onPause() {
        // Unmarks the current row when the screen pauses.
        super.onPause();
        if (mAdapter != null) {
            mAdapter.resetCurItem();
        }
    }

    class CmccSearchHandler extends AsyncHandler {
        /**
         * Holds one entry per prelisten request that has not yet been answered.
         */
        ArrayList<CmccRingtoneAdapter> mPrelistenList = new ArrayList<CmccRingtoneAdapter>();

        public CmccSearchHandler(Context context) {
            super(context);
        }

        @Override
        public void startPrelisten(int token, String uri, String imsi,String ringId) {
            super.startPrelisten(token, uri, imsi,ringId);
            mPrelistenList.add(mAdapter);
        }

        @Override
        protected void onPrelistenComplete(int token, CrbtResponseCommon result) {
            super.onPrelistenComplete(token, result);
            // only the latest pending prelisten request is handled
            if (mPrelistenList.size() > 0) {
                mPrelistenList.remove(0);
                if (mPrelistenList.size() > 0) {
                    return;
                }
            }
            switch (token) {
                case TOKEN_CMCC_RING_PRELISTEN:
                    MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(CmccSearchActivity.this.mContext);
                    CmccCrbtResponse.CrbtPrelistenResponse response = (CmccCrbtResponse.CrbtPrelistenResponse) result;
                    if (response != null && response.getStreamUrl() != null) {
                        // The user stopped the row while the request was pending, so the stream is
                        // not played.
                        if (mAdapter.isAlreadyStop) {
                            Log.i(CmccSearchActivity.TAG, "onprelisten complement   already stop");
                            return;
                        }
                        mAdapter.mPrelistenResponse = response;
                        if (!mediaMgr.isInitialised()) {
                            mediaMgr.initialise();
                        }
                        mediaMgr.registerMediaStatusListener(mAdapter);
                        // If the screen is paused, the player is set idle and the row unmarked
                        // instead of starting playback.
                        if (isPause) {
                            mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
                            mAdapter.resetCurItem();
                            return;
                        }
                        mediaMgr.startPlay(response.getStreamUrl());
                    } else {
                        // A null response is logged as a network error. A response with result
                        // code "999002" is logged as ring not found. Any other response without a
                        // stream URL shows no toast.
                        if(response==null){
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("error", "network error");
                            data.put("link", "null");
                            data.put("songid", -1);
                            YoujuStatisticsUtils.onEvent(CmccSearchActivity.this.mContext, "CrbtPlayFail", null, data);
                            Toast.makeText(CmccSearchActivity.this.mContext, R.string.song_not_found, Toast.LENGTH_SHORT).show();
                        }
                        if(response!=null&&"999002".equals(response.getResCode())){
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("error", "ring not found");
                            if(response.getStreamUrl()!=null){
                              data.put("link", response.getStreamUrl());
                            }
                            data.put("songid", -1);
                            YoujuStatisticsUtils.onEvent(CmccSearchActivity.this.mContext, "CrbtPlayFail", null, data);
                            Toast.makeText(CmccSearchActivity.this.mContext, R.string.song_not_found, Toast.LENGTH_SHORT).show();
                        }
                        // Every failure sets the player idle so the marked row's spinner goes
                        // away.
                        mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onCmccSearchComplete(int token, UnicomRingJSONResponse result) {
            super.onCmccSearchComplete(token, result);
            switch (token) {
                case TOKEN_START_CMCC_SEARCH:
                    // A null result reaches append as null, which sets the footer to its
                    // non-loading state.
                    if (result == null) {
                        mAdapter.append(null);
                    } else {
                        if (mAdapter != null) {
                            mAdapter.append(result.mRingList);
                            
                            // The empty view shows only when the adapter has no rows after the
                            // page is added.
                            if (mAdapter.getCount() == 0)
                            {
                                mEmptyView.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mEmptyView.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onGetHotwordsComplete(int token, HotwordsResponse result) {
            super.onGetHotwordsComplete(token, result);
            // Hot words are used only with result code "200"; the time and the list are saved only
            // when there is at least one word.
            if (result != null && result.mResCode.equals("200")) {
                mHotWords = result.mHotWords;
                showHotwords();
                if (mHotWords.size() > 0) {
                    SharedPreferenceUtils.saveHotWordsTimeToPref(CmccSearchActivity.this.mContext);
                    SharedPreferenceUtils.saveStrListToPref(CmccSearchActivity.this.mContext, CMCC_HOT_WORDS, mHotWords);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_history:
                mHistoryWordsLayout.removeAllViews();
                mHistoryWords.clear();
                SharedPreferenceUtils.saveStrListToPref(mContext, CMCC_HISTORY_WORDS, mHistoryWords);
                break;
            case R.id.search_button:
                mEmptyView.setVisibility(View.GONE);
                // The current playback is stopped before the input is checked, so even an empty
                // search stops it.
                stopCurrent();
                String word = mSearchText.getText().toString().trim();
                // After trimming, empty input starts no search.
                if ((word != null) && (!"".equals(word))) {
                    InputMethodManager imm = getInputMethodManager();
                    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                    startAsyncSearch(word);
                }
                break;
            default:
                break;
        }

    }
}
