/*
 * Runs one self-rescheduling Runnable on a Handler. Each start removes any pending run and
 * schedules a fresh one a minute later. Each run syncs through the top activity, if there is one,
 * and then schedules itself again. onDestroy removes the pending run, which ends the loop.
 */
package com.obtatec.ringtone.feedback;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.obtatec.ringtone.GnRingtoneApp;

/**
 * Keeps the feedback conversation syncing after the user has written, so that developer replies
 * raise FeedbackManager's notification once the user has left the conversation screen. Each sync
 * runs through the screen on top, which decides whether a notification is shown.
 */
public class MonitorService extends Service {
    /** Milliseconds between two syncs. */
    private static final long SYNC_SPACE = 60 * 1000;

    /**
     * Created with the service on the main thread, so it posts to the main looper and every sync
     * runs there.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mSync = new Runnable() {
        @Override
        public void run() {
            Activity top = GnRingtoneApp.getInstance().getTopActivity();
            // When no activity is on top, this round is skipped, but the next one is still
            // scheduled below.
            if (top != null) {
                FeedbackManager.getInstance(top).sync();
            }
            mHandler.postDelayed(this, SYNC_SPACE);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first keeps repeated starts from stacking several loops; a new start only
        // pushes the next sync a full minute away.
        mHandler.removeCallbacks(mSync);
        mHandler.postDelayed(mSync, SYNC_SPACE);
        // Sticky, so a service the system kills is restarted and the loop begins again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mSync);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
