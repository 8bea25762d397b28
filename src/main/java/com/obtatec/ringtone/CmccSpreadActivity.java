/*
 * Shows the CMCC spread ringtone list through a CmccRingtoneAdapter and plays previews through an
 * inner handler. onCreate installs the handler as mAsyncHandler first, then builds the adapter and
 * binds it to mListView. List results are appended to the adapter. Preview results pass through a
 * pending-request queue, so only the last of several overlapping requests starts playback.
 * Playback goes through the shared MediaPlayerManager, with the adapter registered as its status
 * listener.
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
import com.obtatec.ringtone.unicom.UnicomRingJSONResponse;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CmccSpreadActivity extends SpreadBaseActivity {
	private static final String TAG = "CmccSpreadActivity";
	private CmccRingtoneAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAsyncHandler = new CmccSpreadAsyncHandler(mContext);
		initAdapter();
	}
    
	private void initAdapter(){
        mAdapter = new CmccRingtoneAdapter(CmccSpreadActivity.this, mListView, TAG_ID_CMCC_SPREAD);
        mListView.bindContentAdapter(mAdapter);
        mAdapter.initialise();
	}
	
	 class CmccSpreadAsyncHandler extends AsyncHandler{
		 /**
		  * One entry per preview request still in flight. Entries are only counted, never read, so
		  * the list acts as a counter.
		  */
		 ArrayList<CmccRingtoneAdapter> mPrelistenList = new ArrayList<CmccRingtoneAdapter>();
		public CmccSpreadAsyncHandler(Context context) {
			super(context);
		}
       @Override
        public void startPrelisten(int token,String uri,String imsi,String ringId) {
            super.startPrelisten(token,uri,imsi,ringId);
            // Counting each request as it is sent lets onPrelistenComplete drop results that a
            // newer request has superseded.
            mPrelistenList.add(mAdapter);
        }
		@Override
		protected void onGetSpreadListComplete(int token, UnicomRingJSONResponse response) {
			if (response == null) {
				mAdapter.append(null);
			} else {
				mAdapter.append(response.mRingList);
			}
		}

		@Override
		protected void onPrelistenComplete(int token, CrbtResponseCommon response) {
            // With three quick requests, the first two completions leave 2 and then 1 entries and
            // return, so only the third reaches playback. A completion that arrives with an empty
            // queue is still handled.
            if (mPrelistenList.size() > 0) {
            	mPrelistenList.remove(0);
				if (mPrelistenList.size() > 0) {
					return;
				} 
			}
			MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mContext);
			if (response == null) {
				Map<String, Object> map = new HashMap<String, Object>();  
	            map.put("error", "network error");  
	            map.put("link", "null");  
	            map.put("songid", -1);  
	            // A network failure is reported with placeholder link and song id values, and the
	            // player is set back to idle.
	            YoujuStatisticsUtils.onEvent(mContext, "CrbtPlayFail",null,map);
				mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
				Toast.makeText(mContext,
						R.string.network_error_prelisten_fail, Toast.LENGTH_SHORT)
						.show();
			} else {
				switch (token) {
				// prelisten result
				case TOKEN_CMCC_RING_PRELISTEN:
					// Only the preview token is handled, and its response is cast to the preview
					// type. A response with result code 999002, or one without a stream URL, is
					// treated as not found.
					CmccCrbtResponse.CrbtPrelistenResponse prelistenRes = (CmccCrbtResponse.CrbtPrelistenResponse) response;
					if (prelistenRes.getStreamUrl() != null
							&& !prelistenRes.getStreamUrl().isEmpty()
							&& !"999002".equals(prelistenRes.getResCode())) {
						// The preview was stopped while the request was pending, so the URL is
						// dropped and the player is set idle instead of starting playback.
						if (mAdapter.isAlreadyStop) {
							mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
							Log.i(TAG, "onprelisten complement   already stop");
							break;
						}
						mAdapter.mPrelistenResponse = prelistenRes;
						if (!mediaMgr.isInitialised()) {
							mediaMgr.initialise();
						}
						// The adapter is registered before startPlay so that it receives the
						// status changes of this playback.
						mediaMgr.registerMediaStatusListener(mAdapter);
						mediaMgr.startPlay(prelistenRes.getStreamUrl());
					} else {
						Toast.makeText(mContext, R.string.song_not_found,
								Toast.LENGTH_SHORT).show();
						mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
					}
					break;
				}
			}
		}
	}
}
