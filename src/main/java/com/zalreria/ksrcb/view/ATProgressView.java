/*
 * Draws a countdown ring. startCountdown runs a CountDownTimer that ticks every 100 ms, stores the
 * remaining milliseconds in leftMillis and redraws. onDraw sets the red arc's sweep from
 * leftMillis against countdownTime, and writes the whole seconds in the middle. setCountdownTime
 * must come before startCountdown, because the timer's length is read from countdownTime.
 * endCountdown cancels the timer without calling the listener.
 */
package com.zalreria.ksrcb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

/**
 * 倒计时进度圈: a ring that empties over the countdown time (seconds), showing the seconds left;
 * the listener is told when it runs out, not when it is ended early.
 */
public class ATProgressView extends View {
    public interface OnCountDownFinishListener {
        void countDownFinished();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int countdownTime;
    private long leftMillis;
    private CountDownTimer timer;

    public ATProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountdownTime(int seconds) {
        countdownTime = seconds;
        // Fills the ring before any tick, so a view drawn before startCountdown shows the whole
        // time.
        leftMillis = seconds * 1000L;
    }

    public void startCountdown(final OnCountDownFinishListener listener) {
        // Cancels a running timer first, so a restart does not leave two timers writing
        // leftMillis.
        endCountdown();
        timer = new CountDownTimer(countdownTime * 1000L, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                leftMillis = millisUntilFinished;
                invalidate();
            }

            @Override
            public void onFinish() {
                leftMillis = 0;
                invalidate();
                // Cleared so that a later endCountdown has nothing left to cancel.
                timer = null;
                if (listener != null) {
                    listener.countDownFinished();
                }
            }
        }.start();
    }

    public void endCountdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 12f, size = Math.min(getWidth(), getHeight());
        RectF ring = new RectF(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(Color.RED);
        // For example, 5 s with 2,500 ms left sweeps 360 * 2500 / 5000 = 180 degrees clockwise
        // from the top. A countdown of zero seconds draws no arc instead of dividing by zero.
        float sweep = countdownTime == 0 ? 0 : 360f * leftMillis / (countdownTime * 1000f);
        canvas.drawArc(ring, -90, sweep, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 3);
        // Rounds up to whole seconds: 2,001 ms shows "3s" and 0 ms shows "0s".
        canvas.drawText((leftMillis + 999) / 1000 + "s", size / 2, size / 2 + size / 9, paint);
    }
}
