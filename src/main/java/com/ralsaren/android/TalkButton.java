/*
 * Draws a push-to-talk button from five preloaded bitmaps chosen by the state PttButton reports,
 * with the label drawn over every state except pressed. When pressed it draws a centred row of
 * five dots, one bright and the rest half-transparent. A runnable started in init moves the bright
 * dot back and forth every 100 ms. While pressed, onDraw also schedules its own next redraw. The
 * bitmaps are decoded once in init and recycled when the view leaves the window.
 */
package com.ralsaren.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.ralsaren.PttButton;

public class TalkButton extends PttButton {
    private final Paint mPaint = new Paint();
    /**
     * One rectangle serves as the bitmap destination and then receives the text bounds in the same
     * draw pass.
     */
    private Rect mTmpRect = new Rect();

    private static final int COLOR_PURPLE_TEXT = Color.rgb(0x4B, 0x50, 0xA1);
    /** Белый цвет текста */
    private static final int COLOR_WHITE_TEXT = Color.rgb(0xFF, 0xFF, 0xFF);

    private Bitmap mPressed;
    private Bitmap mDisabled;
    private Bitmap mNormal;
    private String mText;
    private Bitmap mRed;
    private Bitmap mGreen;

    // анимация
    private static final int POINTS_COUNT = 5;
    private static final int COLOR_ACTIVE_POINT = Color.argb(255, 255, 255, 255);
    private static final int COLOR_OTHER_POINT = Color.argb(128, 255, 255, 255);
    private static final int POINT_SWITCH_TIME = 100;
    // частота перерисовки анимации
    private static final int DRAW_FPS = 60;
    private int mAnimatedPointIndex = 0;
    private boolean mIncrease = true;

    public TalkButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public TalkButton(Context context) {
        super(context);
        init();
    }

