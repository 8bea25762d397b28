/*
 * Lists the rows of KuYinDownloadProvider and lets the user preview a ring, from its saved file or
 * by streaming its download URI. A dialog lets the user set the ring for calls or messages, or
 * download it. Queries run on short-lived threads and pass their cursors to mHandler: message 100
 * for the first load, 101 for each refresh that DownloadMapListener asks for when KuYinDownloadMap
 * reports a change. Downloads run on worker threads through KuYinDownloadUtils.downloadRing, which
 * reports to mDownloadSettingHandler; it records the outcome in the provider and map and may apply
 * the ring. lastPlayPosition links the item click handler to bindView.
 */
package com.obtatec.ringtone.bell;

import amigoui.app.AmigoAlertDialog;
import amigoui.widget.AmigoListView;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.cmcc.RingInfo;
import com.obtatec.ringtone.database.KuYinDownloadHelper;
import com.obtatec.ringtone.database.KuYinDownloadMap;
import com.obtatec.ringtone.database.KuYinDownloadProvider;
import com.obtatec.ringtone.database.KuYinDownloadUtils;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.media.MediaStatusListener;
import com.obtatec.ringtone.media.RingDownloadManager;
import com.obtatec.ringtone.settings.AudioProfileUtils;
import com.obtatec.ringtone.settings.SelectSlotActivity;
import com.obtatec.ringtone.settings.SettingUtils;
import com.obtatec.ringtone.utils.NetworkUtils;

import java.io.File;

public class DownloadListActivity extends BaseActivity {
	
	private static final String TAG = "DownloadListActivity";
	
	/**
	 * Request code for SelectSlotActivity; onActivityResult acts only when this code arrives
	 * together with RESULT_CODE_DOWNLOAD.
	 */
	private static final int DOUBLE_SLOT_REQUEST_CODE = 199;
	
    private AmigoListView mListView;
    private ContentResolver mResolver;
    private TextView mPromptText;
    private ViewStub mViewStub;
    private DownloadListAdapter mAdapter;
    /**
     * Labels of the setting dialog, rebuilt on every setting-button click; processDialogItemClick
     * turns the clicked index back into a ring type through these same labels, so the array must
     * not change while the dialog is open.
     */
    private String[] mRingSettingList;
    
    /**
     * Cursor position of the row being previewed, or -1 for none; bindView compares each row's
     * position with it to decide which row shows the playing animation or the buffering bar.
     */
    private int lastPlayPosition = -1;
    
    private KuYinDownloadMap mMap;
    
