// Host stand-in: the audio visualizer. Robolectric's ShadowVisualizer captures only when a test calls
// triggerDataCapture, and leaves the static capture limits to native code it lacks (null and 0). This
// shadow answers the platform's limits (capture sizes 128 to 1024, at most 20 captures a second) and,
// while the visualizer is enabled, delivers a capture at the rate given to setDataCaptureListener on the
// main looper, as the platform's event handler does. The captured data is ShadowVisualizer's source:
// silence unless a test sets one with setSource.
package com.obtatec.ringtone.host;

import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class ShadowAudioVisualizer extends ShadowVisualizer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mPeriodMs;
    private boolean mCapturing;
    private final Runnable mCapture = new Runnable() {
        @Override
        public void run() {
            if (mCapturing) {
                triggerDataCapture();
                mHandler.postDelayed(this, mPeriodMs);
            }
        }
    };

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] { 128, 1024 };
    }

    /** In milliHertz, like the rate setDataCaptureListener takes. */
    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Override
    @Implementation
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform,
            boolean fft) {
        mPeriodMs = rate > 0 ? 1000000L / rate : 0;
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }

    @Override
    @Implementation
    protected int native_setEnabled(boolean enabled) {
        int status = super.native_setEnabled(enabled);
        mHandler.removeCallbacks(mCapture);
        mCapturing = enabled && status == Visualizer.SUCCESS && mPeriodMs > 0;
        if (mCapturing) {
            mHandler.postDelayed(mCapture, mPeriodMs);
        }
        return status;
    }

    @Override
    @Implementation
    protected void native_release() {
        mCapturing = false;
        mHandler.removeCallbacks(mCapture);
        super.native_release();
    }
}
