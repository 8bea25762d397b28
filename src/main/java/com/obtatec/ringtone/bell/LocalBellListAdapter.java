/*
 * Backs the local ringtone list screen by building one flat list of rows from a silent entry, the
 * device-memory audio files and the system ringtone, notification and alarm sounds, each block led
 * by a title row. startQueryData fills the staging lists from cursors, renames and reorders the
 * system entries, and getView turns each position into a freshly inflated row. Taps preview a
 * sound through the shared media player, whose status callbacks trigger redraws, and a settings
 * button either returns a picker result or applies the ringtone. Device-memory files can be
 * deleted one at a time or in a batch, and each delete path ends in a full requery through
 * setCurrentMode(NORMAL_MODE).
 */
package com.obtatec.ringtone.bell;

import amigoui.app.AmigoAlertDialog;
import amigoui.app.AmigoProgressDialog;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.R;
import com.obtatec.ringtone.RingFeatureOption;
import com.obtatec.ringtone.bean.RingFileInfo;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.media.MediaStatusListener;
import com.obtatec.ringtone.media.StorageUtils;
import com.obtatec.ringtone.settings.AudioProfileUtils;
import com.obtatec.ringtone.settings.GNRingtoneManager;
import com.obtatec.ringtone.settings.SettingUtils;
import com.obtatec.ringtone.utils.ClickUtils;
import com.obtatec.ringtone.utils.RingToneUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Row positions index mAllList, mItemStatus and mDeleteList alike, so all three must come from the
 * same startQueryData pass.
 */
public class LocalBellListAdapter extends BaseAdapter implements MediaStatusListener {
    private static final String TAG = "NativeRingListAdapter";
    /**
     * Flat list of every visible row, title rows included; getCount and getItem read it directly.
     */
    private List<RingFileInfo> mAllList = new ArrayList<RingFileInfo>();
    /**
     * Staging list for system ringtones; addRingFile2List moves its entries into mAllList after
     * they are renamed.
     */
    private List<RingFileInfo> mInternalRingsList = new ArrayList<RingFileInfo>();
    private List<RingFileInfo> mInternalNotifysList = new ArrayList<RingFileInfo>();
    private List<RingFileInfo> mInternalAlarmsList = new ArrayList<RingFileInfo>();
    /**
     * Device-memory rows, with the title row at index 0 when any file exists, so size() - 1 is the
     * number of deletable rows.
     */
    private List<RingFileInfo> mMemoryList = new ArrayList<RingFileInfo>();
    private BellActivity mActivity;
    private GNRingtoneManager mRingMgr;
    private LayoutInflater mInflater;
    private MediaMountReceiver mMountReceiver;
    private Ringtone mRingTone;
    private Uri mSelectedUri;
    /**
     * Play-state flag per row position, reallocated by every startQueryData call, so stale
     * positions from an older list are dropped.
     */
    private boolean[] mItemStatus;
    private boolean mIncludeRings = true;
    private boolean mIncludeNotifys = true;
    private boolean mIncludeAlarms = false;
    private boolean mIncludeDrms = true;
    private boolean mIncludeSilent = true;
    private Handler mHandler;
    private ContentObserver mMediaObserver;
    /**
     * Last known storage state; the mount receiver only reloads when a broadcast changes this
     * value.
     */
    private boolean mMediaMounted = true;
    private boolean mFromPicker = false;//是否从设置界面进入
    /**
     * Set by the content observer and read by callers through audioDataChanged to decide whether
     * the list is stale.
     */
    private boolean mAudioDataChanged = false;
    /**
     * Labels for the apply dialog; dialogItemClick indexes it with the chosen item, so it has one
     * or two entries depending on the feature flag.
     */
    private String[] mRingSettingList;

    public LocalBellListAdapter(BellActivity activity, boolean fromPicker) {
        mActivity = activity;
        mFromPicker = fromPicker;
        mInflater = LayoutInflater.from(mActivity);
        mRingMgr = new GNRingtoneManager(mActivity);
        mHandler = new Handler();
        // The observer only records the change rather than reloading, leaving the refresh to
        // whoever polls audioDataChanged.
        mMediaObserver = new ContentObserver(mHandler) {
            public void onChange(boolean selfChange) {
                Log.d(TAG, "mMediaObserver's onChange called");
                mAudioDataChanged = true;
            }
        };
        // Starting from the actual mount state means the first broadcast that agrees with it is
        // ignored by MediaMountReceiver.
        mMediaMounted = StorageUtils.sdMounted();
        registerMountReceiver();

        if (RingFeatureOption.MMS_RING_SETTING_ENABLED) {
            mRingSettingList = new String[] {
                    mActivity.getString(R.string.dialog_radiobtn_phone_call),
                    mActivity.getString(R.string.dialog_radiobtn_mms) };
        } else {
            mRingSettingList = new String[] { mActivity
                    .getString(R.string.dialog_radiobtn_phone_call) };
        }
    }

