/*
 * Lets the user mark a start and an end point in one audio track, preview that span, and pass it
 * to the save screen. The track's id, name, path and total length (milliseconds as a decimal
 * string) arrive as intent extras. Two seek bars set mStartTime and mEndTime, and each bar is kept
 * on its own side of the other. Play calls start(), which sets the data source and prepares in the
 * background; onPrepared() takes audio focus, seeks to the start mark, plays, and polls the
 * position until it reaches the end mark. stop(), completion and errors all reset the player to
 * idle, so the next start() can set its data source again.
 */
package com.obtatec.ringtone.bell.diy;

import amigoui.app.AmigoActionBar;
import amigoui.app.AmigoAlertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.utils.RingToneUtils;

public class BellDiyEditActivity extends BaseActivity implements View.OnClickListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "BellDiyActivity";
    /**
     * Shortest selection in milliseconds that Save accepts.
     */
    private static final int DIY_MIN_TIME = 2 * 1000;
    private ImageButton mPlayButton;
    private ImageButton mStartLeft;
    private ImageButton mStartRight;
    private ImageButton mEndLeft;
    private ImageButton mEndRight;

    private Visualizer mVisualizer;
    private VisualizerView mWave;
    private SeekBar mStartSeekBar;
    private SeekBar mEndSeekBar;
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    private Handler mHandler;
    private TextView mNameView;
    private TextView mTimeView;
    private TextView mSaveButton;
    private TextView mCancelButton;
    private TextView mPlayPauseText;

    private String mId, mName, mPath;
    private Uri mUri;
    /**
     * Selection bounds in milliseconds, derived from the two seek bars' progress.
     */
    private int mStartTime, mEndTime;
    /**
     * Selection length in milliseconds as a decimal string, recomputed by updateTimeShow(); it
     * starts as the whole track.
     */
    private String mSelectDuration;
    /**
     * Track length in milliseconds as a decimal string; it is parsed wherever arithmetic needs it.
     */
    private String mTotalDuration;

    // Seek bar progress runs from 0 to 1000, as a fraction of the total duration
    private SeekBar.OnSeekBarChangeListener mStartSBChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Moving a mark ends any running preview, so the next play starts from the new start
            // time.
            stop();
            int maxPos = mEndSeekBar.getProgress();
            // The start mark may not pass the end mark: progress 600 with the end bar at 500
            // becomes 500.
            final int currentPos = Math.min(progress, maxPos);
            // When the value was clamped, this triggers the listener once more with the clamped
            // value, and that pass changes nothing.
            seekBar.setProgress(currentPos);
            mWave.updateStartArea(currentPos);
            // Multiplying before dividing keeps precision. A 30000 ms track at progress 250 gives
            // 30000 * 250 / 1000 = 7500 ms. The product is taken as a long, so long tracks do not
            // overflow.
            mStartTime = (int) (Long.parseLong(mTotalDuration) * currentPos / BellDiyUtils.SEEK_BAR_MAX);
            updateTimeShow();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    private SeekBar.OnSeekBarChangeListener mEndSBChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            stop();
            int minPos = mStartSeekBar.getProgress();
            // The end mark may not fall below the start mark, mirroring the start listener.
            final int currentPos = Math.max(progress, minPos);
            seekBar.setProgress(currentPos);
            mWave.updateEndArea(currentPos);
            // Same conversion as the start time: 30000 ms at progress 1000 gives the full 30000
            // ms.
            mEndTime = (int) (Long.parseLong(mTotalDuration) * currentPos / BellDiyUtils.SEEK_BAR_MAX);
            updateTimeShow();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.bell_diy_activity);
        mHandler = new Handler();
        // Order matters: initViews() reads the name and duration set here, and setupVisualizer()
        // needs the player created by initPlayer().
        parseIntent();
        initPlayer();
        initViews();
        setupVisualizer();
    }

    private void initActionBar() {
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        View view = mLayoutInflater.inflate(R.layout.bell_diy_edit_actionbar, null);
        AmigoActionBar.LayoutParams param = new AmigoActionBar.LayoutParams(
                AmigoActionBar.LayoutParams.WRAP_CONTENT,
                AmigoActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.LEFT);
        int padding = getResources().getDimensionPixelSize(R.dimen.action_bar_right_padding);
        param.rightMargin = padding;
        mActionBar.setCustomView(view, param);
        // Back clicks on the action bar go to onClick() with this activity as the listener.
        mActionBar.setOnBackClickListener(this);
    }

    private void initViews() {
        mPlayButton = (ImageButton) findViewById(R.id.play_button);
        mStartLeft = (ImageButton) findViewById(R.id.start_left);
        mStartRight = (ImageButton) findViewById(R.id.start_right);
        mEndLeft = (ImageButton) findViewById(R.id.end_left);
        mEndRight = (ImageButton) findViewById(R.id.end_right);

        mWave = (VisualizerView) findViewById(R.id.audio_wave);
        mStartSeekBar = (SeekBar) findViewById(R.id.startpos);
        mEndSeekBar = (SeekBar) findViewById(R.id.endpos);
        mNameView = (TextView) findViewById(R.id.name);
        mTimeView = (TextView) findViewById(R.id.time);
        mCancelButton = (TextView) findViewById(R.id.cancel);
        mSaveButton = (TextView) findViewById(R.id.save);
        mPlayPauseText = (TextView) findViewById(R.id.pp_text);

        // All buttons share onClick(), which dispatches on the view id.
        mPlayButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);
        mStartLeft.setOnClickListener(this);
        mStartRight.setOnClickListener(this);
        mEndLeft.setOnClickListener(this);
        mEndRight.setOnClickListener(this);
        mStartSeekBar.setOnSeekBarChangeListener(mStartSBChangeListener);
        mEndSeekBar.setOnSeekBarChangeListener(mEndSBChangeListener);

        mNameView.setText(getString(R.string.bell_diy_title) + "  " + mName);
        // Until a mark moves, the whole track is selected, so its full length is shown.
        mTimeView.setText(RingToneUtils.formatDuration(mTotalDuration));
    }

    private void initPlayer() {
        try {
            mMediaPlayer = new MediaPlayer();
            // Uses the music stream, the same stream named in the focus request in onPrepared().
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnErrorListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseIntent() {
        Intent intent = getIntent();
        mId = intent.getStringExtra("id");
        mName = intent.getStringExtra("name");
        mPath = intent.getStringExtra("path");
        mTotalDuration = intent.getStringExtra("duration");
        // Kept so start() can set it as the data source for every preview.
        mUri = Uri.parse(mPath);
        mSelectDuration = mTotalDuration;
        // The end mark starts at the full length. A missing or non-numeric duration extra makes
        // this throw during onCreate.
        mEndTime = Integer.parseInt(mTotalDuration);
    }

    private void setupVisualizer() {
        try {
            // The visualizer is tied to this player's audio session, so a rebuilt player needs a
            // new one, as start() does.
            mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
            // Uses the largest capture size in the supported range.
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            mVisualizer.setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {

                        @Override
                        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

                        }

                        @Override
                        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                            mWave.updateVisualizer(fft);
                        }
                    }, Visualizer.getMaxCaptureRate() / 2, false, true);
        } catch (Throwable e) {
            // Failures are only logged; callers check mVisualizer for null before using it.
            e.printStackTrace();
        }
    }

    private void updateTimeShow() {
        // Start 7500 and end 30000 give "22500", which is then formatted for display.
        mSelectDuration = String.valueOf(mEndTime - mStartTime);
        mTimeView.setText(RingToneUtils.formatDuration(mSelectDuration));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // action bar back button
            case View.NO_ID:
                // Back asks for confirmation, the same as Cancel.
                showExitDialog();
                break;
            case R.id.play_button:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    stop();
                } else {
                    start();
                }
                break;
            case R.id.cancel:
                showExitDialog();
                break;
            case R.id.save:

                // Start 7500 and end 9000 give 1500 ms, which is under 2000, so a toast is shown
                // and nothing is launched.
                if (mEndTime - mStartTime < DIY_MIN_TIME) {
                    Toast.makeText(mContext, R.string.bell_diy_duration_not_zero, Toast.LENGTH_SHORT).show();
                    break;
                }

                Intent intent = new Intent(BellDiyEditActivity.this, BellDiySaveActivity.class);
                intent.putExtra("id", mId);
                intent.putExtra("name", mName);
                intent.putExtra("path", mPath);
                intent.putExtra("duration", mTotalDuration);
                intent.putExtra("start_time", mStartTime);
                intent.putExtra("end_time", mEndTime);

                // Request code 99 is matched in onActivityResult().
                startActivityForResult(intent, 99);
                break;
            case R.id.start_left:
                // Each tap moves a mark two progress steps. The bar keeps the value inside its
                // range, and the listener then clamps it against the other mark and recomputes the
                // time.
                mStartSeekBar.setProgress(mStartSeekBar.getProgress() - 2);
                break;
            case R.id.start_right:
                mStartSeekBar.setProgress(mStartSeekBar.getProgress() + 2);
                break;
            case R.id.end_left:
                mEndSeekBar.setProgress(mEndSeekBar.getProgress() - 2);
                break;
            case R.id.end_right:
                mEndSeekBar.setProgress(mEndSeekBar.getProgress() + 2);

                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the save screen reports success with result code 100
        if (requestCode == 99 && resultCode == BellDiySaveActivity.SAVE_SUCCESS) {
            finish();
        }
    }

    /**
     * setDataSource needs the player in its idle state. A new player is idle, and endPlayback() and
     * onError() reset it back to idle.
     */
    private void start() {
        // The player is null after a permanent focus loss. A rebuilt player has a new audio
        // session, so the old visualizer is released and a new one is built.
        if (mMediaPlayer == null) {
            initPlayer();
            if (mVisualizer != null) {
                mVisualizer.release();
            }
            setupVisualizer();
        }
        try {
            // This throws if the player is not idle; the catch then skips the button change below.
            mMediaPlayer.setDataSource(mContext, mUri);

            mPlayButton.setImageResource(R.drawable.bell_diy_pause_selector);
            mPlayPauseText.setText(R.string.bell_diy_pause);
            // Returns at once; playback begins in onPrepared().
            mMediaPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stop() {
        // Acts only while playing; otherwise it leaves the player and UI untouched.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mPlayButton.setImageResource(R.drawable.bell_diy_play_selector);
            mPlayPauseText.setText(R.string.bell_diy_prelisten);
            mMediaPlayer.stop();
            // Releases focus and resets the player so the next start() can set its data source.
            endPlayback();
        }
    }

    private void resetStatus() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
        }
        // Ends the position polling started in onPrepared().
        mHandler.removeCallbacks(mUpdateTimeRunnable);
        // Swaps the "elapsed / selection" text back to the selection length alone.
        mTimeView.setText(RingToneUtils.formatDuration(mSelectDuration));
    }

    private void showExitDialog() {
        // Halts the preview before the dialog appears.
        stop();
        AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
        builder.setTitle(R.string.bell_diy_cancel_title);
        builder.setMessage(R.string.bell_diy_cancel_message);
        builder.setPositiveButton(R.string.bell_diy_cancel_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                BellDiyEditActivity.this.finish();
            }

        });
        // A null listener means the negative button only dismisses the dialog.
        builder.setNegativeButton(R.string.bell_diy_cancel_no, null);
        builder.create().show();
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Resets the player to idle so a later start() can set the data source again.
        mp.reset();
        resetStatus();
        // Returning false makes the player also call onCompletion(), which restores the play
        // button.
        return false;
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        // Kept in a field so endPlayback() and onDestroy() can give focus back.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested for each preview and given up in endPlayback().
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // Playback starts at the start mark, for example 7500 ms, and the runnable stops it at the
        // end mark.
        mMediaPlayer.seekTo(mStartTime);
        mMediaPlayer.start();

        if (mVisualizer != null) {
            mVisualizer.setEnabled(true);
        }

        // A zero delay runs the first poll as soon as the handler reaches it.
        mHandler.postDelayed(mUpdateTimeRunnable, 0);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayButton.setImageResource(R.drawable.bell_diy_play_selector);
        mPlayPauseText.setText(R.string.bell_diy_prelisten);
        endPlayback();
    }

    private void endPlayback() {
        resetStatus();
        mWave.onPlayStop();

        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }

        if (mMediaPlayer != null) {
            // Leaves the player idle, as start() requires.
            mMediaPlayer.reset();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Regaining focus resumes a player that was paused for a transient loss and
                // restores full volume after ducking.
                if (mMediaPlayer == null) initPlayer();
                else if (!mMediaPlayer.isPlaying()) mMediaPlayer.start();
                mMediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                    // Permanent loss releases the player; start() builds a new one when it finds
                    // the field null.
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    // Pause keeps the position so playback can resume on gain.
                    mMediaPlayer.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    // Ducks to a tenth of full volume instead of pausing.
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the preview.
        stop();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing at once.
        showExitDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player may already be null after a permanent focus loss.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeRunnable);
        }
        // Clears the window's keep-screen-on flag.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Updates the wave progress and elapsed time while playing, stopping at the end mark
    private Runnable mUpdateTimeRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                int position = mMediaPlayer.getCurrentPosition();
                // Progress is a fraction of the whole track: 15000 ms of 30000 gives 0.5.
                int duration = Integer.parseInt(mTotalDuration);
                float percent = (float) position / duration;
                mWave.updateProgress(percent);
                // Converts the end bar's progress to milliseconds using the player's own duration,
                // with a long product to avoid overflow.
                int stop = (int) ((long) mEndSeekBar.getProgress() * mMediaPlayer.getDuration() / BellDiyUtils.SEEK_BAR_MAX);
                if (position >= stop) {
                    stop();
                } else {
                    // Elapsed time counts from the start mark: position 10000 with start 7500
                    // shows 2500.
                    String time = RingToneUtils.formatDuration((position - mStartTime) + "");
                    mTimeView.setText(time + " / " +
                            RingToneUtils.formatDuration(mSelectDuration));
                    // Polls every 200 ms until the end mark or a stop.
                    mHandler.postDelayed(mUpdateTimeRunnable, 200);
                }
            } catch (Throwable e) {
                // Any exception, such as one from a player released on focus loss, is logged and
                // ends polling, because nothing reposts the runnable.
                e.printStackTrace();
            }

        }
    };
}
