/*
 * Shows the outcome of a saved clip and offers to set it as a ringtone or to make another. Setting
 * it opens a list of ring kinds: phone call, plus messages when the feature flag is on. It then
 * looks up the clip's MediaStore id by its file path in a background query. The tapped list index
 * travels as the query cookie, so the completion callback can hand both the label and the content
 * URI to SettingUtils. If no row matches the path, a toast reports the error.
 */
package com.obtatec.ringtone.bell.diy;

import amigoui.app.AmigoAlertDialog;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.amigoui.internal.widget.AmigoIntellegentCallView;
import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.RingFeatureOption;
import com.obtatec.ringtone.settings.SettingUtils;

public class BellSaveSuccessActivity extends BaseActivity implements View.OnClickListener{
	
	private static final String[] PROJECTION = new String[] {
        MediaStore.Audio.Media._ID,
    };
    /**
     * Position of _ID within PROJECTION.
     */
    private static final int COLUMN_INDEX_ID = 0;
    private static final int QUERY_TOKEN = 100;
	
	private String[] mRingSettingList;
	private Button mSetButton;
	private Button mAgainButton;
	
	private String mPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bell_diy_save_success_activity);
		setupView();
		
		if (RingFeatureOption.MMS_RING_SETTING_ENABLED) {
			mRingSettingList = new String[] { 
					getString(R.string.dialog_radiobtn_phone_call),
					getString(R.string.dialog_radiobtn_mms),
					};
		} else {
			mRingSettingList = new String[] { 
					getString(R.string.dialog_radiobtn_phone_call), 
			};
		}
		
	    AmigoIntellegentCallView callView = new AmigoIntellegentCallView(mContext);
	    callView.startShowAnimation();
	}
	
	private void setupView(){
		
		// Path of the clip written by DiyMusic, passed in by BellDiySaveActivity.
		mPath = getIntent().getStringExtra("path");
		mSetButton = (Button) findViewById(R.id.set_ringtone);
		mAgainButton = (Button) findViewById(R.id.diy_again);
		
		mSetButton.setOnClickListener(this);
		mAgainButton.setOnClickListener(this);
	}
	
	private void showSettingDialog() {
		AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_setting);
		builder.setItems(mRingSettingList, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
			    		AsyncQueryTask task = new AsyncQueryTask(getContentResolver());
			    		// The cookie is the tapped index, boxed to Integer and cast back in
			    		// onQueryComplete; the match is on the exact file path stored in the DATA
			    		// column.
			    		task.startQuery(QUERY_TOKEN, which, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION
			    				, MediaStore.Audio.Media.DATA+"=?", new String[]{mPath}, null);
					}
				});
		builder.create().show();
	}
	
	/**
	 * AsyncQueryHandler runs the query off the calling thread and delivers onQueryComplete on the
	 * thread that created the handler, here the main thread.
	 */
	class AsyncQueryTask extends AsyncQueryHandler{

		public AsyncQueryTask(ContentResolver cr) {
			super(cr);
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			// A null or empty cursor means MediaStore has no row with this path, so there is no id
			// to build a URI from.
			if (cursor != null && cursor.moveToFirst()) {
				String id = cursor.getString(COLUMN_INDEX_ID);
				dialogItemClick((Integer)cookie, Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
			} else {
				Toast.makeText(mContext, R.string.bell_diy_setting_error, Toast.LENGTH_SHORT).show();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void dialogItemClick(int clickPos, Uri uri) {
		// The label, not the index, is passed on, so the ring type follows the text of whichever
		// entry was tapped.
		int ringType = SettingUtils.getRingType(this, mRingSettingList[clickPos]);
        SettingUtils.startSetRingTone(this, ringType, uri);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_ringtone:
			showSettingDialog();
			break;
		case R.id.diy_again:
			// Finishing removes this screen, so back from the list does not return to it.
			startActivity(new Intent(this, BellDiyListActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
}
