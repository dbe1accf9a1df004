/*
 * Builds, entirely in code, a horizontal header that describes one subscriber: a round icon next
 * to a vertical stack holding a title, a thin divider and a one-line subtitle. setSubscriber looks
 * up the matching radio, group or dispatcher record and calls update. update fills the texts,
 * picks visibility and alignment for that kind, paints the background in the subscriber's color
 * and redraws the icon bitmap through recreateBitmap. The view owns that bitmap: it is recycled on
 * detach and rebuilt by update on attach. onDraw adds a shadowed white strip along the bottom
 * edge, and hide mode keeps only that shadow by hiding every child and clearing the background.
 */
package com.ralsaren.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.ButterKnife;

import com.caverock.androidsvg.SVG;
import com.ralsaren.android.R;
import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class PttBoxHeader extends LinearLayout {

    /**
     * Partly transparent black used as the shadow color of mPaint.
     */
    private static final int COLOR_SHADOW = Color.parseColor("#DD000000");

    /**
     * Filled by ButterKnife.bind in init, so it must be bound before any of the text, divider or
     * circle colors read it.
     */
    @BindColor(R.color.material_color_background)
    int mColorWhite;
    /**
     * Serves both as the software layer's paint and as the paint of the bottom strip in onDraw,
     * which carries the shadow layer set in init.
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Current icon bitmap, replaced through recreateBitmap and released by tryRecycleBitmap; it is
     * null before the first update and after detaching.
     */
    private Bitmap mBitmap;
    private ImageView mImageViewIcon;
    private AutoResizeTextView mTextViewTitle;
    private TextView mTextViewText;
    private FrameLayout mFrameLayoutDivider;
    /**
     * Icon edge in pixels, read from a dimension in init; it sizes the image view and every bitmap
     * and SVG drawn for it.
     */
    private int mImageSize;
    /**
     * After setSubscriber at most one of the three records is non-null, and update checks them in
     * the order radio, group, dispatcher.
     */
    @Nullable
    private Radio mRadio = null;
    @Nullable
    private Group mGroup = null;
    @Nullable
    private Dispatcher mDispatcher = null;

    /**
     * Hide almost everything but the view shadows.
     */
    private boolean mHideAndShowShadowOnly = false;

    /**
     * Source of mColor; when no matching record was found, update falls back to showing only its
     * name.
     */
    @Nullable
    private Subscriber mSubscriber;
    /**
     * Background and icon-foreground color; it stays 0, a fully transparent color, until a
     * subscriber supplies one.
     */
    private int mColor;

    /**
     * Every constructor funnels into init; the attribute set is only handed to the superclass and
     * is not read here.
     */
    public PttBoxHeader(Context context) {
        super(context);
        init();
    }

    public PttBoxHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PttBoxHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public PttBoxHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Must run before the colors below are applied, since it fills mColorWhite.
        ButterKnife.bind(this);
        // Starts from an empty layout so the children built here are the only ones.
        removeAllViews();

        final int halfMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_05x);
        final int margin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        final int divider_width = getResources().getDimensionPixelSize(R.dimen.ralsaren_ptt_box_header_text_divider_width);
        final int divider_height = getResources().getDimensionPixelSize(R.dimen.ralsaren_ptt_box_header_text_divider_height);

        final int header_size = getResources().getDimensionPixelSize(R.dimen.ralsaren_ptt_box_header_size);
        final int text_size = getResources().getDimensionPixelSize(R.dimen.ralsaren_ptt_box_text_size);

        setPadding(margin, margin, margin, margin);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // The icon is added before the text stack, so in the horizontal layout it sits left of the
        // texts with a full margin between them.
        mImageViewIcon = new ImageView(getContext());
        mImageSize = getResources().getDimensionPixelSize(R.dimen.ralsaren_ptt_box_icon);
        LayoutParams lp = new LayoutParams(mImageSize, mImageSize);
        lp.setMargins(0, 0, margin, 0);
        addView(mImageViewIcon, lp);

        LinearLayout linearLayoutStack = new LinearLayout(getContext());
        linearLayoutStack.setOrientation(VERTICAL);
        linearLayoutStack.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        mTextViewTitle = new AutoResizeTextView(getContext());
        mTextViewText = new TextView(getContext());
        mFrameLayoutDivider = new FrameLayout(getContext());
        linearLayoutStack.addView(mTextViewTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The divider is a fixed-size block painted in mColorWhite, with half margins above and
        // below it.
        LayoutParams lpDivider = new LayoutParams(divider_width, divider_height);
        lpDivider.setMargins(0, halfMargin, 0, halfMargin);
        linearLayoutStack.addView(mFrameLayoutDivider, lpDivider);
        linearLayoutStack.addView(mTextViewText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(linearLayoutStack, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, header_size);
        mTextViewTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
        mTextViewTitle.setTextColor(mColorWhite);
        mTextViewTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        mTextViewTitle.setAddEllipsis(true);
        mTextViewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
        mTextViewText.setTextColor(mColorWhite);
        mTextViewText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        mTextViewText.setEllipsize(TextUtils.TruncateAt.END);
        mFrameLayoutDivider.setBackgroundColor(mColorWhite);

        // A software layer lets the shadow layer on mPaint show for the rectangle drawn in onDraw,
        // not just for text.
        setLayerType(LAYER_TYPE_SOFTWARE, mPaint);
        int shadow_radius = getResources().getDimensionPixelSize(R.dimen.ralsaren_default_shadow_size);
        // Zero offsets spread the shadow equally on every side of the strip.
        mPaint.setShadowLayer(shadow_radius, 0f, 0f, COLOR_SHADOW);
        mPaint.setColor(Color.WHITE);

        mTextViewTitle.setMaxLines(3);
        mTextViewText.setMaxLines(1);

        // Bounds the auto-resizing title between the header and body text sizes.
        mTextViewTitle.setMaxTextSize(header_size);
        mTextViewTitle.setMinTextSize(text_size);

    }

    /**
     * Draws a filled white circle over the whole square bitmap, then a foreground mark in mColor:
     * the radio's SVG icon, the group's initial, the admin SVG, or a question mark when no record
     * is set. SVG and asset failures are only logged, which leaves the plain circle.
     */
    private void recreateBitmap() {
        tryRecycleBitmap();
        mBitmap = Bitmap.createBitmap(mImageSize, mImageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(mColorWhite);

        // The radius is half the height, so the circle touches all four edges of the square.
        canvas.drawCircle(mBitmap.getWidth() / 2, mBitmap.getHeight() / 2, mBitmap.getHeight() / 2, paint);

        if (mRadio != null) {
            String iconId = mRadio.getIconUUID();
            if (iconId != null) {
                try {
                    String txt = loadAssetTextAsString(iconId + ".svg");
                    // Swaps the icon's white fill for the subscriber color in both letter cases;
                    // masking drops the alpha, so 0xFF3366CC becomes "#3366CC".
                    txt = txt.replace("#ffffff", String.format("#%06X", (0xFFFFFF & mColor)));

                    SVG svg = SVG.getFromString(txt.replace("#FFFFFF", String.format("#%06X", (0xFFFFFF & mColor))));
                    // Scaling the document to the bitmap size makes the icon fill the circle's
                    // square.
                    svg.setDocumentWidth(mImageSize);
                    svg.setDocumentHeight(mImageSize);

                    svg.renderToCanvas(canvas);
                } catch (Exception ex) {
                    LoggerFactory.getLogger(getClass()).debug("", ex);
                }
            }
        } else if (mGroup != null) {
            // Takes the first character of the group name, upper-cased in the default locale; the
            // name must not be empty, because substring(0, 1) throws on an empty string.
            String text = mGroup.getName().substring(0, 1).toUpperCase(Locale.getDefault());

            paint.setTextSize(mImageSize * 0.7f);
            // Centers the glyph: x subtracts half the measured width, and y shifts the baseline by
            // minus half of descent plus ascent, where ascent is negative; with size 100, ascent
            // -50 and descent 14, yPos is 50 + 18 = 68.
            int xPos = (int) (mImageSize / 2 - paint.measureText(text) / 2f);
            int yPos = (int) (mImageSize / 2 - ((paint.descent() + paint.ascent()) / 2f));
            paint.setColor(mColor);
            canvas.drawText(text, xPos, yPos, paint);
        } else if (mDispatcher != null) {


            try {
                // Only the lowercase form of white is replaced here.
                String txt = loadAssetTextAsString("admin.svg");

                SVG svg = SVG.getFromString(txt.replace("#ffffff", String.format("#%06X", (0xFFFFFF & mColor))));
                svg.setDocumentWidth(mImageSize);
                svg.setDocumentHeight(mImageSize);

                svg.renderToCanvas(canvas);
            } catch (Exception ex) {
                LoggerFactory.getLogger(getClass()).debug("", ex);
            }

        } else {
            // Reached when the subscriber is none of the three kinds, no subscriber is set, or the
            // lookup left the record null.
            String text = "?";
            paint.setTextSize(mImageSize * 0.7f);
            int xPos = (int) (mImageSize / 2 - paint.measureText(text) / 2f);
            int yPos = (int) (mImageSize / 2 - ((paint.descent() + paint.ascent()) / 2f));
            paint.setColor(mColor);
            canvas.drawText(text, xPos, yPos, paint);
        }

        mImageViewIcon.setImageBitmap(mBitmap);

    }

    /**
     * Runs after every state change and on attach, so it must cope with having no subscriber yet;
     * in that case only the background and the question-mark icon are set.
     */
    private void update() {
        if (mSubscriber != null) {
            // Read first so the background and the icon drawn below both use the current color.
            mColor = mSubscriber.getColor(getContext());
        }
        if (mRadio != null) {
            mTextViewTitle.setText(mRadio.getDisplayName());
            mTextViewText.setText(getResources().getString(R.string.format_id, mRadio.getId()));

            if (!mHideAndShowShadowOnly) {
                mTextViewTitle.setVisibility(VISIBLE);
                mFrameLayoutDivider.setVisibility(VISIBLE);
                mTextViewText.setVisibility(VISIBLE);
                mImageViewIcon.setVisibility(VISIBLE);
            } else {
                mTextViewTitle.setVisibility(GONE);
                mFrameLayoutDivider.setVisibility(GONE);
                mTextViewText.setVisibility(GONE);
                mImageViewIcon.setVisibility(GONE);
            }

            // Gravity is set on the title's own text and on each child's layout params, which
            // place the children inside the vertical stack.
            mTextViewTitle.setGravity(Gravity.START);
            ((LayoutParams) mTextViewTitle.getLayoutParams()).gravity = Gravity.START;
            ((LayoutParams) mFrameLayoutDivider.getLayoutParams()).gravity = Gravity.START;
            ((LayoutParams) mTextViewText.getLayoutParams()).gravity = Gravity.START;

        } else if (mGroup != null) {
            mTextViewTitle.setText(mGroup.getName());
            mTextViewText.setText(mGroup.getSystemName());

            if (!mHideAndShowShadowOnly) {
                mTextViewTitle.setVisibility(VISIBLE);
                mFrameLayoutDivider.setVisibility(VISIBLE);
                mTextViewText.setVisibility(VISIBLE);
                mImageViewIcon.setVisibility(VISIBLE);
            } else {
                mTextViewTitle.setVisibility(GONE);
                mFrameLayoutDivider.setVisibility(GONE);
                mTextViewText.setVisibility(GONE);
                mImageViewIcon.setVisibility(GONE);
            }

            mTextViewTitle.setGravity(Gravity.START);
            ((LayoutParams) mTextViewTitle.getLayoutParams()).gravity = Gravity.START;
            ((LayoutParams) mFrameLayoutDivider.getLayoutParams()).gravity = Gravity.START;
            ((LayoutParams) mTextViewText.getLayoutParams()).gravity = Gravity.START;

        } else if (mDispatcher != null) {
            mTextViewTitle.setText(mDispatcher.getDisplayName());
            mTextViewText.setText(getResources().getString(R.string.format_name_and_id2, getResources().getString(R.string.dispatcher), mDispatcher.getId()));

            if (!mHideAndShowShadowOnly) {
                mTextViewTitle.setVisibility(VISIBLE);
                mFrameLayoutDivider.setVisibility(VISIBLE);
                mTextViewText.setVisibility(VISIBLE);
                // Dispatchers show no icon, so update also skips building their bitmap.
                mImageViewIcon.setVisibility(GONE);
            } else {
                mTextViewTitle.setVisibility(GONE);
                mFrameLayoutDivider.setVisibility(GONE);
                mTextViewText.setVisibility(GONE);
                mImageViewIcon.setVisibility(GONE);
            }

            // Dispatcher headers and bare-subscriber headers center their text.
            mTextViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            ((LayoutParams) mTextViewTitle.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
            ((LayoutParams) mFrameLayoutDivider.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
            ((LayoutParams) mTextViewText.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;

        } else if (mSubscriber != null) {
            mTextViewTitle.setText(mSubscriber.getName());
            mTextViewText.setText(getResources().getString(R.string.format_id, mSubscriber.getId()));

            if (!mHideAndShowShadowOnly) {
                mTextViewTitle.setVisibility(VISIBLE);
            } else {
                mTextViewTitle.setVisibility(GONE);
            }
            mFrameLayoutDivider.setVisibility(GONE);
            mTextViewText.setVisibility(GONE);
            mImageViewIcon.setVisibility(GONE);

            mTextViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            ((LayoutParams) mTextViewTitle.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
            ((LayoutParams) mFrameLayoutDivider.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
            ((LayoutParams) mTextViewText.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        }

        // In hide mode the background turns transparent and no bitmap is built, so the onDraw
        // shadow is the only visible part.
        if (!mHideAndShowShadowOnly) {
            setBackgroundColor(mColor);

            if (mDispatcher == null) {
                recreateBitmap();
            }
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }

    }

    /**
     * Clears the image view before recycling, so it never holds a recycled bitmap.
     */
    private void tryRecycleBitmap() {
        if (mBitmap != null) {
            mImageViewIcon.setImageBitmap(null);
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap while the view is off screen; onAttachedToWindow rebuilds it through
        // update.
        tryRecycleBitmap();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    /**
     * Resolves the matching database record and clears the other two, so update() picks exactly
     * one branch. A subscriber that is none of the three clears the radio, group and
     * dispatcher values. A null argument throws.
     */
    public void setSubscriber(Subscriber s) {
        mSubscriber = s;
        if (s.isRadio()) {
            mRadio = DatabaseHelper.get(getContext()).getRadio(s.getId());
            mGroup = null;
            mDispatcher = null;
        } else if (s.isGroup()) {
            mRadio = null;
            mGroup = DatabaseHelper.get(getContext()).getGroup(s.getId(), s.getSystemId());
            mDispatcher = null;
        } else if (s.isDispatcher()) {
            mRadio = null;
            mGroup = null;
            mDispatcher = DatabaseHelper.get(getContext()).getDispatcher(s.getId());
        } else {
            mRadio = null;
            mGroup = null;
            mDispatcher = null;
        }
        // Runs the full refresh at once, even if the view is not attached yet.
        update();
    }


    /**
     * Reads an asset as UTF-8 and joins its lines with no separator, because readLine drops the
     * line breaks. An asset that cannot be opened throws IOException, which recreateBitmap
     * catches.
     */
    private String loadAssetTextAsString(String name) throws IOException {
        StringBuilder buf = new StringBuilder();
        InputStream is = getContext().getAssets().open(name);
        BufferedReader in =
            new BufferedReader(new InputStreamReader(is, "UTF-8"));

        String str;
        while ((str = in.readLine()) != null) {
            buf.append(str);
        }

        in.close();
        return buf.toString();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The strip runs from the bottom edge down to 1.1 times the height, so at height 200 it
        // covers y 200 to 220, outside the view's bounds; inside the bounds it contributes the
        // shadow blurred from it.
        canvas.drawRect(0, getHeight(), getWidth(), getHeight() * 1.1f, mPaint);

    }


    /**
     * Re-runs update so the hidden or visible layout takes effect at once.
     */
    public void setHideAndShowShadowOnly(boolean hideAndShowShadowOnly) {
        mHideAndShowShadowOnly = hideAndShowShadowOnly;
        update();
    }
}
