/*
 * Lets the user choose which SIM slot a voice call or MMS ringtone applies to. onCreate reads the
 * type, uri and silence extras, picks a pair of platform type codes for the two slots, and fills
 * each row with the title from getRingtoneSummaryQc. A tap either writes the URI for that slot
 * through AudioProfileUtils.setRingTone or, when there is no URI and no silence request, finishes
 * with RESULT_CODE_DOWNLOAD and returns the slot's type code.
 */
package com.obtatec.ringtone.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;

public class SelectSlotActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "SlotSelect";
	/**
	 * Result code for a slot chosen without a URI; the returned intent carries profileType for the
	 * tapped slot.
	 */
	public static final int RESULT_CODE_DOWNLOAD = 200;

	private LinearLayout mLayoutSlot1;
	private LinearLayout mLayoutSlot2;

	private TextView mRingName1;
	private TextView mRingName2;
	private int mType;
	private int mProfileType1;
	private int mProfileType2;
	private String mSilence;

	private Uri mUri;
	private String titleText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mType = intent.getIntExtra("type", -1);
		mUri = intent.getParcelableExtra("uri");
		mSilence = intent.getStringExtra("silence");
		switch (mType) {
		case AudioProfileUtils.RING_TYPE_VOICECALL:
			// ringtones of slot 1 and slot 2
			mProfileType1 = 1;
			mProfileType2 = 16;
			titleText = getString(R.string.dialog_radiobtn_phone_call);
			break;
		case AudioProfileUtils.RING_TYPE_MMS:
			// mms ringtones of slot 1 and slot 2
			mProfileType1 = 32;
			mProfileType2 = 64;
			titleText = getString(R.string.dialog_radiobtn_mms);
			break;
		default:
			break;
		}
		mActionBar.setTitle(titleText);
		setContentView(R.layout.selectslot_activity);
		mLayoutSlot1 = (LinearLayout) findViewById(R.id.layout_slot1);
		mLayoutSlot2 = (LinearLayout) findViewById(R.id.layout_slot2);

		mLayoutSlot1.setOnClickListener(this);
		mLayoutSlot2.setOnClickListener(this);

		mRingName1 = (TextView) findViewById(R.id.slot1_ring);
		mRingName2 = (TextView) findViewById(R.id.slot2_ring);

		String ringSummary1 = AudioProfileUtils.getRingtoneSummaryQc(this, mProfileType1);
		String ringSummary2 = AudioProfileUtils.getRingtoneSummaryQc(this, mProfileType2);
		Log.d(TAG, "ringSummary1 = " + ringSummary1 + ", ringSummary2 = " + ringSummary2);
		// A null summary, which the profile paths return for an unset tone, is shown as the
		// silence label.
		mRingName1.setText(ringSummary1 == null ? getString(R.string.bell_silence) : ringSummary1);
		mRingName2.setText(ringSummary2 == null ? getString(R.string.bell_silence) : ringSummary2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_slot1:
			// With no URI and no "silence" extra the slot choice is returned on the starting
			// intent, so the caller also gets back its original extras.
			if (mUri == null && !"silence".equals(mSilence)) {
				Intent intent = getIntent();
				intent.putExtra("profileType", mProfileType1);
				setResult(RESULT_CODE_DOWNLOAD, intent);
				finish();
			} else {
				// This branch runs with a URI or in silence mode, where mUri is null and that null
				// is written for the slot.
				AudioProfileUtils.setRingTone(this, mProfileType1, mUri);
				Toast.makeText(this, R.string.setting_success, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case R.id.layout_slot2:
			if (mUri == null && !"silence".equals(mSilence)) {
				Intent intent = getIntent();
				intent.putExtra("profileType", mProfileType2);
				setResult(RESULT_CODE_DOWNLOAD, intent);
				finish();
			} else {
				AudioProfileUtils.setRingTone(this, mProfileType2, mUri);
				Toast.makeText(this, R.string.setting_success, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		default:
			break;
		}
	}
}
