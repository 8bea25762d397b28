/*
 * Wraps one MediaPlayer that streams one URL at a time and reports its lifecycle to one
 * MediaStatusListener. startPlay sets the source and prepares asynchronously. Then onPrepared
 * marks the status as playing, requests transient audio focus and starts playback. onCompletion,
 * stopPlay and a lasting focus loss release the player and mark the status idle. The status,
 * player and listener are shared fields on a singleton whose static context is replaced by each
 * getInstance call. onCompletion and stopPlay drop the listener, so callers must register again
 * for each playback.
 */
package com.obtatec.ringtone.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

public class MediaPlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener{

	/**
	 * Static and overwritten by each getInstance call; the wake mode and the AudioManager lookup
	 * use the latest value.
	 */
	private static Context mContext;
	public static final int MEDIA_STATUS_IDLE = 0;// 空闲
	public static final int MEDIA_STATUS_PREPARING = 1;// 准备中
	public static final int MEDIA_STATUS_PLAYING = 2;// 播放中
	public static final int MSG_MEDIA_PROGRESS_UPDATED = 100;
	
	private final String TAG = "MediaPlayerManager";
	
	private MediaPlayer mMediaPlayer = null;
	private AudioManager mAudioManager = null;
	private MediaStatusListener mListener = null;
	/**
	 * Starts at -1, which matches none of the status constants, until a first status is set.
	 */
	private int mMediaStatus = -1;
	
	private MediaPlayerManager() {
	}

    // 静态内部类
    private static class HolderManager {
    	private static final MediaPlayerManager manager = new MediaPlayerManager();
    }
    
	public static MediaPlayerManager getInstance(Context context) {
		mContext = context;
        return HolderManager.manager;
	}
	
	public void initialise() {
		if(null == mMediaPlayer) {
			initMediaPlayer();
		}
	}
	
	public boolean isInitialised() {
		return (mMediaPlayer != null);
	}
	
	/****************
	 * Listener
	 **************/
	public synchronized void registerMediaStatusListener(MediaStatusListener listener) {
		mListener = listener;
	}
	
	public synchronized void unregisterMediaStatusListener() {
		mListener = null;
	}
	
	public MediaStatusListener getMediaStatusListener() {
		return mListener;
	}
	
	/****************
	 * Media Status
	 **************/
	public void setMediaStatus(int status) {
		int preStatus = mMediaStatus;
		mMediaStatus = status;
		
		// Only two transitions notify. Any set to PREPARING calls onMediaPreparing, even when
		// already preparing. PREPARING to IDLE calls onMediaStop. For example, PLAYING to IDLE
		// sends nothing.
		if (mMediaStatus == MEDIA_STATUS_PREPARING) {
			if (mListener != null) {
				mListener.onMediaPreparing();
			}
		} else if (preStatus == MEDIA_STATUS_PREPARING 
				&& mMediaStatus == MEDIA_STATUS_IDLE) {
			if (mListener != null) {
				mListener.onMediaStop();
			}
		}
	}
	
	public int getMediaStatus() {
		return mMediaStatus;
	}
	
	/**
	 * 当前播放进度
	 */
	public int getProgress() {
		int currentProgress = 0;
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			// Position divided by duration, then scaled to a whole percent: 45000 ms of 180000 ms
			// gives 0.25, so 25. The result is 0 whenever the player is not playing, paused
			// included.
			double rate =  mMediaPlayer.getCurrentPosition() / (double) mMediaPlayer.getDuration();
			currentProgress = (int) (rate * 100);
		}
		
