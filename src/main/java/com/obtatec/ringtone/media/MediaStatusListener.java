/*
 * Playback event callbacks, from preparing through buffering to stop, completion or interruption,
 * that MediaPlayerManager sends to its registered listener.
 */
package com.obtatec.ringtone.media;

public interface MediaStatusListener {
	public void onMediaPreparing();
	public void onMediaStart();
	public void onMediaProgress(int progressed);
	public void onMediaStop();
	public void onMediaPause();
	public void onMediaCompletion();// 播放完毕
	public void onBufferingStart();
	public void onBufferingEnd();
	public void onMediaInterrupted();// 播放被中断
}
