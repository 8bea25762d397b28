/*
 * Lets the user name and save a trimmed clip of a song as a new ringtone. The source path,
 * duration and start and end points arrive as intent extras and are kept in a DiyInfo for the
 * whole screen. Tapping save first checks the name against existing clips. A background task then
 * cuts the clip through BellDiyUtils.DiyMusic and asks the media scanner to index it. On success
 * it opens BellSaveSuccessActivity with the new path, otherwise it shows a failure toast, and the
 * screen finishes either way.
 */
package com.obtatec.ringtone.bell.diy;

import amigoui.app.AmigoAlertDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;

public class BellDiySaveActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "BellDiySaveActivityTag";
	/**
	 * Result code set only after a clip was written; leaving any other way sets none here.
	 */
	static final int SAVE_SUCCESS = 100;
	
	private LinearLayout mSaveButton;
	private ProgressBar mSaveBuffer;
	private EditText mSaveName;
	
	private DiyInfo mInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setTitle(R.string.bell_diy_save);
		mActionBar.setOnBackClickListener(this);
		setContentView(R.layout.bell_diy_save_activity);
		setupView();
	}
	
	private void setupView(){
		mSaveName = (EditText) findViewById(R.id.save_name);
		mSaveButton = (LinearLayout) findViewById(R.id.save_btn);
		mSaveBuffer = (ProgressBar) findViewById(R.id.buffer);
		mSaveButton.setOnClickListener(this);
		
		Intent intent = getIntent();
		mInfo = new DiyInfo();
		mInfo.id = intent.getStringExtra(DiyInfo.ID);
		mInfo.newName = intent.getStringExtra(DiyInfo.NEW_NAME);
		mInfo.path = intent.getStringExtra(DiyInfo.PATH);
		mInfo.duration = intent.getStringExtra(DiyInfo.DURATION);
		// Start and end default to 0 when absent; they are read as ints but stored as longs to
		// match the DiyMusic parameters.
		mInfo.start = intent.getIntExtra(DiyInfo.START, 0);
		mInfo.end = intent.getIntExtra(DiyInfo.END, 0);
		
		mSaveName.setText(mInfo.newName);
	}
	
	private void startDiyBell(){
		String name = mSaveName.getText().toString();
		// DiyMusic writes the name plus .mp3, so the check adds the same suffix; the match is
		// exact and case-sensitive, so Song and song count as different names.
		boolean hasExist = BellDiyUtils.hasExist(name + ".mp3");
		if (hasExist) {
			Toast.makeText(mContext, R.string.bell_diy_save_exist_name, Toast.LENGTH_SHORT).show();
		} else {
			// The edited name is stored only once accepted, because the task reads it from mInfo.
			mInfo.newName = name;
			new DiySaveTask().execute();
		}
	}
	
	class DiySaveTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing the spinner and disabling the button keeps a second tap from starting
			// another save while this one runs.
			mSaveBuffer.setVisibility(View.VISIBLE);
			mSaveButton.setEnabled(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Duration arrives as a string extra and is parsed here for the byte-ratio math in
			// DiyMusic.
			long dur = Long.parseLong(mInfo.duration);
			String path = BellDiyUtils.DiyMusic(mInfo.path, mInfo.newName, dur, mInfo.start, mInfo.end);
			if (path != null) {
				// Scanning adds the file to MediaStore, which BellSaveSuccessActivity queries by
				// this path to get the id it sets as a ringtone.
				MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
			}
			return path;
		}

		@Override
		protected void onPostExecute(String path) {
			super.onPostExecute(path);
			mSaveBuffer.setVisibility(View.GONE);
			mSaveButton.setEnabled(true);
			// DiyMusic returns null when reading the song or writing the clip fails.
			if (path != null) {
				Intent intent = new Intent(BellDiySaveActivity.this, BellSaveSuccessActivity.class);
				intent.putExtra("path", path);
				startActivity(intent);
				setResult(SAVE_SUCCESS);
			} else {
				Toast.makeText(mContext, R.string.bell_diy_save_failure, Toast.LENGTH_SHORT).show();
			}
			finish();
		}
		
	}
	
	private void showExitDialog(){
		AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
		builder.setTitle(R.string.bell_diy_cancel_title);
		builder.setMessage(R.string.bell_diy_cancel_message);
		builder.setPositiveButton(R.string.bell_diy_cancel_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// A null listener only dismisses the dialog and keeps the user on this screen.
		builder.setNegativeButton(R.string.bell_diy_cancel_no, null);
		AmigoAlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Device back goes through the same confirmation as the action bar back button instead of
	 * closing at once.
	 */
	public void onBackPressed() {
		showExitDialog();
	};

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
		// action bar back button
		case View.NO_ID:
			showExitDialog();
			break;
		case R.id.save_btn:
			startDiyBell();
			break;
		default:
			break;
		}
	}
	
	class DiyInfo{
		
		public static final String ID = "id";
		public static final String NEW_NAME = "name";
		public static final String PATH = "path";
		public static final String DURATION = "duration";
		public static final String START = "start_time";
		public static final String END = "end_time";
		
	    public String id;
	    public String newName;
	    public String path;
	    public String duration;
	    public long start;
	    public long end;
	}

}
