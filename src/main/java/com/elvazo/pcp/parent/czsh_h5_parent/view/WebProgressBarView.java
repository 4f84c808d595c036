/*
 * Draws the page-load bar as a filled rectangle whose width is mProgress out of 100 of the view's
 * width. setNormalProgress jumps to the value the WebView reports. setCurProgress animates from
 * the current value to 100 and then calls its listener. Both methods write the same mProgress, so
 * a setNormalProgress call made while an animation runs is overwritten on the animation's next
 * frame.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elvazo.pcp.parent.czsh_h5_parent.R;

/**
 * The thin bar above the page that shows how far the page has loaded.
 */
public class WebProgressBarView extends View {
    private static final int MAX_PROGRESS = 100;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mProgress;
    private ValueAnimator mAnimator;

    public WebProgressBarView(Context context) {
        this(context, null);
    }

    public WebProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(context.getResources().getColor(R.color.web_progress));
    }

    /** Shows the progress the WebView reports (0-100). */
    public void setNormalProgress(int progress) {
        // Out-of-range input is clamped, so 130 draws as 100 and -5 draws as 0.
        mProgress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    /** Runs the bar from where it is to the end in duration ms, then calls endListener. */
    public void setCurProgress(long duration, final OnEndListener endListener) {
        if (mAnimator != null) {
            // Android's cancel also calls onAnimationEnd, so the endListener of the replaced
            // animation still receives onEnd.
            mAnimator.cancel();
        }
        // The animation starts from wherever the bar is. A bar at 60 with a duration of 300 runs
        // from 60 to 100 over 300 ms.
        mAnimator = ValueAnimator.ofFloat(mProgress, MAX_PROGRESS);
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (endListener != null) {
                    endListener.onEnd();
                }
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width scales with progress. A 1080-pixel-wide view at progress 25 fills 270 pixels.
        canvas.drawRect(0, 0, getWidth() * mProgress / MAX_PROGRESS, getHeight(), mPaint);
    }

    public interface OnEndListener {
        void onEnd();
    }
}
