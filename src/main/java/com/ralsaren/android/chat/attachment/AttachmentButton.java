/*
 * Draws a clickable icon that rotates between 0 and -90 degrees as it toggles open and closed,
 * with a badge showing the attachment count. A click flips the open state, starts the matching
 * ObjectAnimator on the angle property, then passes the click to the listener the owner set,
 * because the view keeps the platform click slot for itself. The icon bitmap loads asynchronously
 * at the view's width when its size changes, and onDraw combines it with the current angle and
 * count.
 */
package com.ralsaren.android.chat.attachment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ralsaren.android.R;
import com.ralsaren.android.glide.TrboGlideModule;

public class AttachmentButton extends View implements View.OnClickListener, Animator.AnimatorListener {

	private static final Interpolator INTERPOLATOR = new AnticipateOvershootInterpolator();

	private static final int ANIMATION_DURATION = 300;

	private ObjectAnimator mObjectAnimatorIn;

	private ObjectAnimator mObjectAnimatorOut;

	private Animator mObjectAnimatorActive;

	private boolean mOpened = false;

	private float mAngle;

	private int mAttachmentsCount = 0;

	private Bitmap mDrawable;
	private Matrix mMatrix;

	private View.OnClickListener mOnClickListenerDelegate;

	private Paint mPaint;

	private int mColorWhite;

	private int mColorBlue;

	/**
	 * Animators drive mAngle through this property; each set redraws this view, so the rotation
	 * shows frame by frame.
	 */
	private Property<AttachmentButton, Float> mAngleProperty = new Property<AttachmentButton, Float>(Float.class, "angle") {
		@Override
		public Float get(AttachmentButton object) {
			return object.mAngle;
		}

		@Override
		public void set(AttachmentButton object, Float value) {
			object.mAngle = value;
			invalidate();
		}
	};

	public AttachmentButton(Context context) {
		super(context);
		init();
	}

	public AttachmentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AttachmentButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AttachmentButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {

		// The super call is needed because setOnClickListener is overridden to only store a
		// delegate; this way the toggle always runs before the delegate.
		super.setOnClickListener(this);

		mObjectAnimatorIn = ObjectAnimator.ofFloat(this, mAngleProperty, 0, -90);
		mObjectAnimatorIn.setInterpolator(INTERPOLATOR);
		mObjectAnimatorIn.setDuration(ANIMATION_DURATION);
		mObjectAnimatorIn.setRepeatMode(ObjectAnimator.RESTART);
		mObjectAnimatorIn.setRepeatCount(0);
		// Only the in animator reports to this listener, so mObjectAnimatorActive tracks only
		// opening sweeps.
		mObjectAnimatorIn.addListener(this);

		mObjectAnimatorOut = ObjectAnimator.ofFloat(this, mAngleProperty, -90, 0);
		mObjectAnimatorOut.setInterpolator(INTERPOLATOR);
		mObjectAnimatorOut.setDuration(ANIMATION_DURATION);
		mObjectAnimatorOut.setRepeatMode(ObjectAnimator.RESTART);
		mObjectAnimatorOut.setRepeatCount(0);

		mMatrix = new Matrix();

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mColorBlue = getResources().getColor(R.color.material_color_accent);
		mColorWhite = getResources().getColor(android.R.color.white);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Padding shrinks the drawing evenly by the larger of the two ratios. For example, width
		// 100 with 20 px of horizontal padding gives 0.8, and height 100 with 10 px of vertical
		// padding gives 0.9, so the scale is 0.9; the translate then centres the shrunken content.
		float scaleX = ((float) getWidth() - (getPaddingLeft() + getPaddingRight())) / (float) getWidth();
		float scaleY = ((float) getHeight() - (getPaddingTop() + getPaddingBottom())) / (float) getHeight();
		float scale = Math.max(scaleX, scaleY);

		canvas.scale(scale, scale);
		canvas.translate(getWidth() * (1 - scale) / 2f, getHeight() * (1 - scale) / 2f);

		mMatrix.setRotate(mAngle, getWidth() / 2, getHeight() / 2);

		if (mDrawable != null) {
			canvas.drawBitmap(mDrawable, mMatrix, null);
		}

		if (mAttachmentsCount > 0) {
			// The badge circle is centred at three quarters of the width and height, with a radius
			// of a quarter of the width, using integer division: width 100 gives centre 75 and
			// radius 25.
			int cx = getWidth()/4*3;
			int cy = getHeight()/4*3;
			int r = getWidth()/4;
			mPaint.setColor(mColorBlue);
			canvas.drawCircle(cx, cy, r, mPaint);

			String text = String.valueOf(mAttachmentsCount);
			mPaint.setTextSize(r * 2);
			int xPos = (int) (cx - mPaint.measureText(text) / 2f);
			// The text size equals the circle's diameter. Because ascent is negative, subtracting
			// half of descent plus ascent centres the glyphs vertically on cy.
			int yPos = (int) (cy - ((mPaint.descent() + mPaint.ascent()) / 2) ) ;
			mPaint.setColor(mColorWhite);
			canvas.drawText(text, xPos, yPos, mPaint);
		}
	}

	public void setAttachmentsCount(int attachmentsCount) {
		mAttachmentsCount = attachmentsCount;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reloads only when both dimensions are nonzero and both changed, so a change in width
		// alone keeps the old bitmap.
		if (w != 0 && h != 0 && w != oldw && h != oldh) {
			TrboGlideModule.load("icons/ic_attachment_white_36px.svg", getContext(), new SimpleTarget<Bitmap>() {
				@Override
				public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
					mDrawable = resource;
					// postInvalidate queues the redraw, which works whether or not the callback
					// runs on the UI thread.
					postInvalidate();
				}
			}, w);
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		mOnClickListenerDelegate = l;
	}

	public void setOpened(boolean opened) {
		mOpened = opened;
		// Each start runs the full sweep from the animator's start value, so calling this with the
		// current state replays the same rotation.
		if (mOpened) {
			mObjectAnimatorIn.start();
		} else {
			mObjectAnimatorOut.start();
		}
	}

	@Override
	public void onClick(View view) {
		setOpened(!mOpened);
		if (mOnClickListenerDelegate != null) {
			mOnClickListenerDelegate.onClick(view);
		}
	}

	@Override
	public void onAnimationStart(Animator animation) {
		// Cancelling the previous animation stops two sweeps from competing over mAngle.
		if (mObjectAnimatorActive != null) {
			mObjectAnimatorActive.cancel();
		}
		mObjectAnimatorActive = animation;
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		mObjectAnimatorActive = null;
	}

	@Override
	public void onAnimationCancel(Animator animator) {
		mObjectAnimatorActive = null;
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

}
