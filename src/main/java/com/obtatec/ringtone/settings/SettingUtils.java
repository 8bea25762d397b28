/*
 * Static helpers between the ringtone screens and AudioProfileUtils. A localized label becomes an
 * app ring type, which the two start methods translate into a platform type code and either write
 * directly or hand to SelectSlotActivity for a slot choice, depending on two dual-slot system
 * properties. getRingtoneUri turns an audio file path into its MediaStore content URI.
 */
package com.obtatec.ringtone.settings;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.obtatec.ringtone.R;

public class SettingUtils {
	private final static String TAG = "SettingUtils";
	/**
	 * Matches the label case-insensitively against three string resources; for example the MMS
	 * label gives 101, and anything unmatched gives -1.
	 */
	public static int getRingType(Context context, String strType) {
		int type = -1;
		if (strType.equalsIgnoreCase(context.getString(R.string.dialog_radiobtn_phone_call))) {
			type = AudioProfileUtils.RING_TYPE_VOICECALL;
		} else if (strType.equalsIgnoreCase(context.getString(R.string.dialog_radiobtn_mms))) {
			type = AudioProfileUtils.RING_TYPE_MMS;
		} else if (strType.equalsIgnoreCase(context.getString(R.string.bell_setting_download))) {
			type = AudioProfileUtils.RING_TYPE_DOWNLOAD;
		}
		return type;
	}

	/**
	 * @param context
	 * @param ringType phone call or mms need to select sim card for set type,
	 * 				   video call or notifications are not
	 */
	public static void startSetRingToneSilence(Context context, int ringType){
		int profileType = AudioProfileUtils.getProfileRingType(ringType);
		// Only when both the dual-slot and per-slot ringtone properties are "yes" do voice call
		// and MMS go through the slot chooser; download and other types then do nothing.
		if (AudioProfileUtils.isDoubleSlot()&&AudioProfileUtils.ringToneGeminiSupport()) {
			switch (ringType) {
				case AudioProfileUtils.RING_TYPE_VOICECALL:
				case AudioProfileUtils.RING_TYPE_MMS:
					Intent intent = new Intent(context, SelectSlotActivity.class);
					// The "silence" extra with no uri makes SelectSlotActivity write a null URI
					// instead of returning a download result.
					intent.putExtra("silence", "silence");
					intent.putExtra("type",ringType);
					context.startActivity(intent);
					break;
				case AudioProfileUtils.RING_TYPE_VIDEOCALL:
				case AudioProfileUtils.RING_TYPE_NOTIFICATION:
					// Video call and notification are written at once, without the success toast
					// the single-slot branch shows.
					AudioProfileUtils.setRingTone(context, profileType, null);
					break;
				default:
					break;
			}
		} else {
			AudioProfileUtils.setRingTone(context, profileType, null);
			Toast.makeText(context, R.string.setting_success, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @param context
	 * @param ringType
	 * @param uri
	 */
	// set ringtone uri to slot1 or slot2
	public static void startSetRingTone(Context context, int ringType, Uri uri) {
	    Log.d(TAG, "startSetRingTone, uri = " + uri);
		int profileType = AudioProfileUtils.getProfileRingType(ringType);
		if (AudioProfileUtils.isDoubleSlot()&&AudioProfileUtils.ringToneGeminiSupport()) {
			switch (ringType) {
				case AudioProfileUtils.RING_TYPE_VOICECALL:
				case AudioProfileUtils.RING_TYPE_MMS:
					Intent intent = new Intent(context, SelectSlotActivity.class);
					// SelectSlotActivity receives the app ring type, not profileType, and picks
					// its own pair of slot codes from it.
					intent.putExtra("uri", uri);
					intent.putExtra("type",ringType);
					context.startActivity(intent);
					break;
				case AudioProfileUtils.RING_TYPE_VIDEOCALL:
				case AudioProfileUtils.RING_TYPE_NOTIFICATION:
					AudioProfileUtils.setRingTone(context, profileType, uri);
					break;
				default:
					break;
			}
		} else {
			AudioProfileUtils.setRingTone(context, profileType,uri);
			Toast.makeText(context, R.string.setting_success, Toast.LENGTH_SHORT).show();
		}
	}

	public static Uri getRingtoneUri(Context context, String filePath) {
		Uri fileUri = null;

		Uri uri = MediaStore.Audio.Media.getContentUri("external");
		Log.d(TAG, "external db table uri = " + uri.toString());
		Log.d(TAG, "filePath = " + filePath);
		String[] projection = new String[] {
				MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media._ID };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, MediaStore.Audio.Media.DATA + " LIKE ?",
					new String[] { filePath }, null);
			if (cursor != null) {
				if(cursor.moveToFirst()) {
					int fileNameColumn = cursor.getColumnIndex(projection[0]);
					String fileName = cursor.getString(fileNameColumn);
					Log.d(TAG, "item.fileName is " + fileName);
					int fileIdColumn = cursor.getColumnIndex(projection[1]);
					long ringtoneID = cursor.getLong(fileIdColumn);
					fileUri = ContentUris.withAppendedId(uri, ringtoneID);
					Log.d(TAG, "item.fileUri is " + fileUri);
				} else {
					// Both early returns still run the finally block, so the cursor is closed on
					// every path.
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception ex) {
			// Failures are only printed; an exception thrown before fileUri is set makes the
			// method return null.
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return fileUri;
	}
}
