/*
 * Runs the Unicom ring search screen. On create it shows the history and hot words, and each
 * search replaces the ring list with a new UnicomRingtoneAdapter. The inner handler receives the
 * async results: it appends search results to the adapter, stores hot words in preferences, plays
 * preview URLs through MediaPlayerManager, and routes membership check and open replies to the
 * order screen, the login screen or the open prompt. The callbacks and dialogs read the current
 * ring, the auto number and the auto-login dialog from mAdapter, which only startAsyncSearch
 * assigns.
 */
package com.obtatec.ringtone.unicom;

import amigoui.app.AmigoAlertDialog;
import amigoui.app.AmigoProgressDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obtatec.ringtone.R;
import com.obtatec.ringtone.SearchBaseActivity;
import com.obtatec.ringtone.bean.HotwordsResponse;
import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.cmcc.ResponseInfo;
import com.obtatec.ringtone.cmcc.RingJSONResponse;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UnicomSearchActivity extends SearchBaseActivity implements View.OnClickListener{
    private static final String TAG = "UnicomSearchActivity";
    /**
     * Preference keys under which the search history and hot word lists are stored.
     */
    private static final String UNICOM_HISTORY_WORDS = "unicom_hisorywords";
    private static final String UNICOM_HOT_WORDS = "unicom_hotwords";
    private static final String MNC_UNICOM = "UNICOM";
    private static final int TOKEN_GET_HOT_WORDS_UNICOM = 200;
    private static final int START_SEARCH_COMP = 101;
    private static final int GET_HOTWORDS_COMP = 100;
    
    /**
     * Replaced on every search, so handler callbacks and dialog buttons always act on the adapter
     * of the latest search.
     */
    private UnicomRingtoneAdapter mAdapter;
    
    /**
     * Created only when the user chooses to open from the prompt, and dismissed in
     * onOpenUnicomNoVerifycodeComplete.
     */
    private AmigoProgressDialog mOpeningUnicomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the inherited mAsyncHandler with the Unicom handler before
        // showHistoryAndHotwords is called, so the overrides below are the ones this screen's
        // requests report to.
        mAsyncHandler = new UnicomSearchHandler(mContext);
        showHistoryAndHotwords(UNICOM_HISTORY_WORDS, UNICOM_HOT_WORDS, MNC_UNICOM, TOKEN_GET_HOT_WORDS_UNICOM);
    }

    /**
     * Saves the word as the current word and in history, swaps the search layout for the list, and
     * binds a fresh adapter before initialising it; results come back through
     * onUnicomSearchComplete.
     */
    private void startAsyncSearch(String word) {
    	mCurWord = word;
        addHistoryWord(word, UNICOM_HISTORY_WORDS);
        mSearchLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mAdapter = new UnicomRingtoneAdapter(this, mListView, TAG_ID_UNICOM_SEARCH);
        mListView.bindContentAdapter(mAdapter);
        mAdapter.initialise();
    }

    class UnicomSearchHandler extends AsyncHandler {
        /**
         * Holds one entry per preview lookup sent. Each reply removes one, and only the reply that
         * empties the queue is acted on. For example, two quick taps make two entries: the first
         * reply takes the size from 2 to 1 and is ignored, and the second takes it from 1 to 0 and
         * plays.
         */
        private ArrayList<UnicomRingtoneAdapter> mPrelistenQueue = new ArrayList<UnicomRingtoneAdapter>();

        public UnicomSearchHandler(Context context) {
            super(context);
        }

        @Override
        public void queryRingtoneValidateAndPrice(int token, String uri,String toneId) {
            super.queryRingtoneValidateAndPrice(token, uri, toneId);
            // The entry is added after the request is sent through the base class.
            mPrelistenQueue.add(mAdapter);
        }
     
        @Override
        public void onQueryRingtoneValidateAndPriceComplete(int token, ResponseInfo response) {
            Log.i(TAG, "onQueryRingtoneValidateAndPriceComplete");
            MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mContext);
            // With an empty queue the reply is still handled, but it is not stored in
            // mAdapter.mPrelistenResponse.
            if (mPrelistenQueue.size() > 0) {
                mPrelistenQueue.remove(0);
                if (mPrelistenQueue.size() > 0) {
                    return;
                }
                mAdapter.mPrelistenResponse = response;
            }
            // A null reply is treated as a network failure: the player is reset to idle, a toast
            // is shown and a CrbtPlayFail2 statistics event is logged.
            if(response == null){
                cantPrelisten(mediaMgr);
                showToast(R.string.unicom_net_exception_or_ring_not_found);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("error", "network error");
                YoujuStatisticsUtils.onEvent(mContext, "CrbtPlayFail2", null, map);
            }else{
                if ("000000".equals(response.getResCode())) {
                	// While the screen is paused, a successful reply does not play and only resets
                	// the player state.
                	if(!isPause){
                		String url = response.getUrl();
                		// An empty URL is reported as a missing tone instead of being passed to
                		// the player.
                		if ("".equals(url)) {
                			Log.i(TAG, "url is null");
                			cantPrelisten(mediaMgr);
                			showToast(R.string.unicom_no_toneid);
                		} else {
                			// Initialises the shared media manager on the first play only.
                			if(!mediaMgr.isInitialised()){
                				mediaMgr.initialise();
                			}
                			mediaMgr.startPlay(url);
                		}
                	}else{
                		cantPrelisten(mediaMgr);
                	}
                } else {
                    Log.i(TAG, "rescode=" + response.getResCode());
                    cantPrelisten(mediaMgr);
                    showToast(R.string.unicom_no_toneid);
                }
            }   
        }
        
        /**
         * Resets the player to idle, redraws the list so rows reflect that status, then drops one
         * queue entry, which does nothing if the queue is already empty.
         */
        private void cantPrelisten(MediaPlayerManager manager){
            manager.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
            mAdapter.notifyDataSetChanged();
            popPrelistenQueue();
        }
        
        private void popPrelistenQueue(){
            if (mPrelistenQueue.size() > 0) {
                mPrelistenQueue.remove(0);
            }
        }
        
        @Override
        protected void onGetHotwordsComplete(int token, HotwordsResponse result) {
            super.onGetHotwordsComplete(token, result);
            // Only result code "200" is accepted. The words are shown even if the list is empty,
            // but they and the save time are written to preferences only when non-empty, so an
            // empty reply leaves the stored list unchanged.
            if (result != null && result.mResCode.equals("200")) {
                mHotWords = result.mHotWords;
                showHotwords();
                if(mHotWords.size() > 0){
                	SharedPreferenceUtils.saveHotWordsTimeToPref(mContext);
                    SharedPreferenceUtils.saveStrListToPref(mContext, UNICOM_HOT_WORDS, mHotWords);
                }
            }
        }

        @Override
        protected void onCheckUnicomComplete(int token, ResponseInfo response) {
            // Closes the adapter's auto-login dialog before the result is acted on.
            if (mAdapter.mAutoLoginDialog.isShowing()) {
                mAdapter.mAutoLoginDialog.dismiss();
            }
            // Null or unknown codes show a network toast. "000000" with state 1 opens the order
            // screen. "000000" with any other state, or "301001", shows the open prompt.
            if (response == null) {
                showToast(R.string.unicom_check_network_exception);
            } else if ("000000"
                    .equals(response.getResCode())) {
                if (response.getState() == 1) {
                    startUnicomOrderActivity();
                } else {
                    showOpenUnicomVipDialog();
                }
            } else if ("301001".equals(response.getResCode())) {
                showOpenUnicomVipDialog();
            } else {
                showToast(R.string.unicom_check_network_exception);
            }
        }
        
        @Override
        protected void onOpenUnicomNoVerifycodeComplete(int token,
                ResponseInfo response) {
            // Dismisses the progress dialog shown by the prompt's positive button before the
            // result is inspected.
            mOpeningUnicomDialog.dismiss();
            if (response == null) {
                showToast(R.string.unicom_open_network_exception);
            } else if ("000000".equals(response.getResCode())
                    || "000001".equals(response.getResCode())) {
                showToast(R.string.unicom_open_normal_success);
                startUnicomOrderActivity();
            } else {
                // On any other code, the code itself is appended to the failure toast.
                Toast.makeText(
                        mContext,
                        getString(R.string.toast_open_failed) + "open code:"
                                + response.getResCode(), Toast.LENGTH_SHORT)
                        .show();
            }
        }
        
        @Override
        protected void onUnicomSearchComplete(int token, UnicomRingJSONResponse result) {
        	super.onUnicomSearchComplete(token, result);
        	switch (token) {
            // Only the search token is handled; any other token is ignored.
            case TOKEN_START_UNICOM_SEARCH:
            	if(result == null){
        			mAdapter.append(null);
        		}else{
        			if(mAdapter != null){
        				mAdapter.append(result.mRingList);
        				// The empty view appears only for a non-null list of size 0; a null list
        				// hides it.
        				if(result.mRingList != null && result.mRingList.size() == 0){
                    		mEmptyView.setVisibility(View.VISIBLE);
                    	}else{
                    		mEmptyView.setVisibility(View.GONE);
                    	}
        			}
        		}
            	break;
            default:
                break;
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_button:
            // Hides the empty view and calls stopCurrent before the input is checked, so this runs
            // even when the search is not started.
            mEmptyView.setVisibility(View.GONE);
            stopCurrent();
            String word = mSearchText.getText().toString().trim();
            // The text is trimmed first, so input such as "  " becomes "" and starts no search.
            if (word != null && !"".equals(word)) {
                getInputMethodManager().hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                startAsyncSearch(word);
            }
            break;
        case R.id.clear_history:
            // Clears the shown views and the in-memory list, then writes the empty list under the
            // history key.
            mHistoryWordsLayout.removeAllViews();
            mHistoryWords.clear();
            SharedPreferenceUtils.saveStrListToPref(mContext, UNICOM_HISTORY_WORDS, mHistoryWords);
            break;
        }
    }
    
    /**
     * The message substitutes the number stored in preferences for "%s", while the open request
     * sends mAdapter.mAutoNumber. The neutral button goes to login, and the positive one starts
     * the open request.
     */
    private void showOpenUnicomVipDialog() {
        AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
        String number = SharedPreferenceUtils.getAutoNumber(mContext);
        builder.setTitle(R.string.unicom_open_prompt_title);
        builder.setMessage(getString(R.string.unicom_open_prompt_message).replace("%s", number));
        builder.setNeutralButton(R.string.unicom_logout,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startUnicomLoginActivity();
                    }
                });
        builder.setPositiveButton(R.string.unicom_open_immediately,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is non-cancelable, so it stays up until the open callback
                        // dismisses it.
                        mOpeningUnicomDialog = new AmigoProgressDialog(
                                UnicomSearchActivity.this);
                        mOpeningUnicomDialog.setCancelable(false);
                        mOpeningUnicomDialog.setCanceledOnTouchOutside(false);
                        mOpeningUnicomDialog
                                .setMessage(getString(R.string.unicom_openning));
                        mOpeningUnicomDialog.show();
                        mAsyncHandler.startUnicomOpenNoVerifyCode(TOKEN_UNICOM_OPEN_NO_VERIFYCODE,
                                mServerUrl, mAdapter.mAutoNumber);
                    }
                });
        AmigoAlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Passes go2OrderList as false plus the id, song and singer of the adapter's current ring to
     * the login screen.
     */
    private void startUnicomLoginActivity() {
        Intent intent = new Intent(this, UnicomLoginActivity.class);
        RingJSONResponse ringInfo = mAdapter.mCurrentRingInfo;
        intent.putExtra("go2OrderList", false);
        intent.putExtra("ringId", ringInfo.mRingId);
        intent.putExtra("songName", ringInfo.mRingName);
        intent.putExtra("singerName", ringInfo.mSingerName);
        startActivity(intent);
    }

    /**
     * Opens the order screen for the adapter's current ring with the adapter's auto number.
     */
    private void startUnicomOrderActivity() {
        Intent orderIntent = new Intent(this, UnicomOrderActivity.class);
        RingJSONResponse ringInfo = mAdapter.mCurrentRingInfo;
        String number = mAdapter.mAutoNumber;
        orderIntent.putExtra("ringId", ringInfo.mRingId);
        orderIntent.putExtra("songName", ringInfo.mRingName);
        orderIntent.putExtra("singerName", ringInfo.mSingerName);
        orderIntent.putExtra("number", number);
        startActivity(orderIntent);
    }

    private void showToast(int stringId) {
        Toast.makeText(mContext, stringId, Toast.LENGTH_SHORT).show();
    }
}