		return currentProgress;
	}
	
	public void startPlay(String url) {
		if (mMediaPlayer == null) {
			initMediaPlayer();
		} else {
			// A kept player, such as one paused by a transient focus loss, takes no new source
			// until it is reset.
			mMediaPlayer.reset();
		}
		
		// Holds a dim-screen wake lock while playing; this needs the WAKE_LOCK permission.
		mMediaPlayer.setWakeMode(mContext, PowerManager.SCREEN_DIM_WAKE_LOCK);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		Log.d(TAG, "startPlay, media playing ? " + mMediaPlayer.isPlaying());
        try {
        	// If setDataSource or prepareAsync throws, playback stops as after a playback error:
        	// the player is released and the listener is told. The status is assigned directly,
        	// so no onMediaPreparing is sent from here.
        	mMediaPlayer.setDataSource(url);
        	// Set media status to Preparing
        	mMediaStatus = MEDIA_STATUS_PREPARING;
			mMediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			stopPlay(false);
		} catch (SecurityException e) {
			e.printStackTrace();
			stopPlay(false);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			stopPlay(false);
		} catch (IOException e) {
			e.printStackTrace();
			stopPlay(false);
		}
	}
	
	public boolean isPlaying() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.isPlaying();
		} else {
			return false;
		}
	}
	
	/**
	 * @param isByPlayer true, 手动停止播放，false, 被其它应用打断，停止播放或者播放异常
	 */
	public void stopPlay(boolean isByPlayer) {
		// Set media status as idle, reset when release the media player.
		mMediaStatus = MEDIA_STATUS_IDLE;
		// Stops before destroy releases the player and gives up audio focus; isByPlayer only
		// chooses which callback follows.
		mMediaPlayer.stop();
		destroy();
		
		// 手动停止播放
		if (isByPlayer && mListener != null) {
			// The listener gets one end event and is then cleared, so a manual stop sends
			// onMediaStop and nothing else.
			mListener.onMediaStop();
			mListener = null;
		}
		
		// 非手动停止播放,被电话等打断
		if (!isByPlayer && mListener != null) {
			// Used for interruptions and for failures in startPlay; the listener is cleared here
			// too.
			mListener.onMediaInterrupted();
			mListener = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
        	Log.d(TAG, "onError, MEDIA_ERROR_UNKNOWN");
        } else if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
        	Log.d(TAG, "onError, MEDIA_ERROR_SERVER_DIED");
        }
		// Returning false makes MediaPlayer call onCompletion after the error, which marks the
		// status idle, informs the listener and releases the player.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "play onCompletion, release media player");
		// Set before the callback, so the listener already reads IDLE.
		mMediaStatus = MEDIA_STATUS_IDLE;
        if (mListener != null) {
        	mListener.onMediaCompletion();
        	mListener = null;
        }
        destroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("MediaPlayerManager", "already prepared, call onStart");
		// A null field means the player was released before preparation finished, so nothing is
		// started.
		if (mMediaPlayer == null) {
			Log.d("MediaPlayerManager", "media player has released, just return");
			return;
		}
		// Set media status to Playing
		mMediaStatus = MEDIA_STATUS_PLAYING;
		if (mListener != null) {
			mListener.onMediaStart();
		}
		// Focus changes from here on arrive in onAudioFocusChange.
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		mMediaPlayer.start();
	}
	
	private void initMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnInfoListener(this);
		// The AudioManager comes from the current static context; destroy needs it to abandon
		// focus.
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public void destroy() {
		try {
			if(null != mMediaPlayer) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// In finally, so focus is given up even if release throws.
			mAudioManager.abandonAudioFocus(this);
		}
	}
	
	/**
	 * Same test as isInitialised: true while a player object exists, whether or not it plays.
	 */
	public boolean mediaPlayerStarted() {
		return isInitialised();
	}
	
	public void releaseMediaPlayer() {
		Log.d(TAG, "releaseMediaPlayer");
		// Unlike destroy, this keeps audio focus and leaves the status and listener unchanged.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.d("MediaPlayerManager", "onAudioFocusChange, focusChange: " + focusChange);
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN :   // 得到AudioFocus 
				// A released player is recreated without a source, so nothing plays; a kept,
				// paused player resumes. In both cases the volume returns to full, undoing a duck.
				if (mMediaPlayer == null) {
					initMediaPlayer();
				} else if (!mMediaPlayer.isPlaying()) {
					mMediaPlayer.start();
				}
				mMediaPlayer.setVolume(1.0f, 1.0f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS :  // 长时间失去AudioFocus
				// The player is released and the listener gets onMediaStop, but the listener stays
				// registered, unlike after stopPlay.
				if (mMediaPlayer != null) {
					Log.d("MediaPlayerManager", "onAudioFocusChange, AUDIOFOCUS_LOSS event received");
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
					}
					// Set media status as idle.
					mMediaStatus = MEDIA_STATUS_IDLE;
					if (mListener != null) {
						mListener.onMediaStop();
					}
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT : // 暂时失去AudioFocus，并会很快再次获得 
				if (mMediaPlayer != null) {
					// Paused, not released, so a later focus gain can resume it; the status reads
					// IDLE while paused.
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
					}
					// Set media status as idle.
					mMediaStatus = MEDIA_STATUS_IDLE;
					if (mListener != null) {
						mListener.onMediaStop();
					}
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK : // 此时需要降低播放音量
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					// Ducks to a tenth of full volume; a focus gain restores 1.0.
					mMediaPlayer.setVolume(0.1f, 0.1f);
				}
				break;
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d("MediaPlayerManager", "onInfo, info event = " + what);
		try {
			switch (what) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:		// Begin buffering data
					// Assigned directly rather than through setMediaStatus, so no onMediaPreparing
					// is sent.
					mMediaStatus = MEDIA_STATUS_PREPARING;
					mListener.onBufferingStart();
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:			// Finished buffer data
					mMediaStatus = MEDIA_STATUS_PLAYING;
					mListener.onBufferingEnd();
					break;
				default:
					return false;
			}
		} catch (Throwable e) {
			// Any Throwable from the listener call is caught here, and the event is reported as
			// unhandled.
			e.printStackTrace();
			return false;
		}
		// true tells MediaPlayer that this info event was handled.
		return true;
	}
	
}
