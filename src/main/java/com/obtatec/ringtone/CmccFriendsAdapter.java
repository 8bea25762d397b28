/*
 * Builds a list of phone contacts whose mobile number matches a fixed prefix table, loading them
 * from the contacts provider on a background thread. When a row is tapped, it queries a remote
 * service about that friend's number, then checks the user's own status, and opens one of two
 * activities. Worker threads hand every result back through mHandler, so all adapter state is
 * changed on the thread that built the adapter. mCurPosition tags each request so that late
 * replies from earlier taps are ignored. mCheckResponse caches the user's own check result across
 * taps. startLoadFriendInfo must deliver its list before the list view asks for rows.
 */
package com.obtatec.ringtone;

import amigoui.app.AmigoAlertDialog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.cmcc.CmccCrbtResponse;
import com.obtatec.ringtone.cmcc.RequestService;
import com.obtatec.ringtone.cmcc.ResponseInfo;
import com.obtatec.ringtone.utils.RingToneUtils;

import java.util.ArrayList;
import java.util.List;

public class CmccFriendsAdapter extends BaseAdapter {

	private static final String TAG = "CrbtFriendsAdapter";

	/**
	 * isCmccFriend accepts an 11-digit number only when it starts with one of these three-digit
	 * prefixes; for example "13812345678" matches "138".
	 */
	private static final String[] CM_HEAD = { "134", "135", "136", "137", "138", "139",
		"147", "150", "151", "152", "157", "158", "159", 
		"181", "182", "183", "187", "188" };
	
	/**
	 * Holds the contact's display name and the mobile number exactly as stored, so the number may
	 * still carry a "+86" prefix.
	 */
	public class FriendInfo {
		String mName;
		String mNumber;
	}

	private CmccFriendListActivity mActivity;
	private LayoutInflater mInflater;
	private List mFriendsList;

	/**
	 * Holds one flag per row, and a true flag shows that row's progress bar; the click listener
	 * keeps at most one flag set, the one at mCurPosition.
	 */
	private boolean[] mItemStatus;
	/**
	 * -1 means no row has been tapped yet; otherwise it is the position passed as the token with
	 * each request.
	 */
	private int mCurPosition = -1;

	private String mImsi;
	private String mMusicId;
	private String mSongName;
	private String mSingerName;
	private String mFrom;

	/**
	 * Set by the first non-null check reply and reused for later taps, so the user's own status is
	 * fetched only once.
	 */
	CmccCrbtResponse.CrbtOpenCheckResponse mCheckResponse;

	private static final int MSG_LOAD_FRIENDS_DONE = 100;
	private static final int MSG_GET_CRBT_DONE = 101;
	private static final int MSG_CHECK_CRBT_DONE = 102;

	public CmccFriendsAdapter(CmccFriendListActivity context,
			String imsi, String musicId, String songName,
			String singerName, String from) {
		mActivity = context;
		mInflater = LayoutInflater.from(context);
		mImsi = imsi;
		mFrom = from;
		mMusicId = musicId;
		mSongName = songName;
		mSingerName = singerName;
	}
	
