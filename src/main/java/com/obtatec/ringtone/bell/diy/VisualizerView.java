/*
 * Draws a mirrored bar spectrum of mPillarNum bars around a horizontal center line. It shades the
 * regions outside the start and end marks, which are given in thousandths of the width, and shows
 * a vertical progress marker while playing. updateVisualizer turns FFT pairs into bar heights, and
 * each update method only stores a value and calls invalidate, so all drawing happens in onDraw.
 * That drawing uses the size cached in onLayout.
 */
package com.obtatec.ringtone.bell.diy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtatec.ringtone.GnRingtoneApp;

public class VisualizerView extends View {
	private static final String TAG = "VisualizerViewTag";

	/**
	 * Bar heights in pixels from the last non-silent frame. Until one arrives this stays null and
	 * drawWave draws the static points instead.
	 */
	private byte[] mBytes;
	/**
	 * Line endpoints for the bars above the center, four floats (x0, y0, x1, y1) per bar. mPoints2
	 * holds the bars below.
	 */
	private float[] mPoints;
    private float[] mPoints2;
    private Paint mWavePaint = new Paint();
    private Paint mBalancePaint = new Paint();
    private Paint mProgressPaint = new Paint();
    private Paint mAreaPaint = new Paint();
    private Paint mAreaEdge = new Paint();
    /**
     * Display density truncated to an int, so 2.75 becomes 2. The sizes below are scaled by
     * mDensity / 3.
     */
    private int mDensity;
    /**
     * updateVisualizer reads fft[0..2*mPillarNum-1], so each FFT capture must hold at least 144
     * bytes.
     */
    private int mPillarNum = 72;
    /**
     * Cleared by updateProgress when it gets a nonzero percent and set again by onPlayStop. onDraw
     * uses it to choose between the progress marker and the redrawn bars.
     */
    private boolean hasStop = true ;
    private int mStartArea = 0;
    private int mEndArea = 1000;
    private float mBlankHeight = 18;
    private float mBlueCircleRadius = 9.5f;
    private float mHeight;
    private float mWidth;
    /**
     * Progress as a fraction from 0 to 1, because onDraw multiplies it by mWidth.
     */
    private float mPercent;
    public VisualizerView(Context context) {
        super(context);
        init();
    }
    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public VisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {
        mWavePaint.setColor(Color.rgb(136, 136, 136));
        mBalancePaint.setColor(Color.rgb(136, 136, 136));
        mProgressPaint.setColor(Color.rgb(59, 94, 216));
        mProgressPaint.setDither(true);
        mAreaEdge.setColor(Color.rgb(250, 76, 72));
        mAreaPaint.setColor(Color.argb(180, 130, 136, 160));
        mAreaPaint.setStyle(Paint.Style.FILL);
        mDensity = (int) GnRingtoneApp.getInstance().getDisplayMetrics().density;
        // With mDensity 2 the margin becomes 18 * 2 / 3 = 12 and the radius 9.5 * 2 / 3 ≈ 6.33. At
        // density 1 the radius gets an extra factor of 1.5, giving 4.75.
        mBlankHeight = mBlankHeight * mDensity /3;
        mBlueCircleRadius = mDensity == 1 ? mBlueCircleRadius * mDensity * 1.5f / 3 : mBlueCircleRadius * mDensity / 3;
        mWavePaint.setStrokeWidth(8f * mDensity / 3);
        mBalancePaint.setStrokeWidth(3f * mDensity / 3);
        mProgressPaint.setStrokeWidth(3f * mDensity / 3);
        mAreaEdge.setStrokeWidth(3f * mDensity / 3);
    }
    
    public void onPlayStop() {
    	hasStop = true;
        invalidate();
    }
    
    public void updateStartArea(int area) {
    	mStartArea = area;
    	invalidate();
    }
    
    public void updateEndArea(int area) {
    	mEndArea = area;
    	invalidate();
    }
    
    /** 
     * 更新进度
     * @param percent 进度所在百分比
     */ 
    public void updateProgress(float percent) {
    	// A zero percent is ignored, so it neither shows the marker nor leaves the stopped state.
    	if (percent != 0) {
    		hasStop = false;
            mPercent = percent;
            invalidate();
    	}
    }
   