    public TalkButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Touch events are handled by the PttButton logic this view inherits.
        setOnTouchListener(this);

        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);

        mPressed = BitmapFactory.decodeResource(getResources(), R.drawable.ptt_pressed);
        mDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.ptt_dis);
        mNormal = BitmapFactory.decodeResource(getResources(), R.drawable.ptt_norm);
        mRed = BitmapFactory.decodeResource(getResources(), R.drawable.ptt_red);
        mGreen = BitmapFactory.decodeResource(getResources(), R.drawable.ptt_speak);
        mText = getContext().getString(R.string.push_to_talk);

        // The timer starts at construction and keeps reposting itself in every state; the dot
        // position only shows while pressed.
        postDelayed(changePointRunnable, POINT_SWITCH_TIME);
    }

    /**
     * Рисование
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Top and left are reset because getTextBounds in the previous draw left the text's
        // offsets in them.
        mTmpRect.top = 0;
        mTmpRect.left = 0;
        mPaint.setAlpha(255);

        // состояния: 0 - обычное, 1 - нажата, 2 - говорит, 3 - нажата, но недоступна
        if (getState() == 1) {
            mTmpRect.bottom = getHeight();
            mTmpRect.right = getWidth();

            canvas.drawBitmap(mPressed, null, mTmpRect, mPaint);

            // подготовка рисования "точек"
            float radius = getHeight() / (POINTS_COUNT + 1.0f);
            float interval = radius * 0.75f;
            float totalWidth = (radius + interval) * (POINTS_COUNT - 1);

            for(int i = 0; i < POINTS_COUNT; i++) {
                if(i == mAnimatedPointIndex) {
                    mPaint.setColor(COLOR_ACTIVE_POINT);
                } else {
                    mPaint.setColor(COLOR_OTHER_POINT);
                }

                canvas.drawCircle(
                        (getWidth() - totalWidth) / 2 + (radius + interval) * i,
                        getCenterHeight(),
                        radius / 2,
                        mPaint
                );
            }

            // Asks for another frame after 1000 / 60 = 16 ms while the state stays pressed; other
            // states do not reschedule.
            postInvalidateDelayed(1000 / DRAW_FPS);
        } else if (getState() == 3) {
            mTmpRect.bottom = getHeight();
            mTmpRect.right = getWidth();
            canvas.drawBitmap(mRed, null, mTmpRect, mPaint);
        } else if (getState() == 2) {
            mTmpRect.bottom = getHeight();
            mTmpRect.right = getWidth();
            canvas.drawBitmap(mGreen, null, mTmpRect, mPaint);
        } else if (getState() == 0) {
            if (isEnabled()) {
                mTmpRect.bottom = getHeight();
                mTmpRect.right = getWidth();
                canvas.drawBitmap(mNormal, null, mTmpRect, mPaint);
            } else {
                mTmpRect.bottom = getHeight();
                mTmpRect.right = getWidth();
                canvas.drawBitmap(mDisabled, null, mTmpRect, mPaint);
            }
        } else {
            // never occurs
            throw new IllegalStateException();
        }

        // не надо отрисовывать текст над точечной анимацией
        if (getState() != 1) {
            if (isEnabled()) {
                mPaint.setColor(COLOR_WHITE_TEXT);
            } else {
                // The disabled button shows purple text instead of white.
                mPaint.setColor(COLOR_PURPLE_TEXT);
            }

            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Text size is a third of the height; the bounds measured next centre it, with x =
            // (width - textWidth) / 2 and baseline = centre + textHeight / 2.
            mPaint.setTextSize(getHeight() / 3f);
            mPaint.getTextBounds(mText, 0, mText.length(), mTmpRect);
            canvas.drawText(mText,
                    (getWidth() - mTmpRect.width()) / 2f,
                    getCenterHeight() + mTmpRect.height() / 2f,
                    mPaint);
        }
    }

    /**
     * Высота текста (позиция)
     */
    private float getCenterHeight() {
        // Speaking, pressed and unavailable states use the exact middle; the normal state lifts
        // the baseline to 95 % of half the height, e.g. 47.5 instead of 50 for a height of 100.
        if (getState() == 2
                || getState() == 1
                || getState() == 3) {
            return getHeight() / 2f;
        }
        return getHeight() / 2f * 0.95f;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Each bitmap is recycled only if present and not yet recycled, and its field is then
        // cleared, so a second detach does nothing.
        if(mDisabled != null && !mDisabled.isRecycled()) {
            mDisabled.recycle();
            mDisabled = null;
        }

        if(mPressed != null && !mPressed.isRecycled()) {
            mPressed.recycle();
            mPressed = null;
        }

        if(mNormal != null && !mNormal.isRecycled()) {
            mNormal.recycle();
            mNormal = null;
        }

        if(mRed != null && !mRed.isRecycled()) {
            mRed.recycle();
            mRed = null;
        }

        if(mGreen != null && !mGreen.isRecycled()) {
            mGreen.recycle();
            mGreen = null;
        }

        System.gc();
    }

    // таймер обновления анимации
    private Runnable changePointRunnable = new Runnable() {
        @Override
        public void run() {
            // The index bounces between the ends, showing each end once: 0, 1, 2, 3, 4, 3, 2, 1,
            // 0, 1, and so on.
            if (mIncrease) {
                mAnimatedPointIndex++;
            } else {
                mAnimatedPointIndex--;
            }

            if (mAnimatedPointIndex >= POINTS_COUNT) {
                // Stepping past 4 gives 5, which becomes 3 and turns the direction downward; at -1
                // it becomes 1 and turns upward.
                mAnimatedPointIndex -= 2;
                mIncrease = false;
            } else if (mAnimatedPointIndex < 0) {
                mAnimatedPointIndex += 2;
                mIncrease = true;
            }

            // The runnable reposts itself before asking for a redraw; postInvalidate may be called
            // from any thread.
            TalkButton.this.postDelayed(this, POINT_SWITCH_TIME);
            postInvalidate();
        }
    };
}
