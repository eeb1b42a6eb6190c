/*
 * Draws a countdown as a ring plus centred text on top of the TextView's own drawing.
 * startCountDown runs a linear ValueAnimator whose 0 to 100 value becomes sweepAngle, and each
 * update redraws. onDraw then shows the remaining ring with a whole-second number or, in skip
 * mode, the "跳过" label. If building or running the animator throws, tickRunnable takes over on the
 * main-thread handler and lowers remainingSeconds once a second. Either path calls the listener's
 * onCountDownFinished when done, and cancelCountDown stops the animator and drops the listener;
 * onLayout must run before onDraw because it creates ringRect.
 */
package com.open.ad.cloooud.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.open.ad.R;

public class CountDownView extends TextView {
    public int ringColor; // 圆环颜色
    public int progressTextSize; // 进度文本字体大小
    public int progressTextColor; // 进度文本颜色
    public int countdownTime; // 总的倒计时时间
    public boolean isJump; // 跳过按钮
    /**
     * Seconds left for the fallback tick. In this class only tickRunnable lowers it, so while the
     * animator runs it stays at 5 and skip mode shows the label without a number.
     */
    public int remainingSeconds = 5;
    public int viewWidth; // 控件宽度
    public int viewHeight; // 控件高度
    /**
     * 0 at the start and 360 at the end, set from the animator as a whole number of degrees.
     */
    public float sweepAngle; // 扫过的角度
    public float ringWidth; // 圆环宽度
    public RectF ringRect; // 根据圆环宽度，确定圆环外切矩形
    public Paint ringPaint; // 绘制圆环的画笔
    public Paint textPaint = new Paint(); // 绘制文本的画笔
    public CountDownListener listener;
    public Handler handler = new Handler(Looper.getMainLooper());
    public ValueAnimator animator;
    public Context context;

    public CountDownView(Context context) {
        this(context, null);
        this.context = context;
    }

    public CountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // 获取自定义属性
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CountDownView);
        ringColor = array.getColor(R.styleable.CountDownView_ringColor, context.getResources().getColor(android.R.color.holo_orange_dark));
        // Read as a plain float, not a dimension, so the default 3 is used as 3 pixels of stroke.
        ringWidth = array.getFloat(R.styleable.CountDownView_yringWidth, 3);
        progressTextSize = array.getDimensionPixelSize(R.styleable.CountDownView_progressTextSize, spToPx(18));
        progressTextColor = array.getColor(R.styleable.CountDownView_progressTextColor, context.getResources().getColor(android.R.color.holo_orange_dark));
        countdownTime = array.getInteger(R.styleable.CountDownView_countdownTime, 5);
        array.recycle();

        // 初始化画笔
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setAntiAlias(true);
        setWillNotDraw(false); // 确保会调用 onDraw 方法
    }

    public void setCountdownTime(int mCountdownTime) {
        this.countdownTime = mCountdownTime;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // 获取控件的宽度和高度
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // 计算圆环外切矩形
        ringRect = new RectF(ringWidth / 2, ringWidth / 2, viewWidth - ringWidth / 2, viewHeight - ringWidth / 2);
    }

    public void setIsJump(boolean isJump) {
        this.isJump = isJump;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 设置圆环画笔
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);

        // 绘制进度圆环
        canvas.drawArc(ringRect, -90, sweepAngle - 360, false, ringPaint);

        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Whole seconds left, truncated: with countdownTime 5 and sweepAngle 180 it is 5 - (int)
        // 2.5 = 3, and it reaches 0 only at 360.
        String mProgressText = (countdownTime - (int) ((sweepAngle / 360) * countdownTime)) + "";
        textPaint.setTextSize(progressTextSize);
        textPaint.setColor(progressTextColor);
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // Centres the text vertically in ringRect using the metrics of progressTextSize. The skip
        // label below keeps this baseline, only 2 dp higher, though it is drawn at 12 sp.
        int baseline = (int) ((ringRect.bottom + ringRect.top - fontMetricsInt.bottom - fontMetricsInt.top) / 2);
        if (isJump) {
            textPaint.setTextSize(spToPx(12));
            if (remainingSeconds < 5) {
                canvas.drawText("跳过" + (remainingSeconds), ringRect.centerX(), baseline - dpToPx(2), textPaint);
            } else {
                canvas.drawText("跳过", ringRect.centerX(), baseline - dpToPx(2), textPaint);
            }
        } else {
            canvas.drawText(mProgressText, ringRect.centerX(), baseline, textPaint);
        }

    }

    /**
     * Dropping the listeners means neither the cancel nor a later finish from the fallback tick is
     * reported. tickRunnable checks the listener for null.
     */
    public void cancelCountDown() {
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        listener = null;
    }

    public void startCountDown() {
        try {
            Log.e("CLOOOUD", "倒计时：startCountDown: 开始");
            // countdownTime is in seconds, so 5 gives 5000 ms; the multiplication is done in int
            // before widening to long.
            animator = createAnimator(countdownTime * 1000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator mAnimation) {
                    try {
                        // The animated value goes through its string form to a float in 0..100,
                        // and 50 maps to sweepAngle 180.
                        float mAngle = Float.valueOf(String.valueOf(mAnimation.getAnimatedValue()));
                        sweepAngle = (int) (mAngle / 100 * 360);
                        invalidate();
                    } catch (Throwable t) {
                        Log.e("CLOOOUD", "倒计时：startCountDown: " + t.getMessage());
                        // A failed update hands the rest of the count to the one-second tick.
                        handler.post(tickRunnable);
                    }

                }
            });
            animator.start();
            // Added right after start() on the same thread, so it is in place before the animation
            // can end.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (listener != null) {
                        listener.onCountDownFinished();
                    }
                }
            });
        } catch (Throwable t) {
            Log.e("CLOOOUD", "倒计时：startCountDown: " + t.getMessage());
            // Any failure while creating or starting the animator falls back to the tick, which
            // counts down from whatever remainingSeconds holds.
            handler.post(tickRunnable);
        }
    }

    // 每秒刷新界面
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // From 5 the first run makes it 4, then 3, 2 and 1 a second apart. The run that
            // reaches 0 reports the finish about four seconds after the first run.
            remainingSeconds--;
            if (remainingSeconds <= 0) {
                handler.removeCallbacks(this); // 取消下一次执行
                if (listener != null) {
                    listener.onCountDownFinished(); // 倒计时完成
                }
            } else {
                invalidate();
                // Dropping any pending copy before re-posting keeps at most one tick queued.
                handler.removeCallbacks(this); // 确保只有一个回调运行
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void setAddCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }

    public interface CountDownListener {
        void onCountDownFinished();
    }

    public final ValueAnimator createAnimator(long duration) {
        // Goes linearly from 0 to 100 over the given duration and plays once; the update listener
        // turns the value into degrees.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(0);
        return animator;
    }

    public final int spToPx(int spValue) {
        // Uses the system display metrics rather than the view's resources, and truncates toward
        // zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                spValue, Resources.getSystem().getDisplayMetrics());
    }

    public final int dpToPx(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, Resources.getSystem().getDisplayMetrics());
    }
}