	// 首次加载数据完成
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created during adapter construction, so its messages run on that
			// thread's Looper; worker threads never touch the list or the flags directly.
			switch(msg.what){
			case MSG_LOAD_FRIENDS_DONE:
				List list = (List) msg.obj;
				
				// bindContent runs first so that the adapter holds the list and its status flags
				// before the activity refreshes the display.
				bindContent(list);
				mActivity.updateContentDisplay(list);
				break;
				
			case MSG_GET_CRBT_DONE:
				int token = msg.arg1;
				ResponseInfo resp = (ResponseInfo) msg.obj;
				handleCrbtResponse(token, resp);
				break;
				
			case MSG_CHECK_CRBT_DONE:
				int pos = msg.arg1; 
				CmccCrbtResponse.CrbtOpenCheckResponse response = (CmccCrbtResponse.CrbtOpenCheckResponse) msg.obj;
				handleCheckResponse(pos, response);
				break;
			}
		}
		
	};
	
	/**
	 * Replaces the list and allocates a fresh flag array of the same size, but only when the list
	 * has entries.
	 */
	private void bindContent(List list){
		mFriendsList = list;
		if (mFriendsList != null && mFriendsList.size() > 0) {
			int size = mFriendsList.size();
			mItemStatus = new boolean[size];
		}
	}

	@Override
	public int getCount() {
		// Depends on bindContent having run, that is, on startLoadFriendInfo having delivered its
		// list.
		return mFriendsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFriendsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			// A new row is inflated only when no recycled view is passed in.
			view = mInflater.inflate(R.layout.cmcc_friend_list_item,
					null);
		}

		// The row is rebound on every call, because a recycled view may still show another row's
		// data and position tag.
		initItem(view, position);
		ProgressBar progress = (ProgressBar) view
				.findViewById(R.id.load_progress);
		if (mItemStatus[position]) {
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	private void initItem(View view, int position) {
		FriendInfo info = (FriendInfo) mFriendsList.get(position);

		TextView nameText = (TextView) view.findViewById(R.id.friend_name);
		TextView numberText = (TextView) view.findViewById(R.id.friend_number);

		displayNameText(nameText, info.mName);
		numberText.setText(info.mNumber);
		view.setOnClickListener(mItemClickListener);
		// The click listener reads this tag back to find which row was tapped.
		view.setTag(Integer.valueOf(position));
	}

	private void displayNameText(TextView text, CharSequence name) {
		SpannableString span = new SpannableString(name);
		span.setSpan(TextUtils.TruncateAt.MARQUEE, 0, span.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setText(span);
	}

	private View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This is the position stored by initItem.
			int position = (Integer) v.getTag();

			// Clears the previous row's flag so only one spinner shows: tapping row 2 and then row
			// 5 leaves flag[2] false and flag[5] true.
			if (mCurPosition > -1) {
				mItemStatus[mCurPosition] = false;
			}

			mItemStatus[position] = true;
			mCurPosition = position;

			TextView numberText = (TextView) v
					.findViewById(R.id.friend_number);
			String number = String.valueOf(numberText.getText());
			// The row position doubles as the token that handleCrbtResponse compares against
			// mCurPosition.
			startQueryCrbtByNumber(position, number);

			// Redraws the list so the tapped row's spinner appears.
			notifyDataSetChanged();
		}
	};

	public void startQueryCrbtByNumber(final int token, final String number) {
		new Thread() {
			public void run() {

				RequestService service = RequestService
						.getInstance(mActivity.getApplicationContext());
				
				String head = "+86";
				String actualNumber = number;
				// Strips the country prefix, so "+8613812345678" is sent as "13812345678".
				if (number.startsWith(head)) {
					actualNumber = number.substring(head.length());
				}
				
				// A null result reaches handleCrbtResponse, which reports it as a network
				// exception.
				ResponseInfo resp = service.queryCrbtByNumber(
						RingToneUtils.getCmccServerUrl(), mImsi,
						actualNumber);

				Message msg = mHandler.obtainMessage(MSG_GET_CRBT_DONE);
				msg.arg1 = token;
				msg.obj = resp;

				mHandler.sendMessage(msg);
			}

		}.start();
	}

	/**
	 * 开通赠送铃音前判断本机是否已经开通铃音
	 */
	public void startCheckCrbt(final int token) {
		// Asks the service about the user's own status by IMSI and posts the cast result, with the
		// caller's token, to MSG_CHECK_CRBT_DONE.
		new Thread() {
			public void run() {
				RequestService service = RequestService
						.getInstance(mActivity.getApplicationContext());

				CmccCrbtResponse.CrbtOpenCheckResponse response = (CmccCrbtResponse.CrbtOpenCheckResponse) service.checkCrbt(
						RingToneUtils.getCmccServerUrl(), mImsi);
				Message msg = mHandler.obtainMessage(MSG_CHECK_CRBT_DONE);
				msg.arg1 = token;
				msg.obj = response;

				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private void handleCrbtResponse(int token, ResponseInfo resp) {
		// Drops a stale reply, for example one for row 1 that arrives after the user has already
		// tapped row 3.
		if (token != mCurPosition) {
			return;
		}

		if (mActivity.isFinishing()) {
			return;
		}
		
		if (resp == null) {
			Toast.makeText(mActivity, R.string.network_exception,
					Toast.LENGTH_SHORT).show();
			resetItemsStatus();
			return;
		}

		// For result code 301001 the code shows the friend dialog and goes no further.
		if (resp.getResCode().equals("301001")) {
			Log.d(TAG, "handleCrbtResponse,the friend has not opened crbt yet");
			showFriendCrbtDlg();
			resetItemsStatus();
			return;
		}

		// receive present crbt query before
		if (mCheckResponse == null) {
			// On the first successful friend query the own-status check runs, and the spinner
			// stays on until handleCheckResponse opens an activity.
			startCheckCrbt(mCurPosition);
			return;
		}

		// If the user's own service is not open, the screen that opens it and gives the present is
		// shown, with the price from the check; otherwise the direct present screen is shown.
		if (!mCheckResponse.isCrbtOpened()) {
			startPresentOpenCrbtActivity(mCheckResponse.getPrice());
		} else {
			startPresentActivity();
		}

		resetItemsStatus();
	}

	private void handleCheckResponse(int token, CmccCrbtResponse.CrbtOpenCheckResponse response) {
		
		// 网络异常
		if (response == null) {
			// A failed check shows a toast but clears the spinner only if the reply belongs to the
			// current tap.
			Toast.makeText(mActivity, R.string.network_exception,
					Toast.LENGTH_SHORT).show();
			if (token == mCurPosition) {
				resetItemsStatus();
			}
			return;
		}

		// The reply is cached even when its token is stale, so the next tap can skip the check
		// request.
		mCheckResponse = response;

		if (token != mCurPosition) {
			Log.d(TAG, "handleCheckResponse, arrived token different from current postion");
			return;
		}

		if (response.isCrbtOpened()) {
			Log.d(TAG, "handleCheckResponse, crbt has been opened for myself");
			startPresentActivity();
		} else {
			startPresentOpenCrbtActivity(response.getPrice());
		}

		resetItemsStatus();
	}

	/**
	 * Only the current row's flag is cleared; mCurPosition keeps its value, so replies that arrive
	 * later are still compared against it.
	 */
	private void resetItemsStatus() {
		mItemStatus[mCurPosition] = false;
		notifyDataSetChanged();
	}

	private void showFriendCrbtDlg() {
		// Builds a dialog whose single OK button only dismisses it.
		AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(mActivity,
				6);
		builder.setTitle(R.string.present_friend_title);
		builder.setMessage(R.string.present_friend_message);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	private void startPresentOpenCrbtActivity(int price) {
		Intent intent = new Intent(mActivity, CmccPresentOpenCrbtActivity.class);
		
		// Name and number come from the tapped row's entry in mFriendsList, not from its view,
		// which the list may have recycled for another row by now.
		FriendInfo info = (FriendInfo) mFriendsList.get(mCurPosition);
		String name = info.mName;
		String number = info.mNumber;

		intent.putExtra("imsi", mImsi);
		intent.putExtra("musicId", mMusicId);
		intent.putExtra("name", name);
		intent.putExtra("number", number);
		intent.putExtra("songName", mSongName);
		intent.putExtra("singerName", mSingerName);
		// Only this screen receives the price; startPresentActivity sends the same extras without
		// it.
		intent.putExtra("price", price);
		intent.putExtra("from", mFrom);

		mActivity.startActivity(intent);
	}

	private void startPresentActivity() {
		Intent intent = new Intent();
		intent.setClass(mActivity, CmccPresentCrbtActivity.class);

		FriendInfo info = (FriendInfo) mFriendsList.get(mCurPosition);
		String name = info.mName;
		String number = info.mNumber;

		intent.putExtra("imsi", mImsi);
		intent.putExtra("musicId", mMusicId);
		intent.putExtra("name", name);
		intent.putExtra("number", number);
		intent.putExtra("songName", mSongName);
		intent.putExtra("singerName", mSingerName);
		intent.putExtra("from", mFrom);

		mActivity.startActivity(intent);
	}

	/**
	 * Runs the three-level contacts query off the calling thread and posts the resulting list,
	 * which may be empty, to MSG_LOAD_FRIENDS_DONE.
	 */
	public void startLoadFriendInfo() {
		new Thread() {
			public void run() {
				List list = loadFriendInfo(mActivity);

				Message msg = mHandler.obtainMessage(MSG_LOAD_FRIENDS_DONE);
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * For each contact that has a phone number, it finds the first raw contact, then that raw
	 * contact's first mobile-type phone row. The list follows the SORT_KEY_PRIMARY ascending
	 * order, and any exception ends the scan with whatever has been collected so far.
	 */
	private List loadFriendInfo(Context context) {
		List list = new ArrayList();
		ContentResolver cr = context.getContentResolver();
		
		Cursor contactCursor = null;

		String where = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
				+ "=1";
		String[] projection = { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME };
		
		try {
			contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
					projection, where, null,
					ContactsContract.Contacts.SORT_KEY_PRIMARY + " asc");
			if (contactCursor != null && contactCursor.getCount() > 0) {
				Log.d(TAG, "contact count = " + contactCursor.getCount());

				while (contactCursor.moveToNext()) {
					String name = contactCursor
							.getString(contactCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

					String contactId = contactCursor
							.getString(contactCursor
									.getColumnIndex(ContactsContract.Contacts._ID));

					// 查询电话号码
					where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
							+ " = " + contactId;

					Cursor rawContactCursor = null;
					String rawContactId = null;
					try {
						rawContactCursor = cr.query(
								ContactsContract.RawContacts.CONTENT_URI,
								new String[] { ContactsContract.RawContacts._ID },
								where, null, null);
						if (rawContactCursor != null
								&& rawContactCursor.moveToFirst()) {
							// Only the first raw contact of each contact is used.
							rawContactId = rawContactCursor.getString(0);
							
							// 有raw_contact_id，才去Data表查数据
							if (TextUtils.isEmpty(rawContactId)) {
								continue;
							}
						} else if (rawContactCursor == null) {
							// A null cursor skips the contact; the finally block still closes any
							// non-null cursor, because continue runs it first.
							continue;
						}
					} catch (Exception sge) {
						sge.printStackTrace();
						if (rawContactCursor == null) {
							continue;
						}
					} finally {
						if (rawContactCursor != null) {
							rawContactCursor.close();
						}
					}
					
					// The query selects rows of the phone MIME type (passed as a selection
					// argument) whose TYPE is TYPE_MOBILE.
					String mobile = null;
					where = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = " + rawContactId + 
							" and " +
							ContactsContract.CommonDataKinds.Phone.TYPE + " = "
							+ ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
							+ " and " + ContactsContract.Data.MIMETYPE + " = ?";
					Cursor dataCursor = null;
					try {
						dataCursor = cr
								.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1},
										where, new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);

						if (dataCursor != null
								&& dataCursor.moveToFirst()) {
							// Only the first matching mobile number for each raw contact is
							// considered.
							mobile = dataCursor.getString(0);

							// A friend is added only with a non-empty name and mobile number and a
							// matching prefix.
							if (!TextUtils.isEmpty(name)
									&& !TextUtils.isEmpty(mobile)
									&& isCmccFriend(mobile)) {
								FriendInfo info = new FriendInfo();
								info.mName = name;
								info.mNumber = mobile;
								list.add(info);
							}
						}
						
					} catch (Exception dge) {
						dge.printStackTrace();
					} finally {
						if (dataCursor != null) {
							dataCursor.close();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (contactCursor != null) {
				contactCursor.close();
			}
		}

		return list;
	}
	
	/**
	 * 判断是否是移动号码
	 */
	private boolean isCmccFriend(String number) {
		String head = "+86";
		// "+86" is stripped before the length check, so "+8613812345678" becomes 11 digits.
		if (number.startsWith(head)) {
			number = number.substring(head.length());
		}
		
		// The length must be exactly 11, so a formatted "138 1234 5678" (13 characters) is
		// rejected.
		if (number.length() != 11) {
			return false;
		}
		
		// The first matching prefix accepts the number; if none matches, the result is false.
		for (String s : CM_HEAD) {
			if (number.startsWith(s)) {
				return true;
			}
		}

		return false;
	}

}
