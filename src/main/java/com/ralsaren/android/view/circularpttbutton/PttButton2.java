/*
 * Draws a push-to-talk button as a rounded square with a dark mounting box, an inset gutter and a
 * white cap, whose offset and glows show whether it is active. Every draw rebuilds the whole
 * picture from the current state. An inactive button (disabled or in state NONE) gets a light glow
 * and a raised cap; an active one gets a glow tinted from the state colour and a pressed-in cap.
 * The label is the sender name in LISTEN, otherwise the state's name or the disabled name,
 * ellipsized to fit. While QUEUING, press and release are reported as handled without reaching the
 * base class, and a response makes the button touchable again when isTouched is not set.
 */
package com.ralsaren.android.view.circularpttbutton;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ns.sip.PttState;
import com.ns.sip.view.BasePttButton;
import com.ralsaren.android.R;

import org.slf4j.LoggerFactory;

public class PttButton2 extends BasePttButton {
    /**
     * Family requested on Lollipop and later; older releases fall back to the bold default.
     */
    private static final String FONT_NAME = "sans-serif-black";

    /**
     * Shared by every instance; draw resets its bounds and corner radius before each use. It
     * darkens the top of the gutter and fades out downward.
     */
    private static final GradientDrawable GRADIENT_GUTTER = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x36000000, 0x00ffffff});

    /**
     * Laid over the cap from the bottom, shading its lower part and fading out toward the top.
     */
    private static final GradientDrawable GRADIENT_BUTTON = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0xffbcbcbc, 0x00ffffff});

    /**
     * Reused for every layer of the drawing; draw sets colour, shadow layer and mask filter per
     * layer and clears them before the next layer.
     */
    private Paint mPaintContent;
    private TextPaint mTextPaint;
    private final Rect mTextBounds = new Rect();
    private float mButtonPadding;
    private int mDisabledColor;
    private String[] mStateNames;
    private String mDisabledName;
    private int[] mStateColors;
    private Boolean mPendingPtt;
    /**
     * Vertical cap shift, half the activity_vertical_margin_00625x dimension: upward when
     * inactive, downward when active.
     */
    private int mPressedOffset;

    /**
     * Each constructor calls init after the base constructor, so paints, names and colours are
     * ready before measuring or drawing.
     */
    public PttButton2(Context context) {
        super(context);
        init();
    }

    public PttButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PttButton2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PttButton2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setFilterBitmap(true);
        mTextPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTextPaint.setTypeface(Typeface.create(FONT_NAME, Typeface.NORMAL));
        } else {
            mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }

        mPaintContent = new Paint();
        mPaintContent.setAntiAlias(true);
        mPaintContent.setDither(true);
        mPaintContent.setFilterBitmap(true);

        // Both arrays are indexed by the value getPttState returns, with an error entry at index
        // 4.
        mStateNames = new String[6];
        mStateNames[0] = getResources().getString(R.string.ptt_button_state_none);
        mStateNames[1] = getResources().getString(R.string.ptt_button_state_queuing);
        mStateNames[2] = getResources().getString(R.string.ptt_button_state_talk);
        mStateNames[3] = getResources().getString(R.string.ptt_button_state_listen);
        mStateNames[4] = getResources().getString(R.string.ptt_button_state_error);
        mDisabledName = getResources().getString(R.string.ptt_button_state_disabled);

        mStateColors = new int[5];
        mStateColors[0] = ResourcesCompat.getColor(getResources(), R.color.ptt_button_state_none, null);
        mStateColors[1] = ResourcesCompat.getColor(getResources(), R.color.ptt_button_state_queuing, null);
        mStateColors[2] = ResourcesCompat.getColor(getResources(), R.color.ptt_button_state_talk, null);
        mStateColors[3] = ResourcesCompat.getColor(getResources(), R.color.ptt_button_state_listen, null);
        mStateColors[4] = ResourcesCompat.getColor(getResources(), R.color.ptt_button_state_error, null);

        mDisabledColor = Color.parseColor("#9E9E9E");
        // Seeds the paint with the current state's colour; draw sets its own colours on each pass.
        mPaintContent.setColor(mStateColors[getPttState()]);
        mPressedOffset = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_00625x) / 2;
    }

    /**
     * Sizes the view as a square of the smaller offered side, capped at ptt_button_height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int minSize = width < height ? width : height;
        if (minSize > getResources().getDimensionPixelSize(R.dimen.ptt_button_height)) {
            minSize = getResources().getDimensionPixelSize(R.dimen.ptt_button_height);
        }

        int minSizeSpec = MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY);
        super.onMeasure(minSizeSpec, minSizeSpec);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        initDimensions();

        // Inactive covers both a disabled view and state NONE; it selects the glow, the gutter
        // shape and the cap direction below.
        boolean inactive = !isEnabled() || getPttState() == PttState.NONE;

        float buttonRadius = getButtonRadius();
        float centerX = getCenterX();
        float centerY = getCenterY();
        float shadowRadius = 0;
        float offsetX = 0;
        float offsetY = 0;
        int color = Color.TRANSPARENT;

        // rectF is the full button square around the centre, 160 px on a side for a 200 px view.
        rectF.top = centerY - buttonRadius;
        rectF.left = centerX - buttonRadius;
        rectF.bottom = centerY + buttonRadius;
        rectF.right = centerX + buttonRadius;

        mPaintContent.setColor(Color.parseColor("#90000000"));

        if (inactive) {
            // A faint light glow offset downward; radius 80 gives shadowRadius 4, a blur of 2 and
            // a 2 px drop.
            shadowRadius = buttonRadius / 20;
            offsetX = 0;
            offsetY = shadowRadius / 2;
            color = Color.parseColor("#78ffffff");
            mPaintContent.setShadowLayer(shadowRadius / 2, offsetX, offsetY, color);
        } else {
            // Active glow is an unshifted halo in the state's hue; radius 80 gives a 10 px blur.
            shadowRadius = buttonRadius / 8;

            float[] hsv = new float[3];
            int red = Color.red(mStateColors[getPttState()]);
            int green = Color.green(mStateColors[getPttState()]);
            int blue = Color.blue(mStateColors[getPttState()]);

            Color.RGBToHSV(red, green, blue, hsv);
            // Keeps the hue and saturation of the state colour but fixes brightness at 0.7, so
            // every state's glow has the same brightness.
            hsv[2] = 0.7f;
            color = Color.HSVToColor(hsv);
            mPaintContent.setShadowLayer(shadowRadius, 0, 0, color);
        }
        // draw mounting box
        canvas.drawRoundRect(rectF, buttonRadius / 5, buttonRadius / 5, mPaintContent);

        // Cleared so the following layers do not repeat the glow.
        mPaintContent.clearShadowLayer();


        // Blur for the inner gutter edge and the cap shadow, radius / 20: 4 px at radius 80.
        shadowRadius = buttonRadius / 20;

        mPaintContent.setColor(mStateColors[getPttState()]);
        // INNER blur softens only the inside of the edge, giving the gutter an inset look.
        mPaintContent.setMaskFilter(new BlurMaskFilter(shadowRadius / 2, BlurMaskFilter.Blur.INNER));
        // Moves the gutter's top edge down by radius / 80. When inactive the bottom moves down by
        // the same amount, so the gutter shifts rather than shrinks.
        rectF.top = rectF.top + buttonRadius / 80;
        if (inactive) {
            rectF.bottom = rectF.bottom + buttonRadius / 80;
        }
        canvas.drawRoundRect(rectF, buttonRadius / 5, buttonRadius / 5, mPaintContent);
        mPaintContent.setMaskFilter(null);


        GRADIENT_GUTTER.setBounds((int) (centerX - buttonRadius), (int) (centerY - buttonRadius), (int) (centerX + buttonRadius), (int) (centerY + buttonRadius));
        GRADIENT_GUTTER.setCornerRadius(buttonRadius / 5);

        GRADIENT_GUTTER.draw(canvas);
        // The cap is 90% of the button radius, so 80 becomes 72.
        buttonRadius = buttonRadius / 10 * 9;

        // raised when inactive, pressed in when active
        centerY = centerY  + (inactive ? -mPressedOffset : mPressedOffset);
        // Cap shadow colour: translucent black when inactive, otherwise the state hue at
        // brightness 0.4, darker than the 0.7 glow.
        if(inactive) {
            color = Color.parseColor("#66000000");
        } else {
            float[] hsv = new float[3];
            int red = Color.red(mStateColors[getPttState()]);
            int green = Color.green(mStateColors[getPttState()]);
            int blue = Color.blue(mStateColors[getPttState()]);

            Color.RGBToHSV(red, green, blue, hsv);
            hsv[2] = 0.4f;
            color = Color.HSVToColor(hsv);
        }

        mPaintContent.setColor(Color.WHITE);
        // The cap shadow falls straight down by shadowRadius, 4 px in the 80 px example.
        mPaintContent.setShadowLayer(shadowRadius, 0, shadowRadius, color);

        rectF.top = centerY - buttonRadius;
        rectF.left = centerX - buttonRadius;
        rectF.bottom = centerY + buttonRadius;
        rectF.right = centerX + buttonRadius;

        canvas.drawRoundRect(rectF, buttonRadius / 5, buttonRadius / 5, mPaintContent);

        mPaintContent.clearShadowLayer();
        // The second cap pass is a light grey face with an inner blur, shifted down by
        // shadowRadius / 4, leaving a strip of the white first pass of that height uncovered along
        // the top.
        mPaintContent.setColor(Color.parseColor("#ececec"));
        mPaintContent.setMaskFilter(new BlurMaskFilter(shadowRadius / 2, BlurMaskFilter.Blur.INNER));

        rectF.top = rectF.top + shadowRadius / 4;
        rectF.bottom = rectF.bottom + shadowRadius / 4;
        canvas.drawRoundRect(rectF, buttonRadius / 5, buttonRadius / 5, mPaintContent);


        mPaintContent.setMaskFilter(null);

        // Bounds use the cap centre and radius rather than the shifted rectF, so the gradient
        // lines up with the first cap pass.
        GRADIENT_BUTTON.setBounds((int) (centerX - buttonRadius), (int) (centerY - buttonRadius), (int) (centerX + buttonRadius), (int) (centerY + buttonRadius));
        GRADIENT_BUTTON.setCornerRadius(buttonRadius / 5);
        GRADIENT_BUTTON.draw(canvas);

        String text;
        // In LISTEN the label is the sender name from the base class instead of the state name.
        if (isEnabled()) {
            if(getPttState() == PttState.LISTEN) {
                text = getSenderName();
            } else {
                text = mStateNames[getPttState()];
            }
        } else {
            text = mDisabledName;
        }
        // A null label is logged at debug level with a stack trace naming the state and sender,
        // then drawn as empty text.
        if(text == null) {
            Exception e = new Exception("pttState=" + getPttState() + ", senderName=" + getSenderName());
            LoggerFactory.getLogger(getClass()).debug("", e);
            text = "";
        }
        // Text size is a quarter of the cap radius, 18 at radius 72. Text wider than 90% of the
        // cap's face is cut with an ellipsis at the end.
        mTextPaint.setTextSize(buttonRadius / 4);
        text = TextUtils.ellipsize(text, mTextPaint, rectF.width() / 10 * 9, TextUtils.TruncateAt.END).toString();
        mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        // Centres the measured bounds on the shifted cap centre, so the label moves with the cap.
        canvas.drawText(text,
                centerX - mTextBounds.width() / 2f, centerY + mTextBounds.height() / 2f,
                mTextPaint);
        mTextPaint.setMaskFilter(null);
    }

    /**
     * Reused across draws to avoid allocating each frame; draw sets all four edges before each
     * use.
     */
    private final RectF rectF = new RectF();

    /**
     * Init the size of view parts according to the actual size of the view.
     */
    private void initDimensions() {
        // Padding is 10% of the width, recomputed on each draw because the size may change.
        mButtonPadding = getWidth() * 0.1f;
    }

    /**
     * Picks the state colour or the disabled colour before delegating; draw itself reads isEnabled
     * to choose the glow and the label.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            mPaintContent.setColor(mStateColors[getPttState()]);
        } else {
            mPaintContent.setColor(mDisabledColor);
        }
        super.setEnabled(enabled);
    }

    private float getCenterX() {
        return getWidth() / 2f;
    }

    private float getCenterY() {
        return getHeight() / 2f;
    }

    /**
     * Before the first draw mButtonPadding is 0, so the radius is then half the smaller side.
     */
    private float getButtonRadius() {
        return Math.min(getCenterX(), getCenterY()) - mButtonPadding;
    }


    /**
     * Logs the current and received states, makes the button touchable again unless isTouched is
     * set, then lets the base class handle the response.
     */
    @Override
    public void onResponce(int state) {
        LoggerFactory.getLogger(BasePttButton.class).debug("curState=" + PttState.toString(mPttState) + " receivedState=" + PttState.toString(state) + " isTouched=" + isTouched() + " isTouchable=" + isTouchable());
        if(!isTouched) {
            setTouchable(true);
        }
        super.onResponce(state);
    }

    /**
     * While QUEUING, a release is reported as handled without reaching the base class.
     */
    @Override
    protected boolean onTouchUp() {
        return mPttState != PttState.QUEUING ? super.onTouchUp() : true;
    }

    /**
     * Likewise, a press during QUEUING is consumed without calling the base class.
     */
    @Override
    protected synchronized boolean onTouchDown() {
        return mPttState != PttState.QUEUING ? super.onTouchDown() : true;
    }
}