    /**
     * The two values are switched on in getView and setCurrentMode, which handle no other mode.
     */
    public final int NORMAL_MODE = 0;
    public final int DELETE_MODE = 1;
    public int mCurrentMode = NORMAL_MODE;
    /**
     * Holds row positions in mAllList as Integer objects, so remove(pos) with an Integer removes
     * by value, not by index.
     */
    private ArrayList<Integer> mDeleteList = new ArrayList<Integer>();
    private AmigoProgressDialog mDeletingDialog;

    /**
     * Returns the live list, so changes by the caller also change what getView checks.
     */
    public ArrayList getDeleteList() {
        return mDeleteList;
    }

    private static final int MSG_DELETE = 100;
    /**
     * A plain Handler binds to the looper of the thread that builds the adapter, so MSG_DELETE
     * from the worker thread is handled there.
     */
    Handler mBatchDeleteHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_DELETE:
                    try {
                        if (mDeletingDialog != null && mDeletingDialog.isShowing()) {
                            mDeletingDialog.dismiss();
                        }
                        Toast.makeText(mActivity, R.string.bell_deleting_success,
                                Toast.LENGTH_SHORT).show();
                        // Switching back to normal mode clears the selection and requeries, which
                        // is how deleted rows disappear from the list.
                        setCurrentMode(NORMAL_MODE);
                        OnBatchDeleted obd = (OnBatchDeleted) msg.obj;
                        obd.onBatchDeleted();
                        // Re-registers the observer that startBatchDelete removed, so the
                        // adapter's own deletions do not mark the data as changed.
                        registerContentObserver();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
            }
        };
    };
    /**
     * Posted by deleteFileInfo after a single delete; the mode reset performs the requery that
     * refreshes the list.
     */
    private Handler mDeleteHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            setCurrentMode(NORMAL_MODE);
        };
    };

    interface OnBatchDeleted {
        public void onBatchDeleted();
    }

    /**
     * Position in mAllList of the device-memory title row; memory file rows follow it at
     * mMemoryStart + 1 onward.
     */
    private int mMemoryStart = 0;

    /**
     * Selects or clears every memory file row by position. Example: with the silent row at 0,
     * mMemoryStart is 1; a memory list of title plus 3 files gives count 3 and positions 2, 3, 4.
     */
    public void onBatchCheckChanged(boolean checked) {
        mDeleteList.clear();
        if (checked) {
            int count = mMemoryList.size() - 1;
            for (int i = 0; i < count; i++) {
                mDeleteList.add((mMemoryStart + 1) + i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Watches external audio with descendants, so any row change under that URI sets
     * mAudioDataChanged.
     */
    public void registerContentObserver() {
        mActivity.getContentResolver().registerContentObserver(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mMediaObserver);
    }

    public void unregisterContentObserver() {
        mActivity.getContentResolver().unregisterContentObserver(mMediaObserver);
    }

    public boolean audioDataChanged() {
        return mAudioDataChanged;
    }

    public void setAudioDataStatus(boolean dataChanged) {
        mAudioDataChanged = dataChanged;
    }

    public int getCount() {
        return mAllList.size();
    }

    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing, and getView then returns a null
        // view.
        if (mAllList.size() < (position + 1)) {
            return null;
        }
        return mAllList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Ignores convertView and inflates a new row each call, picking the title layout or the item
     * layout by fileInfo.isTitle before setting the mode-dependent widgets.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        CheckBox checkbox = null;
        FrameLayout frame = null;
        TextView duration = null;
        View line = null;
        RingFileInfo fileInfo = (RingFileInfo) getItem(position);
        if (fileInfo == null) {
            return view;
        }
        String name = fileInfo.fileName;
        TextView textView;
        if (fileInfo.isTitle) {
            view = mInflater.inflate(R.layout.bell_local_list_title, null);
            textView = (TextView) view.findViewById(R.id.title);
        } else {
            view = mInflater.inflate(R.layout.bell_local_list_item, null);
            textView = (TextView) view.findViewById(R.id.song_name);
            duration = (TextView) view.findViewById(R.id.duration);
            checkbox = (CheckBox) view.findViewById(R.id.check_box);
            frame = (FrameLayout) view.findViewById(R.id.framelayout);
            line = view.findViewById(R.id.line);
            View separate = view.findViewById(R.id.separate);
            // The divider under an item is hidden when the next row is a title, so each block ends
            // cleanly; the last row always shows it.
            if (position + 1 < getCount()) {
                RingFileInfo nextInfo = (RingFileInfo) getItem(position + 1);
                separate.setVisibility(nextInfo.isTitle ? View.GONE : View.VISIBLE);
            } else if (position + 1 == getCount()) {
                separate.setVisibility(View.VISIBLE);
            }
        }
        boolean isCurrent = false;
        // In picker mode the row whose URI string matches the activity's existing URL is marked
        // current; a null URI row counts as current only when no URL was passed, which marks the
        // silent row.
        if (mFromPicker && !fileInfo.isTitle) {
            if (fileInfo.fileUri == null && mActivity.mExistingUrl == null) {
                isCurrent = true;
            }
            if (mActivity.mExistingUrl != null && fileInfo.fileUri != null) {
                String deliverUri = mActivity.mExistingUrl.toString();
                String currentUri = fileInfo.fileUri.toString();
                isCurrent = deliverUri.equals(currentUri);
                Log.i(TAG, "deliverUri=" + deliverUri + ",currentUri=" + currentUri);
            }
            if (isCurrent) {
                ImageView selectView = (ImageView) view.findViewById(R.id.current_indicator);
                selectView.setVisibility(View.VISIBLE);
            }
        }
        // A row is selected when its URI equals the one last tapped; recording it here restores
        // mCurPos and mItemStatus after a requery rebuilt them.
        boolean itemSelected = (mSelectedUri != null && fileInfo.fileUri != null && fileInfo.fileUri
                .equals(mSelectedUri));
        if (itemSelected) {
            mItemStatus[position] = true;
            mCurPos = position;
        }
        // The current row gets no settings button, since applying what is already set has no
        // effect.
        if (!isCurrent && !fileInfo.isTitle) {
            ImageButton settingBttn = (ImageButton) view.findViewById(R.id.op_bttn);
            settingBttn.setVisibility(View.VISIBLE);
            settingBttn.setTag(position);
            settingBttn.setOnClickListener(mSettingClickListener);
        }

        if (!fileInfo.isTitle) {
            // Normal mode wires tap and long press on the item; delete mode instead makes the
            // whole row toggle its checkbox.
            if (mCurrentMode == NORMAL_MODE) {
                View childView = view.findViewById(R.id.crbt_item);
                childView.setBackgroundResource(R.drawable.list_item_background);
                childView.setTag(position);
                childView.setOnClickListener(mItemClickListener);
                childView.setOnLongClickListener(mItemLongClick);
                // Music play animation
                ImageView playControl = (ImageView) view.findViewById(R.id.play_button);
                // The animation icon reflects the shared player: hidden while idle or preparing,
                // shown and animated only while playing.
                if (itemSelected || mItemStatus[position]) {
                    MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mActivity);
                    int mediaState = mediaMgr.getMediaStatus();
                    switch (mediaState) {
                        case MediaPlayerManager.MEDIA_STATUS_IDLE:
                        case MediaPlayerManager.MEDIA_STATUS_PREPARING:
                            playControl.setVisibility(View.GONE);
                            break;
                        case MediaPlayerManager.MEDIA_STATUS_PLAYING:
                            playControl.setVisibility(View.VISIBLE);
                            final AnimationDrawable d = (AnimationDrawable) playControl
                                    .getBackground();
                            // The animation starts 100 ms later through a new Handler on the
                            // calling thread, after the freshly inflated row is attached.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    d.start();
                                }
                            }, 100);
                            break;
                    }
                }

            } else {
                View childView = view.findViewById(R.id.linearlayout);
                childView.setBackgroundResource(R.drawable.list_item_background);
                childView.setOnClickListener(mDeleteSelectListener);
                childView.setTag(position);
            }
        }
        if (duration != null) {
            duration.setVisibility(View.VISIBLE);
            // The silent row at position 0 and, when a default entry is shown, position 1 have no
            // duration to display.
            if (mIncludeSilent && (position == 0)) {
                duration.setVisibility(View.GONE);
            }
            if (mActivity.mShowDefault && (position == 1)) {
                duration.setVisibility(View.GONE);
            }
            duration.setText(fileInfo.duration);
        }

        if (checkbox != null) {
            switch (mCurrentMode) {
                case NORMAL_MODE:
                    checkbox.setVisibility(View.GONE);
                    frame.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                    break;
                case DELETE_MODE:
                    // Only device-memory files can be checked, and the checked state is rebuilt
                    // from mDeleteList because rows are reinflated on every redraw.
                    checkbox.setVisibility(fileInfo.isSdCard ? View.VISIBLE : View.GONE);
                    checkbox.setChecked(mDeleteList.contains(position));
                    frame.setVisibility(View.GONE);
                    line.setVisibility(View.GONE);
                    break;
            }
        }
        textView.setText(name);
        return view;
    }

    private View.OnClickListener mDeleteSelectListener = new View.OnClickListener() {

        public void onClick(View v) {
            CheckBox cb = (CheckBox) v.findViewById(R.id.check_box);
            // A hidden checkbox means a system row, which cannot be queued for deletion.
            if (cb.getVisibility() == View.GONE) {
                return;
            }
            Integer pos = (Integer) v.getTag();
            if (cb.isChecked()) {
                mActivity.setActionBarBatchChecked(false);
                cb.setChecked(false);
                // Unchecking also clears the action bar's select-all state, since the selection is
                // no longer complete.
                mDeleteList.remove(pos);
            } else {
                cb.setChecked(true);
                mDeleteList.add(pos);
                // Select-all turns on only when every memory file row is checked, that is, the
                // size equals mMemoryList.size() - 1.
                mActivity.setActionBarBatchChecked(mDeleteList.size() == mMemoryList.size() - 1);
            }
            // The action bar title shows the number of queued rows.
            mActivity.setActionBarTitle(mDeleteList.size());
        }
    };

    /**
     * Runs the deletes on a background thread and reports back through MSG_DELETE; checked chooses
     * whether files on disk are deleted as well as their media rows.
     */
    public void startBatchDelete(final boolean checked, final OnBatchDeleted obd) {
        try {
            showDeletingProgressDialog();
            // Unregistering before deleting keeps the adapter's own deletions from setting
            // mAudioDataChanged.
            unregisterContentObserver();
            setAudioDataStatus(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        new Thread() {
            public void run() {
                try {
                    // This runs off the main thread and reads mAllList by the positions in
                    // mDeleteList, so neither list may change until MSG_DELETE is handled.
                    // With sendMsg false, deleteFileInfo returns once its worker thread has
                    // finished and posts nothing to mDeleteHandler.
                    int n = mDeleteList.size();
                    for (int i = 0; i < n; i++) {
                        RingFileInfo info = mAllList.get(mDeleteList.get(i));
                        if (info != null) {
                            deleteFileInfo(info, checked, false);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // The message carries the callback to the main thread, where the dialog is
                    // closed and the list is queried again, also after a failed delete.
                    Message msg = mBatchDeleteHandler.obtainMessage(MSG_DELETE);
                    msg.obj = obd;
                    msg.sendToTarget();
                }

            }
        }.start();

    }

    private void showDeletingProgressDialog() {
        mDeletingDialog = new AmigoProgressDialog(mActivity);
        mDeletingDialog.setCancelable(false);
        mDeletingDialog.setCanceledOnTouchOutside(false);
        mDeletingDialog.setTitle(R.string.bell_deleting_title);
        mDeletingDialog.setMessage(mActivity.getString(R.string.bell_deleting_message));
        mDeletingDialog.show();
    }

    /**
     * Long press offers deletion only for device-memory rows; returning false lets the view go on
     * with its normal long-click handling.
     */
    private View.OnLongClickListener mItemLongClick = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
            int pos = (Integer) view.getTag();
            RingFileInfo info = mAllList.get(pos);
            if (info.isSdCard) {
                showDeleteDialog(pos);
            }
            return false;
        }
    };

    /**
     * Deletes the media row whose id is the last URI path segment and optionally the file itself,
     * on a worker thread. Example: a URI ending in /42 deletes the row with _id 42.
     */
    private void deleteFileInfo(RingFileInfo info, boolean checked, boolean sendMsg) {
        try {
            String uri = info.fileUri.toString();
            if (uri == null) {
                Log.i(TAG, "deleteFileInfo uri is null");
                return;
            }
            // If the deleted file is the picker's current choice, the selection falls back to the
            // default ringtone for the activity's ring type, so the indicator points at an
            // existing sound.
            if (mFromPicker && mActivity.mExistingUrl != null
                    && uri.equals(mActivity.mExistingUrl.toString())) {
                mActivity.mExistingUrl = AudioProfileUtils.getDefaultRingtone(mActivity,
                        mActivity.mRingType);
                Log.i(TAG, "mActivity.mExistingUrl=" + mActivity.mExistingUrl.toString());
            }
            // The id is the text after the last slash, matching how getRingList builds the URI
            // from the base URI and the _id column.
            int lastSlash = uri.lastIndexOf("/");
            final String id = uri.substring(lastSlash + 1);
            Log.i(TAG, "uri=" + uri + ",id=" + id + ",path=" + info.filePath);
            Thread worker = new Thread() {
                public void run() {
                    try {
                        mActivity.getContentResolver().delete(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?",
                                new String[] { id });
                        // When checked is false, only the media row is deleted. When it is true,
                        // the file on disk is deleted too. mDeleteHandler is posted only when
                        // sendMsg is set; a batch delete reloads once, on MSG_DELETE.
                        if (checked) {
                            File file = new File(info.filePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        if (sendMsg)
                            mDeleteHandler.obtainMessage().sendToTarget();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            };
            worker.start();
            // A batch delete (sendMsg false) already runs off the main thread and waits here, so
            // its deletions are done before MSG_DELETE reloads the list.
            if (!sendMsg) {
                // join blocks the calling thread, which is acceptable only because batch deletes
                // already run off the main thread.
                worker.join();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any preview first, then asks for confirmation; the dialog's checkbox decides whether
     * the file on disk is deleted too.
     */
    private void showDeleteDialog(final int pos) {
        stopPlayRingTone();
        final RingFileInfo info = mAllList.get(pos);
        AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(mActivity);
        builder.setTitle(R.string.local_delete_title);
        View view = mInflater.inflate(R.layout.bell_local_delete_dialog, null);
        final CheckBox box = (CheckBox) view.findViewById(R.id.checkbox);
        builder.setView(view);
        builder.setPositiveButton(R.string.local_delete_button_yes,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // sendMsg is true, so a requery follows through mDeleteHandler after the
                        // worker finishes.
                        deleteFileInfo(info, box.isChecked(), true);
                        // Removing the row right away hides it before the requery arrives.
                        mAllList.remove(pos);
                        // Removing index 0 only shrinks mMemoryList by one, keeping size() - 1
                        // equal to the number of remaining memory files.
                        mMemoryList.remove(0);
                        // When only the title is left the block is empty; the deleted file was its
                        // only row, directly after the title, so pos - 1 is the title row.
                        if (mMemoryList.size() <= 1) {
                            mAllList.remove(pos - 1);
                        }
                        notifyDataSetChanged();
                    }
                });
        builder.setNegativeButton(R.string.local_delete_button_no, null);
        builder.create().show();
    }

    /**
     * 在状态为中删除模式是列表前都是CHECKBOX
     * 
     * @param mode
     */
    public void setCurrentMode(int mode) {
        // Any preview stops on a mode change, since delete mode hides the play controls.
        stopPlayRingTone();
        mCurrentMode = mode;
        switch (mCurrentMode) {
            case NORMAL_MODE:
                mDeleteList.clear();
                // The requery rebuilds mAllList and mItemStatus, so positions held before this
                // call no longer apply.
                startQueryData();
                notifyDataSetChanged();
                break;
            case DELETE_MODE:
                notifyDataSetChanged();
                break;
        }
    }

    /**
     * Restarts playback unless the same row was tapped while it was playing; in that case the
     * caller's stop is left in effect, so a second tap works as stop.
     */
    private void playRingTone(Uri uri, boolean samePos, boolean wasPlaying) {
        if (!samePos || !wasPlaying) {
            MediaPlayerManager mediaManager = MediaPlayerManager.getInstance(mActivity
                    .getApplicationContext());
            // The shared player is created lazily on the first preview.
            if (!mediaManager.isInitialised()) {
                mediaManager.initialise();
            }
            mediaManager.startPlay(uri.toString());
        }
    }

    public void stopPlayRingTone() {
        MediaPlayerManager mediaManager = MediaPlayerManager.getInstance(mActivity
                .getApplicationContext());
        // Calling stop on an uninitialised player is skipped.
        if (mediaManager.isInitialised()) {
            mediaManager.stopPlay(true);
        }

    }

    /**
     * Clears the selection; the bounds check matters because mItemStatus may have been reallocated
     * to a smaller size by a requery.
     */
    public void resetCurrentPlayItem() {
        mSelectedUri = null;
        if (mCurPos > -1 && mCurPos < mItemStatus.length) {
            mItemStatus[mCurPos] = false;
            mCurPos = -1;
            notifyDataSetChanged();
        }
    }

    /**
     * In picker mode the tap returns the row's URI as the result; otherwise a dialog lets the user
     * apply it as a call or message tone.
     */
    private View.OnClickListener mSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int position = (Integer) view.getTag();
            RingFileInfo ringInfo = mAllList.get(position);
            stopPlayRingTone();
            if (mFromPicker) {
                AudioProfileUtils.setRingTonePickResult(mActivity, ringInfo.fileUri);
            } else {
                // Rapid double taps are ignored so only one apply dialog opens.
                if (!ClickUtils.isFastDoubleClick()) {
                    AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.dialog_title_setting);
                    builder.setItems(mRingSettingList,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(TAG,"ringInfo.fileUri=" + ringInfo.fileUri);
                                    dialogItemClick(which, ringInfo.fileUri);
                                }
                            });
                    dialog = builder.create();
                    dialog.show();
                }
            }
        }
    };

    /**
     * Keeps the last apply dialog.
     */
    private AmigoAlertDialog dialog = null;
    /**
     * Position of the selected row, or -1 when none is selected.
     */
    private int mCurPos = -1;

    /**
     * Selects the tapped row and previews it, clearing the previous row's play flag first so only
     * one row animates.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                int pos = (Integer) view.getTag();
                RingFileInfo ringInfo = mAllList.get(pos);
                // If the uri is null, do not play.
                if (!ringInfo.isTitle) {
                    // samePos and wasPlaying are taken before stopping, so playRingTone can tell a
                    // toggle-off tap from a new choice.
                    boolean samePos = (mCurPos == pos);
                    if (mCurPos > -1) {
                        mItemStatus[mCurPos] = false;
                    }
                    mCurPos = pos;
                    mItemStatus[mCurPos] = true;

                    mSelectedUri = ringInfo.fileUri;
                    notifyDataSetChanged();
                    MediaPlayerManager mediaManager = MediaPlayerManager.getInstance(mActivity
                            .getApplicationContext());
                    // Playback is stopped for every tap; a new one starts only when the row has a
                    // URI, so tapping the silent row just selects it.
                    boolean wasPlaying = mediaManager.isPlaying();
                    stopPlayRingTone();
                    if (mSelectedUri != null) {
                        mediaManager.registerMediaStatusListener(LocalBellListAdapter.this);
                        // Setting PREPARING before starting keeps the animation hidden until the
                        // player reports that it is playing.
                        mediaManager.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
                        playRingTone(ringInfo.fileUri, samePos, wasPlaying);
                    }

                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    };

    private void dialogItemClick(int clickPos, Uri uri) {
        // The tapped label is mapped back to a ring type, so the indices must match
        // mRingSettingList.
        int ringType = SettingUtils.getRingType(mActivity, mRingSettingList[clickPos]);
        // A null URI is the silent row, which sets silence instead of a sound.
        if (uri == null) {
            SettingUtils.startSetRingToneSilence(mActivity, ringType);
        } else {
            SettingUtils.startSetRingTone(mActivity, ringType, uri);
        }

    }

    /**
     * Rebuilds every row in a fixed order: silent entry, device-memory block, then system
     * ringtones, notifications and alarms, each system block led by its title.
     */
    public void startQueryData() {
        Log.d(TAG, "startQueryData begin");
        mInternalRingsList.clear();
        mInternalNotifysList.clear();
        mInternalAlarmsList.clear();
        mMemoryList.clear();
        mAllList.clear();
        if (mActivity.mShowDefault) {
        }
        // The silent row is added first, so it is position 0 whenever included, which getView
        // relies on to hide its duration.
        if (mIncludeSilent) {
            addStaticItem(R.string.bell_silent_type, null, false, mAllList);
        }
        if (StorageUtils.sdMounted()) {
            getRingList(mMemoryList, 1);
            // Recorded before the memory rows are appended, so it is the index of the memory title
            // row.
            mMemoryStart = mAllList.size();
            mAllList.addAll(mMemoryList);
        }
        // The ring manager type is set before each query because getRingList's cursor and
        // addTitleItem's title both depend on it.
        if (mIncludeRings) {
            mRingMgr.setType(RingtoneManager.TYPE_RINGTONE);
            getRingList(mInternalRingsList, 0);
            sortSystemRing(RingtoneManager.TYPE_RINGTONE, mInternalRingsList);
        }
        if (mIncludeNotifys) {
            mRingMgr.setType(RingtoneManager.TYPE_NOTIFICATION);
            getRingList(mInternalNotifysList, 0);
            sortSystemRing(RingtoneManager.TYPE_NOTIFICATION, mInternalNotifysList);

        }
        if (mIncludeAlarms) {
            mRingMgr.setType(RingtoneManager.TYPE_ALARM);
            getRingList(mInternalAlarmsList, 0);
            sortSystemRing(RingtoneManager.TYPE_ALARM, mInternalAlarmsList);
        }
        // A new array of false flags; selection is restored in getView by comparing URIs with
        // mSelectedUri.
        mItemStatus = new boolean[mAllList.size()];
        Log.d(TAG, "startQueryData end");
        // In picker mode, if the existing URL matches no row, the selection falls back to the
        // activity's default URI so one row can still show as current.
        if (mFromPicker && mActivity.mExistingUrl != null) {
            boolean needDefault = true;
            int size = mAllList.size();
            for (int i = 0; i < size; i++) {
                RingFileInfo ringFileInfo = mAllList.get(i);
                if (!ringFileInfo.isTitle && ringFileInfo.fileUri != null) {
                    String curUri = ringFileInfo.fileUri.toString();
                    String existingUrl = mActivity.mExistingUrl.toString();
                    if (curUri.equals(existingUrl)) {
                        needDefault = false;
                        break;
                    }
                }
            }
            if (needDefault) {
                mActivity.mExistingUrl = mActivity.mDefaultUri;
            }
        }
    }

    /**
     * Reorders system sounds by fixed file-name lists and gives them localized names; each name
     * array and its id array are parallel and must keep the same length and order.
     */
    private void sortSystemRing(int type, List<RingFileInfo> list) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                String[] notification = { "Pizzicato", "Celesta", "Crystal", "Marimba", "Flash",
                        "Rhythm", "Ukulele", "Oriole", "ElectricGuitar", "Bell", "Spring",
                        "ElectronicSounds", "Bloom", "Cartoon", "Xylophone" };
                int[] notif_nameIds = { R.string.notif_Pizzicato, R.string.notif_Celesta,
                        R.string.notif_Crystal, R.string.notif_Marimba, R.string.notif_Flash,
                        R.string.notif_Rhythm, R.string.notif_Ukulele, R.string.notif_Oriole,
                        R.string.notif_Electric_Guitar, R.string.notif_Bell, R.string.notif_Spring,
                        R.string.notif_Electronic_Sounds, R.string.notif_Bloom,
                        R.string.notif_Cartoon, R.string.notif_Xylophone };
                addRingFile2List(list, notification, notif_nameIds);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                String[] ringtone = { "AmigoTune", "FreeToFly", "EnjoyLife", "Party",
                        "SunshineTour", "BeepSound", "Cheerful", "MorningDew", "Simple", "Clever",
                        "Comfortable", "HappyMoments", "Sunday", "Ringtone", "AmigoTunePiano" };
                int[] ring_nameIds = { R.string.ringtone_Amigo_Tune, R.string.ringtone_Free_To_Fly,
                        R.string.ringtone_Enjoy_Life, R.string.ringtone_Party,
                        R.string.ringtone_Sunshine_Tour, R.string.ringtone_Beep_Sound,
                        R.string.ringtone_Cheerful, R.string.ringtone_Morning_Dew,
                        R.string.ringtone_Simple, R.string.ringtone_Clever,
                        R.string.ringtone_Comfortable, R.string.ringtone_Happy_Moments,
                        R.string.ringtone_Sunday, R.string.ringtone_Ringtone,
                        R.string.ringtone_Amigo_Tune_Piano };
                addRingFile2List(list, ringtone, ring_nameIds);
                break;
            case RingtoneManager.TYPE_ALARM:
                String[] alarm = { "JungleMemory", "WalkOnTheBeach", "FreshMorning", "Dawn",
                        "Shine", "Fantasy", "BeatNotes", "QuietNight", };
                int[] alarm_nameIds = { R.string.alarm_Jungle_Memory, R.string.alarm_Walk_On_The_Beach,
                        R.string.alarm_Fresh_Morning, R.string.alarm_Dawn, R.string.alarm_Shine,
                        R.string.alarm_Fantasy, R.string.alarm_Beat_Notes, R.string.alarm_Quiet_Night };
                addRingFile2List(list, alarm, alarm_nameIds);
                break;

        }
    }

    /**
     * For each name in order, scans the list, moving any title row straight into mAllList and
     * moving the matching entry under its localized name. At the first name with no match,
     * everything still left is appended in cursor order and the scan stops. Example: names A, B, C
     * with list [title, B, A, X] yield title, A, B, X.
     */
    private void addRingFile2List(List<RingFileInfo> list, String[] names, int[] ids) {
        for (int i = 0; i < names.length; i++) {
            boolean hasName = false;
            String name = names[i];
            // The title sits at index 0, so it is moved during the first name's scan.
            for (int j = 0; j < list.size(); j++) {
                RingFileInfo fileInfo = list.get(j);
                if (fileInfo.isTitle) {// 直接加进所有列表
                    mAllList.add(fileInfo);
                    list.remove(fileInfo);
                    // Removing shifts the rest left, so j is stepped back to avoid skipping the
                    // next entry.
                    j--;
                } else if (name.equals(fileInfo.fileName)) {
                    fileInfo.fileName = mActivity.getString(ids[i]);
                    mAllList.add(fileInfo);
                    list.remove(fileInfo);
                    hasName = true;
                    break;
                }
            }
            // Entries are added to mAllList only when matched or by this bulk append at the first
            // unmatched name.
            if (!hasName) {
                Log.i(TAG, "add----------all");
                mAllList.addAll(list);
                break;
            }
        }
    }

    // location 0: system rings, 1: device memory
    private void getRingList(List list, int location) {
        // Columns are read by index: 0 id, 1 file name with suffix, 2 base content URI, 4
        // duration, and 5 file path for device memory.
        if (list == null)
            return;
        Cursor cursor = null;
        list.clear();
        try {
            cursor = mRingMgr.getCursorByLocation(location);
            // The title row is added only when the cursor has rows, so an empty source adds no
            // block at all.
            if (cursor != null && cursor.getCount() > 0) {
                Log.i(TAG, "cursor != null");
                addTitleItem(location, list);
                if (cursor.moveToFirst()) {
                    do {
                        RingFileInfo item = new RingFileInfo();
                        item.fileName = null;
                        // The suffix is cut at the last dot and anything up to and including the
                        // first "$$" is removed. Example: "abc$$Tune.ogg" becomes "Tune"; a name
                        // without a dot is kept whole.
                        String nameIncludeSuff = cursor.getString(1);
                        if (nameIncludeSuff.contains(".")) {
                            String name = nameIncludeSuff.substring(0, nameIncludeSuff.lastIndexOf("."));
                            if (name.contains("$$")) {
                                item.fileName = name.substring(name.indexOf("$$") + 2);//delete $$
                            } else {
                                item.fileName = name;
                            }
                        } else {
                            item.fileName = nameIncludeSuff;
                        }
                        try {
                            // If the URI cannot be built the row is still listed with a null URI.
                            item.fileUri = ContentUris.withAppendedId(Uri.parse(cursor.getString(2)),
                                    cursor.getLong(0));
                        } catch (Exception e) {
                            Log.e(TAG, "ContentUris " + e.toString());
                        }
                        item.duration = RingToneUtils.formatDuration(cursor.getString(4));
                        // Only device-memory rows get the isSdCard flag and a path, which is what
                        // makes them deletable.
                        if (location == 1) {
                            item.isSdCard = true;
                            item.filePath = cursor.getString(5);
                        }
                        item.isSelect = false;
                        list.add(item);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after a failed read.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void addTitleItem(int location, List list) {
        if (location == 0) {
            int resId = R.string.local_bell_sys_notif;
            // A picker limited to one type gets a generic system title; otherwise the title
            // follows the ring manager's current type, and ringtones keep the initial resource.
            boolean pickSingleTypeRing = mFromPicker && !(mIncludeRings && mIncludeNotifys);// 是否是采用type来选择铃声
            if (pickSingleTypeRing) {
                resId = R.string.local_bell_system;
            } else {
                switch (mRingMgr.getType()) {
                    case RingtoneManager.TYPE_NOTIFICATION:
                        resId = R.string.local_bell_sys_mms;
                        break;
                    case RingtoneManager.TYPE_ALARM:
                        resId = R.string.local_bell_sys_alram;
                        break;
                }
            }
            addStaticItem(resId, null, true, list);
        } else if (location == 1) {
            addStaticItem(R.string.local_bell_memory_device, null, true, list);
        }
    }

    /**
     * Builds a row with no audio location; the silent row and all title rows are made this way,
     * with a null URI.
     */
    private void addStaticItem(int titleResId, Uri uri, boolean isTitle, List list) {
        RingFileInfo item = new RingFileInfo();
        item.audioLocation = -1;
        item.fileName = mActivity.getString(titleResId);
        item.fileUri = uri;
        item.isSelect = false;
        item.isTitle = isTitle;
        list.add(item);
    }

    private class MediaMountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On mount the reload waits 2000 ms, presumably so the media store has time to catch
            // up; on unmount it reloads at once to drop memory rows.
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                if (!mMediaMounted) {
                    mMediaMounted = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startQueryData();
                            notifyDataSetChanged();
                        }
                    }, 2000);
                }
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                if (mMediaMounted) {
                    mMediaMounted = false;
                    startQueryData();
                    notifyDataSetChanged();
                }
            }
        }
    }

    public void registerMountReceiver() {
        mMountReceiver = new MediaMountReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: data URI, and a filter without a data scheme would
        // not match them.
        intentFilter.addDataScheme("file");
        mActivity.registerReceiver(mMountReceiver, intentFilter);
    }

    /**
     * Expects registerMountReceiver to have been called; the constructor does this.
     */
    public void unregisterMountReceiver() {
        mActivity.unregisterReceiver(mMountReceiver);
    }

    /**
     * Chooses which system blocks startQueryData builds for the requested type; type values not
     * listed leave the flags unchanged.
     */
    public void setIncludeFlags(int ringType, boolean includeSilent) {
        mIncludeSilent = includeSilent;
        // The listed numeric types are grouped with ringtones or notifications as they stand.
        switch (ringType) {
            case RingtoneManager.TYPE_RINGTONE:
            case 8:
            case 16:
                mIncludeRings = true;
                mIncludeNotifys = false;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
            case 32:
            case 64:
                mIncludeRings = false;
                mIncludeNotifys = true;
                break;
            case RingtoneManager.TYPE_ALARM:
                mIncludeRings = false;
                mIncludeNotifys = false;
                mIncludeAlarms = true;
                break;
        }
    }

    /**
     * Each player status change redraws the rows so the play animation follows the player.
     */
    @Override
    public void onMediaPreparing() {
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
    public void onMediaPause() { }

    @Override
    public void onMediaCompletion() {
        notifyDataSetChanged();
    }

    /**
     * An interrupted preview clears the selection instead of just redrawing.
     */
    @Override
    public void onMediaInterrupted() {
        resetCurrentPlayItem();
    }

    @Override
    public void onMediaProgress(int duration) { }

    @Override
    public void onBufferingStart() {
        notifyDataSetChanged();
    }

    @Override
    public void onBufferingEnd() {
        notifyDataSetChanged();
    }
}