    /**
     * Receives the cursors produced by startQuery on the main thread: 100 builds the adapter and
     * list, 101 swaps the new cursor into the existing adapter.
     */
    private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		if(msg.what == 100){
    			Cursor c = (Cursor) msg.obj;
    			mAdapter = new DownloadListAdapter(mContext,c);
    			mListView.setAdapter(mAdapter);
    			// The empty prompt is set up only from the first load, so a list that later
    			// becomes empty keeps its list view instead of the prompt.
    			if(c!= null && c.getCount() == 0 && mViewStub != null){
    				mListView.setVisibility(View.GONE);
    				mViewStub.inflate();
    				mPromptText = (TextView) findViewById(R.id.promt_text);
    				mPromptText.setText(R.string.kuyin_download_empty);
    			}
    		}else if(msg.what == 101){
    			if(mAdapter != null){
    				// changeCursor also closes the cursor being replaced, so each refresh releases
    				// the previous query.
    				mAdapter.changeCursor((Cursor)msg.obj);
    			}else if(msg.obj != null){
    				// Before message 100 there is no list to swap it into.
    				((Cursor)msg.obj).close();
    			}
    		}
    	}
    };
    
	/**
	 * Receives the outcome of downloadRing: a non-empty "fail" id marks a failure; otherwise
	 * "success", "savePath" and, when arg1 is not -1, the "uri" to apply for profile type arg1.
	 */
	private Handler mDownloadSettingHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			Bundle data = msg.getData();
			String failRingId = data.getString("fail");
			// A null or empty fail id is taken as success, so the success keys must be present in
			// that case.
			if(failRingId !=null && !failRingId.isEmpty()){
				downloadFail(failRingId);
				Toast.makeText(mContext, R.string.kuyin_download_fail, Toast.LENGTH_SHORT).show();
			}else{
				String successRingId = data.getString("success");
				String savePath = data.getString("savePath");
				downloadComplete(successRingId,savePath);
				int profileType = msg.arg1;
				if(profileType != -1){
					Uri uri = data.getParcelable("uri");
					AudioProfileUtils.setRingTone(mContext,profileType, uri);
					Toast.makeText(mContext, R.string.setting_success, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.online_my);
        setContentView(R.layout.download_list_activity);
        
        mResolver = getContentResolver();
        
        mMap = KuYinDownloadMap.getInstance();
        
    	mListView = (AmigoListView)findViewById(R.id.download_list);
    	mViewStub = (ViewStub)findViewById(R.id.viewStub); 
        // Registered before the first query so that download state changes during loading still
        // lead to a refresh.
        mMap.registerListener(new DownloadMapListener());
        startQuery(100);
    }
    
	@Override
    protected void onPause(){
    	super.onPause();
    	// Forgets the previewed row, so after returning no row matches it and bindView shows no
    	// playback indicator on any row.
    	lastPlayPosition = -1;
    }
	
    /**
     * Queries the whole download table off the main thread and posts the cursor with the given
     * message code; the handler then owns the cursor. If the query throws, the stack trace is
     * printed and no message is sent, so the list keeps its old contents.
     */
    private synchronized void startQuery(final int what){  	
		new Thread(){
			@Override
			public void run(){
				try{
					Cursor cursor = getContentResolver().query(KuYinDownloadProvider.CONTENT_URI, null, null, null, null);
					Message msg = mHandler.obtainMessage(what);
					msg.obj = cursor;
					msg.sendToTarget();  
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
    }
    
    class DownloadMapListener implements KuYinDownloadMap.OnDownloadMapChangeListener{
    	@Override
    	public void onChange(String id,RingInfo info){
    		Log.i(TAG,"onChange------------------------------------");
    		startQuery(101);
    	}
    }
    
    
    /**
     * Cached child views of one list row, stored as the row view's tag by newView and read back in
     * bindView.
     */
    static class ViewHolder{
		LinearLayout ringItem;
		TextView songName;
		ImageView playState;
		ImageButton settingBtn;
		FrameLayout mediaPlayLayout;
		ProgressBar progressBar;
		
	}

    /**
     * Also serves as the media status listener, and every media callback only redraws the list, so
     * bindView reads the current status from mMediaManager on each pass.
     */
    class DownloadListAdapter extends CursorAdapter implements MediaStatusListener{

		public DownloadListAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			int downloadState = cursor.getInt(KuYinDownloadHelper.COLUMN_INDEX_DOWNLOAD_STATE);
			String ringName = cursor.getString(KuYinDownloadHelper.COLUMN_INDEX_RING_NAME);
			// A ring that is still downloading cannot be set, so its setting button is disabled.
			if(downloadState == KuYinDownloadHelper.DOWNLOAD_STATE_DOWNLOADING){
				holder.settingBtn.setEnabled(false);
			}else{
				holder.settingBtn.setEnabled(true);
			}
			// The row's cursor position is stored in the click targets' tags so the listeners can
			// move the cursor back to this row.
			int position = cursor.getPosition();
			if(holder.settingBtn.isEnabled()){
				holder.settingBtn.setTag(position);
				holder.settingBtn.setOnClickListener(mSettingClickListener);
			}
			
			holder.ringItem.setTag(position);
			holder.ringItem.setOnClickListener(mItemClickListener);
			
			holder.songName.setText(ringName);
			// The status belongs to the single shared player, so per row it only means something
			// for the row equal to lastPlayPosition.
			int status = mMediaManager.getMediaStatus();
			switch (status) {
			case MediaPlayerManager.MEDIA_STATUS_IDLE:
				holder.mediaPlayLayout.setVisibility(View.GONE);
				break;
			// A downloaded ring whose file exists plays locally and shows no buffering bar; any
			// other row gets the bar only if it is the previewed one. Example: previewing row 3
			// from its URI, row 3 shows the bar and every other row hides the layout.
			case MediaPlayerManager.MEDIA_STATUS_PREPARING:
				if(downloadState == KuYinDownloadHelper.DOWNLOAD_STATE_DOWNLOADED){
					String savePath = cursor.getString(KuYinDownloadHelper.COLUMN_INDEX_SAVE_PATH);
					if(savePath != null && new File(savePath).exists()){
						holder.mediaPlayLayout.setVisibility(View.GONE);				
					}else{
						showProgressBarBuffer(position, holder);
					}
				}else{
					showProgressBarBuffer(position, holder);
				}
				break;
			case MediaPlayerManager.MEDIA_STATUS_PLAYING:
				// While playing, every row's layout is visible with the bar hidden, but only the
				// previewed row shows the animated play image.
				holder.mediaPlayLayout.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
				if(lastPlayPosition == position){
					holder.playState.setVisibility(View.VISIBLE);
					final AnimationDrawable d = (AnimationDrawable)holder.playState.getBackground();
					// Starts the play image's frame animation through a delayed post on the main
					// thread instead of inside the bind call.
					new Handler().postDelayed(new Runnable(){
	                    public void run() {
	                    	d.start();
	                    }
	                }, 100);
				}else{
					holder.playState.setVisibility(View.GONE);
				}
				break;
			}
		}
		
		/**
		 * Shows the buffering bar in place of the play image for the previewed row and hides the
		 * whole play layout for any other row.
		 */
		private void showProgressBarBuffer(int position,ViewHolder holder){
			if(lastPlayPosition == position){
				holder.mediaPlayLayout.setVisibility(View.VISIBLE);
				holder.playState.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
			}else{
				holder.mediaPlayLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			// The row layout is inflated without a parent view.
			View view = mLayoutInflater.inflate(R.layout.download_list_item, null);
			holder.ringItem = (LinearLayout)view.findViewById(R.id.ring_item);
			holder.songName = (TextView) view.findViewById(R.id.song_name);
			holder.playState = (ImageView) view.findViewById(R.id.play_image);
			holder.settingBtn = (ImageButton)view.findViewById(R.id.setting_btn);
			holder.mediaPlayLayout = (FrameLayout) view.findViewById(R.id.media_control_layout);
			holder.progressBar = (ProgressBar)view.findViewById(R.id.play_buffer);
			view.setTag(holder);
			return view;
		}
		
		private View.OnClickListener mSettingClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Re-reads the row from the adapter's current cursor using the position tagged in
				// bindView.
				int position = (Integer)v.getTag();
				Cursor cursor = getCursor();	
				cursor.moveToPosition(position);
				String savePath = cursor.getString(KuYinDownloadHelper.COLUMN_INDEX_SAVE_PATH);
				// An existing file gives a two-choice dialog that sets the ring from the local
				// path; otherwise a third "download" choice is added and no path is passed.
				if(savePath != null && new File(savePath).exists()){
					mRingSettingList = new String[]{getString(R.string.dialog_radiobtn_phone_call),
							getString(R.string.dialog_radiobtn_mms)};
					showSettingDialog(true,savePath, position);
				}else{
					mRingSettingList = new String[]{getString(R.string.dialog_radiobtn_phone_call),
							getString(R.string.dialog_radiobtn_mms),getString(R.string.bell_setting_download)};
					showSettingDialog(false,null,position);
				}
			}		
		};
		
		private View.OnClickListener mItemClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Playback stops first, so clicking the row that is already previewed acts as a
				// stop toggle.
				stopCurrent();
				int position = (Integer) view.getTag();
				if(lastPlayPosition == position){
					lastPlayPosition = -1;
				}else{
					lastPlayPosition = position;
					Cursor cursor = getCursor();			
					cursor.moveToPosition(position);
					String savePath = cursor.getString(KuYinDownloadHelper.COLUMN_INDEX_SAVE_PATH);
					// Plays the local file if it still exists; otherwise streams the download URI,
					// which needs a network, and without one the previewed row is cleared again.
					if(savePath != null && new File(savePath).exists()){
						// The adapter is registered and the status set to preparing before
						// playback starts, so the first redraw already shows the buffering state.
						mMediaManager.registerMediaStatusListener(mAdapter);
							
						mMediaManager.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
						mMediaManager.startPlay(savePath);
					}else{
						boolean networkAvailable = NetworkUtils.isNetworkAvailable(mContext);
						if(!networkAvailable){
							Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
							lastPlayPosition = -1;
						}else{
							String uri = cursor.getString(KuYinDownloadHelper.COLUMN_INDEX_DOWNLOAD_URI);
							mMediaManager.registerMediaStatusListener(mAdapter);
							
							mMediaManager.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
							mMediaManager.startPlay(uri);
						}
					}
				}
			}
		};

		@Override
		public void onMediaPreparing() {
			// Each media event just triggers a rebind so the rows follow the shared player status.
			notifyDataSetChanged();
		}
		@Override
		public void onMediaStart() {
			notifyDataSetChanged();
		}
		@Override
		public void onMediaStop() {
			notifyDataSetChanged();
		}
		@Override
		public void onMediaPause() {
			notifyDataSetChanged();
		}
		@Override
		public void onMediaCompletion() {
			notifyDataSetChanged();
			
		}
		@Override
		public void onMediaInterrupted() {
			notifyDataSetChanged();
			
		}
		@Override
		public void onMediaProgress(int progress) {
			notifyDataSetChanged();
			
		}
		@Override
		public void onBufferingStart() {
			notifyDataSetChanged();
			
		}
		@Override
		public void onBufferingEnd() {
			notifyDataSetChanged();
			
		}
    }
    
    /**
     * Builds the setting dialog from mRingSettingList; the captured arguments are passed through
     * unchanged to processDialogItemClick.
     */
    private void showSettingDialog(final boolean isLocal,final String savePath, final int position) {
		AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_setting_for_ring);
		builder.setItems(mRingSettingList, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				processDialogItemClick(isLocal,which,savePath,position);
			}

		});
		builder.create().show();
	}
    
	/**
	 * Maps the clicked label to a ring type. A local file is set at once from its path; otherwise
	 * call or message rings go through the slot check, and the download choice downloads with -1
	 * as ring type.
	 */
	private void processDialogItemClick(boolean isLocal,int clickPos,final String savePath,final int position) {
		int ringType = SettingUtils.getRingType(this, mRingSettingList[clickPos]);
		if(isLocal){
			Uri uri = SettingUtils.getRingtoneUri(mContext, savePath);
			SettingUtils.startSetRingTone(this, ringType, uri);
		}else{
			// While the dialog was open the list may have moved its cursor or swapped it for a new
			// query, so the row is found again in the current cursor.
			Cursor cursor = mAdapter.getCursor();
			cursor.moveToPosition(position);
			switch (ringType) {
			case AudioProfileUtils.RING_TYPE_VOICECALL:
			case AudioProfileUtils.RING_TYPE_MMS:
				judgeIfDoubleSim(cursor, ringType);
				break;
			case AudioProfileUtils.RING_TYPE_DOWNLOAD:
				doDownloadAndSetting(cursor, -1);
				break;
			default:
				;
			}
		}
	}
    
	private void judgeIfDoubleSim(Cursor cursor, int ringType) {
		boolean doubleSlot = false;
		// Slot selection is offered only when the device has two slots and ring tones support both
		// of them.
		if(AudioProfileUtils.isDoubleSlot() && AudioProfileUtils.ringToneGeminiSupport()){
			doubleSlot = true;
		}
		if(doubleSlot){
			// The row's URI, type, ring id and name travel to SelectSlotActivity and are expected
			// back in its result, which onActivityResult uses to start the download.
			Intent intent = new Intent(this,SelectSlotActivity.class);
			intent.putExtra("uri", cursor.getString(KuYinDownloadHelper.COLUMN_INDEX_DOWNLOAD_URI));
			intent.putExtra("type", ringType);
			intent.putExtra("ringid", cursor.getString(KuYinDownloadHelper.COLUMN_INDEX_RING_ID));
			intent.putExtra("name", cursor.getString(KuYinDownloadHelper.COLUMN_INDEX_RING_NAME));
			startActivityForResult(intent, DOUBLE_SLOT_REQUEST_CODE);
		}else{
			doDownloadAndSetting(cursor, ringType);
		}
	}
	
	/**
	 * Reads name, id and URI out of the cursor on the calling thread, so the worker thread only
	 * uses these copied strings and never touches the adapter's cursor. Any throwable is printed
	 * and swallowed, leaving no download started after the point where it failed.
	 */
	private synchronized void doDownloadAndSetting(Cursor cursor,final int ringType){
		try{
			boolean networkAvailable = NetworkUtils.isNetworkAvailable(mContext);
			if(!networkAvailable){
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
			}else{
				final int profileType = AudioProfileUtils.getProfileRingType(ringType);
				final String name = cursor.getString(KuYinDownloadHelper.COLUMN_INDEX_RING_NAME);
				final String ringid = cursor.getString(KuYinDownloadHelper.COLUMN_INDEX_RING_ID);
				final String uri = cursor.getString(KuYinDownloadHelper.COLUMN_INDEX_DOWNLOAD_URI);
				
				showDownloadToast(name);
				// The row is marked as downloading before the worker starts, so its setting button
				// is disabled as soon as the list refreshes.
				downloadStart(ringid, name, uri);
				new Thread(new Runnable(){
					@Override
					public void run() {
						KuYinDownloadUtils.downloadRing(mDownloadSettingHandler, profileType, mContext, uri, name, ringid);								
				}}).start();
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

	/**
	 * Marks the row as downloading with an empty save path in the provider and replaces the ring's
	 * map entry with a new RingInfo for the same state.
	 */
	private void downloadStart(String ringId,String name,String uri){
		ContentValues values = new ContentValues();
		values.put("state", KuYinDownloadHelper.DOWNLOAD_STATE_DOWNLOADING);
		values.put("save_path", "");
		mResolver.update(KuYinDownloadProvider.CONTENT_URI, values, "ringId=?", new String[]{ringId});
		RingInfo ri = new RingInfo();
		ri.mDownloadState = KuYinDownloadHelper.DOWNLOAD_STATE_DOWNLOADING;
		ri.mId = ringId;
		ri.mName = name;
		ri.mSavePath = "";
		ri.mUrl = uri;
		mMap.put(ringId, ri);
	}
	
    private void downloadComplete(String ringId,String savePath) {
    	Log.i(TAG,"downloadComplete------------------------------------");
    	// Takes the ring name from the file name without its extension, e.g. "/a/b/Song.mp3"
    	// splits to "Song.mp3" and becomes "Song"; savePath must end in a file name that contains
    	// a dot.
    	String[] split = savePath.split("/");
		String name = split[split.length - 1];
		name = name.substring(0,name.lastIndexOf("."));
		
		RingInfo completedInfo = new RingInfo();
		completedInfo.mId = ringId;
		completedInfo.mName = name;
		completedInfo.mSavePath = savePath;
		RingDownloadManager.getInstance().kuyinDownloadComplete(ringId,completedInfo);
		
		ContentValues values = new ContentValues();
		values.put("save_path", savePath);
		values.put("state", KuYinDownloadHelper.DOWNLOAD_STATE_DOWNLOADED);	
		mResolver.update(KuYinDownloadProvider.CONTENT_URI, values, "ringId=?", new String[]{ringId});
		
		// Relies on the entry that downloadStart put into the map for this id.
		RingInfo ri = mMap.get(ringId);
		ri.mDownloadState = KuYinDownloadHelper.DOWNLOAD_STATE_DOWNLOADED;
		ri.mSavePath = savePath;
		mMap.put(ringId, ri);
	}
	
    private void downloadFail(String ringId){
    	Log.i(TAG,"downloadFail------------------------------------");
    	// Only the state is reset; the save path stays the empty string from downloadStart, so the
    	// file check fails and the setting dialog offers the download choice again.
    	ContentValues values = new ContentValues();
		values.put("state", KuYinDownloadHelper.DOWNLOAD_STATE_IDLE);
		mResolver.update(KuYinDownloadProvider.CONTENT_URI, values, "ringId=?", new String[]{ringId});
		
		RingInfo ri = mMap.get(ringId);
		ri.mDownloadState = KuYinDownloadHelper.DOWNLOAD_STATE_IDLE;
		mMap.put(ringId, ri);
    }
    
	private void showDownloadToast(String name){
		String toast = getResources().getString(R.string.kuyin_download_toast);
		// The string resource is a format pattern that takes the ring name.
		toast = String.format(toast, name);
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only the download result from the slot picker; data is then expected to carry
		// the profile type, ring id, name and URI.
		if(resultCode == SelectSlotActivity.RESULT_CODE_DOWNLOAD && requestCode == DOUBLE_SLOT_REQUEST_CODE){
			final int profileType = data.getIntExtra("profileType", -1);
			final String ringid = data.getStringExtra("ringid");
			final String name = data.getStringExtra("name");
			final String uri = data.getStringExtra("uri");
			
			boolean networkAvailable = NetworkUtils.isNetworkAvailable(mContext);
			if(!networkAvailable){
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
			}else{
				showDownloadToast(name);
				downloadStart(ringid, name, uri);
				new Thread(new Runnable(){
					@Override
					public void run() {
						KuYinDownloadUtils.downloadRing(mDownloadSettingHandler, profileType, mContext, uri, name, ringid);						
					}
				}).start();
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null removes this activity's listener so later map changes no longer start
		// queries.
		mMap.registerListener(null);
		if(mAdapter != null){
			// Setting a null cursor closes the last query's cursor.
			mAdapter.changeCursor(null);
		}
	}
	
}