    public void updateVisualizer(byte[] fft) {
        byte[] magnitudes = new byte[fft.length / 2 + 1];
        boolean stop = false;
        // hypot of two bytes can reach about 181. The byte cast wraps 128 to 181 into negatives,
        // so 181 becomes -75, and drawWave later raises such values to 127.
        for (int i = 0, j = 0; i < mPillarNum * 2; i+=2, j++) {
            // 每根柱子取相邻两个值（实部、虚部）的模
            magnitudes[j] = (byte) Math.hypot(fft[i], fft[i + 1]);
        }
        // Any positive magnitude marks the frame as carrying sound. A frame with no positive entry
        // leaves stop true.
        for (int i = 0; i < magnitudes.length; i++) {
            if(magnitudes[i] > 0) {
                stop = false;
                break;
            } else {
                stop = true;
            }
        }
        // A silent frame keeps the previous mBytes, so the bars freeze instead of dropping to
        // zero.
        if (!stop) {
        	mBytes = magnitudes;
        }		
        invalidate();
    }
            
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
    		int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	mHeight = getHeight();
    	mWidth = getWidth();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
        // The order sets the layering: bars first, then the center line, then the shaded areas
        // over them, and the progress marker last.
        drawWave(canvas);
        canvas.drawLine(0, mHeight / 2, mWidth, mHeight / 2, mBalancePaint);
		drawStartArea(canvas);
		drawEndArea(canvas);
        
        if (hasStop){
            if (mPoints != null) {
                canvas.drawLines(mPoints, mWavePaint);
                canvas.drawLines(mPoints2, mWavePaint);
            }
        } else {
        	//进度显示
        	canvas.drawCircle(mPercent * mWidth, mHeight - mBlankHeight, mBlueCircleRadius, mProgressPaint);
            canvas.drawCircle(mPercent * mWidth, 0 + mBlankHeight, mBlueCircleRadius, mProgressPaint);
            canvas.drawLine(mPercent * mWidth, mHeight - mBlankHeight, mPercent * mWidth, 0 + mBlankHeight, mProgressPaint);
        }
    }

	private void drawWave(Canvas canvas) {
		if (mBytes != null) {
			// The arrays grow only when too short. A 144-byte capture gives mBytes 73 entries and
			// the arrays 292 floats, of which the 72 bars fill 288.
			if (mPoints == null || mPoints.length < mBytes.length * 4) {
				mPoints = new float[mBytes.length * 4];
				mPoints2 = new float[mBytes.length * 4];
			}
			
			// Each bar sits in the middle of its slot. With a width of 720 the step is 10, bar 0
			// is at x = 5 and bar 71 is at x = 715.
			final float step = mWidth / mPillarNum;
			for (int i = 0; i < mPillarNum; i++) {
				if (mBytes[i] < 0){
					mBytes[i] = 127;
				}
				float x = step * i + step /2 ;
				mPoints[i * 4] = x;
				mPoints[i * 4 + 1] = mHeight / 2;
				mPoints[i * 4 + 2] = x;
				// Each bar grows from the center by its magnitude in pixels. The upper bar is
				// clamped to stay at least one pixel below the top, and the lower bar at least one
				// pixel above the bottom.
				float startY = mHeight / 2 - mBytes[i];
				if (startY < 1) {
					startY = 1;
				}
				mPoints[i * 4 + 3] = startY;

				mPoints2[i * 4] = x;
				mPoints2[i * 4 + 1] = mHeight / 2;
				mPoints2[i * 4 + 2] = x;
				startY = mHeight / 2 + mBytes[i];
				if (startY > mHeight - 1){
					startY = mHeight - 1;
				}
				mPoints2[i * 4 + 3] = startY;
			}
			
			canvas.drawLines(mPoints, mWavePaint);
			canvas.drawLines(mPoints2, mWavePaint);
			
		} else {
			canvas.drawLines(BellDiyWaveData.getStaticPoint(true, mDensity, mPillarNum),
			mWavePaint);
			canvas.drawLines(BellDiyWaveData.getStaticPoint(false, mDensity, mPillarNum),
			mWavePaint);
		}
	}
	private void drawStartArea(Canvas canvas) {
		// A mark of 250 on an 800-wide view gives x = 200. The rect uses x before clamping, and
		// the edge line is moved to at least 1 so it stays visible at the left border.
		float x = mStartArea / 1000.0f * mWidth;
		canvas.drawRect(0, 0 + mBlankHeight, x, mHeight - mBlankHeight, mAreaPaint);
		if (x <= 1) {
			x = 1;
		}
		canvas.drawLine(x, mHeight - mBlankHeight, x, 0 + mBlankHeight, mAreaEdge);
	}

	private void drawEndArea(Canvas canvas) {
		float x = mEndArea / 1000.0f * mWidth;
		// The end edge is kept one pixel inside the right border before both the rect and the line
		// use it.
		if (x >= mWidth - 1) {
			x = mWidth - 1;
		}
		canvas.drawRect(x, 0 + mBlankHeight, mWidth, mHeight - mBlankHeight, mAreaPaint);
		canvas.drawLine(x, mHeight - mBlankHeight, x, 0 + mBlankHeight, mAreaEdge);
	}
}
