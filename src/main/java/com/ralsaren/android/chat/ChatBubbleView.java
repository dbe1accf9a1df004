/*
 * Renders one chat message as a vertical bubble: a name and status/time row, the message text, and
 * one transfer view per attachment, drawn over a rounded rectangle with a small side arrow. init
 * builds the fixed rows and caches colours and sizes once. setTextMessage stores the message and
 * calls update, which fills the rows, picks the fill colour from sender and send status, rebuilds
 * the attachment views and sets padding so content clears the arrow. onDraw and update read the
 * stored message, so setTextMessage must be called before the view is drawn. onMeasure caps the
 * width to fit an attachment preview plus padding.
 */
package com.ralsaren.android.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsaren.android.R;
import com.ralsaren.android.chat.attachment.AttachmentView;
import com.ralsaren.android.chat.attachment.AttachmentViewTransfer;
import com.ralsaren.android.core.database.Attachment;
import com.ralsaren.android.core.database.TextMessage;
import com.ralsaren.android.core.database.util.DatabaseContstants;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ChatBubbleView extends LinearLayout {

    /**
     * Message shown; also read by onDraw to pick the arrow side.
     */
    private TextMessage mTextMessage;
    private int mPadding;

    private Paint mPaint;
    private Path mPath;
    private RectF mRectF;
    private int mCornerRadius;
    /**
     * Integer division runs before the multiply, so an arrow dimension of 10 px gives 10 / 3 * 2 =
     * 6 px wide, 10 px tall.
     */
    private int mArrowWidth;
    private int mArrowHeight;
    /**
     * Horizontal insets set in update and read in onDraw; exactly one of the pair equals
     * mArrowWidth, on the side where the arrow tip sits.
     */
    private int mOffsetLeft;
    private int mOffsetRight;

    private TextView mTextViewName;
    private TextView mTextViewDate;
    private TextView mTextViewMessage;

    private List<AttachmentView> mAttachmentPreviews = new LinkedList<>();

    private int mColorIncoming;
    private int mColorOutgoingAttempted;
    private int mColorOutgoingSent;
    private int mColorOutgoingDelivered;
    private int mColorOutgoingError;

    private int mMaxWidth;

    public ChatBubbleView(Context context) {
        super(context);
        init();
    }

    public ChatBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public ChatBubbleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        int colorText = getResources().getColor(R.color.chat_bubble_text_color);

        mColorIncoming = getResources().getColor(R.color.chat_bubble_incoming);
        mColorOutgoingAttempted = getResources().getColor(R.color.chat_bubble_outgoing_pending);
        mColorOutgoingSent = getResources().getColor(R.color.chat_bubble_outgoing_sent);
        mColorOutgoingDelivered = getResources().getColor(R.color.chat_bubble_outgoing_delivered);
        mColorOutgoingError = getResources().getColor(R.color.chat_bubble_outgoing_error);

        mArrowWidth = getResources().getDimensionPixelSize(R.dimen.chat_bubble_arrow) / 3 * 2;
        mArrowHeight = getResources().getDimensionPixelSize(R.dimen.chat_bubble_arrow);

        mCornerRadius = getResources().getDimensionPixelSize(R.dimen.chat_bubble_corner);

        mPadding = getResources().getDimensionPixelSize(R.dimen.chat_bubble_padding);

        // Largest attachment preview plus padding on both sides; with 200 px and 8 px padding the
        // bubble is capped at 216 px.
        mMaxWidth = getResources().getDimensionPixelSize(R.dimen.ralsaren_write_attachment_max_size)
                + 2 * mPadding;

        mPaint = new Paint();
        // Placeholder until update sets the colour from the message.
        mPaint.setColor(Color.RED);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);

        mRectF = new RectF();
        mPath = new Path();

        setOrientation(VERTICAL);

        mTextViewName = new TextView(getContext());
        mTextViewName.setAllCaps(true);
        mTextViewName.setTextColor(colorText);
        mTextViewName.setTypeface(null, Typeface.BOLD);
        mTextViewName.setSingleLine(true);
        mTextViewName.setEllipsize(TextUtils.TruncateAt.END);

        mTextViewDate = new TextView(getContext());
        // The id lets the name's LEFT_OF rule refer to this view, so a long name ellipsizes before
        // reaching the time.
        mTextViewDate.setId(R.id.textView2);
        mTextViewDate.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        mTextViewDate.setTextColor(colorText);

        mTextViewMessage = new TextView(getContext());
        mTextViewMessage.setTextColor(colorText);

        RelativeLayout relativeLayout = new RelativeLayout(getContext());

        RelativeLayout.LayoutParams date = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        date.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        date.addRule(RelativeLayout.CENTER_VERTICAL);

        relativeLayout.addView(mTextViewDate, date);

        RelativeLayout.LayoutParams name = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        name.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        name.addRule(RelativeLayout.CENTER_VERTICAL);
        name.addRule(RelativeLayout.LEFT_OF, R.id.textView2);

        relativeLayout.addView(mTextViewName, name);

        LayoutParams nameAndDate = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        addView(relativeLayout, nameAndDate);

        addView(mTextViewMessage);

        // Giving the layout a background lets the framework call onDraw, which a ViewGroup without
        // one skips by default.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setTextMessage(TextMessage message) {
        mTextMessage = message;
        update();
    }

    public void update() {
        String status = null;
        String date = null;
        // Short time only, always formatted with US locale conventions regardless of device
        // settings.
        DateFormat dateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);

        if (mTextMessage.getDate() != null) {
            date = dateFormat.format(mTextMessage.getDate());
        }

        // sender type 4 is an own (outgoing) message, 3 is the radio server
        if (mTextMessage.getSenderType() != Subscriber.TYPE_LOCAL) {
            // Incoming messages get one colour and no status label; only local messages show
            // delivery state.
            mPaint.setColor(mColorIncoming);
        } else {
            // send status: 1 attempted, 2 sent, 3 delivered, 4 error
            if (mTextMessage.getSendStatus() == DatabaseContstants.MSG_ATTEMPTED) {
                status = getResources().getString(R.string.send_message_status_attempted);
                mPaint.setColor(mColorOutgoingAttempted);
            } else if (mTextMessage.getSendStatus() == DatabaseContstants.MSG_DELIVERED) {
                status = getResources().getString(R.string.send_message_status_delivered);
                mPaint.setColor(mColorOutgoingDelivered);
            } else if (mTextMessage.getSendStatus() == DatabaseContstants.MSG_ERROR) {
                // Errors change the colour but add no status text, so only the time, if any, is
                // shown.
                mPaint.setColor(mColorOutgoingError);
            } else if (mTextMessage.getSendStatus() == DatabaseContstants.MSG_SENT) {
                status = getResources().getString(R.string.send_message_status_sent);
                mPaint.setColor(mColorOutgoingSent);
            } else {
                // Any unrecognised status is coloured like an attempted send, without a label.
                mPaint.setColor(mColorOutgoingAttempted);
            }
        }

        if (status != null && date != null) {
            mTextViewDate.setText(getResources().getString(R.string.format_text_message_status,
                    status, date));
        } else if (status != null) {
            mTextViewDate.setText(status);
        } else if (date != null) {
            mTextViewDate.setText(date);
        }

        // An empty or null text hides the message row so attachment-only messages leave no blank
        // line.
        if (TextUtils.isEmpty(mTextMessage.getText())) {
            mTextViewMessage.setVisibility(GONE);
        } else {
            mTextViewMessage.setVisibility(VISIBLE);
        }
        mTextViewMessage.setText(mTextMessage.getText());

        if (mTextMessage.getSenderType() == Subscriber.TYPE_LOCAL) {
            mTextViewName.setText(null);
        } else if (mTextMessage.getSenderType() == 3) {
            mTextViewName.setText(R.string.radio_server);
        } else {
            if (mTextMessage.getSenderName() == null) {
                mTextViewName.setText(getContext().getString(R.string.unknown));
            } else {
                mTextViewName.setText(mTextMessage.getSenderName());
            }
        }


        // Previous attachment views are removed first, so calling update repeatedly replaces
        // rather than appends them; the name row and text stay in place.
        for (AttachmentView a : mAttachmentPreviews) {
            removeView(a);
        }
        mAttachmentPreviews.clear();

        for (Attachment a : mTextMessage.getAttachmentList()) {
            // An incoming attachment marked transferred whose file no longer exists on disk is
            // reset and saved before its view is built, so the view shows it as not yet
            // transferred.
            if (a.getTransferred() && !a.getOutgoing() && !TextUtils.isEmpty(a.getPath())
                    && !new File(a.getPath()).exists()) {
                a.setTransferred(false);
                DatabaseHelper.get(getContext()).update(a);
            }

            AttachmentViewTransfer p = new AttachmentViewTransfer(getContext());
            p.setAttachment(a);
            p.setBaseHeight(false);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Top margin separates each attachment from the text or the attachment above it.
            lp.setMargins(0, mPadding, 0, 0);

            addView(p, lp);
            mAttachmentPreviews.add(p);
        }

        // Padding reserves the arrow width on both sides; with arrow 6 and padding 8, incoming
        // gives left 0+6+8 = 14 and right 6+8 = 14, outgoing gives left 6+8 = 14 and right 0+6+8 =
        // 14, so content width is the same either way.
        if (mTextMessage.getSenderType() != Subscriber.TYPE_LOCAL) {
            mOffsetLeft = 0;
            mOffsetRight = mArrowWidth;
            setPadding(mOffsetLeft + mArrowWidth + mPadding, mPadding, mOffsetRight + mPadding,
                    mPadding);
        } else {
            mOffsetLeft = mArrowWidth;
            mOffsetRight = 0;
            setPadding(mOffsetLeft + mPadding, mPadding,
                    mOffsetRight + mArrowWidth + mPadding, mPadding);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // The arrow starts two corner radii down so it clears the rounded corner; with radius 8
        // and arrow height 10 it spans y 16 to 26 with its tip at 21.
        float top = mCornerRadius * 2;
        float middle = mCornerRadius * 2 + mArrowHeight / 2f;
        float bottom = mCornerRadius * 2 + mArrowHeight;

        if (mTextMessage.getSenderType() != Subscriber.TYPE_LOCAL) {
            // Incoming: the tip points left at x = 0 and the base sits at x = mArrowWidth, where
            // the rectangle begins; the rectangle ends mArrowWidth short of the right edge.
            mPath.moveTo(mOffsetLeft + mArrowWidth, top);
            mPath.lineTo(mOffsetLeft, middle);
            mPath.lineTo(mOffsetLeft + mArrowWidth, bottom);
            mPath.lineTo(mOffsetLeft + mArrowWidth, top);
            mPath.close();

            canvas.drawPath(mPath, mPaint);

            mRectF.set(mOffsetLeft + mArrowWidth, 0, w - mOffsetRight, h);
            canvas.drawRoundRect(mRectF, mCornerRadius, mCornerRadius, mPaint);
        } else {
            // Outgoing: the tip touches the right edge and the rectangle runs from mArrowWidth to
            // w - mArrowWidth, mirroring the incoming layout.
            mPath.moveTo(w - mOffsetRight - mArrowWidth, top);
            mPath.lineTo(w - mOffsetRight, middle);
            mPath.lineTo(w - mOffsetRight - mArrowWidth, bottom);
            mPath.lineTo(w - mOffsetRight - mArrowWidth, top);
            mPath.close();

            canvas.drawPath(mPath, mPaint);

            mRectF.set(mOffsetLeft, 0, w - mArrowWidth - mOffsetRight, h);
            canvas.drawRoundRect(mRectF, mCornerRadius, mCornerRadius, mPaint);
        }

        // Path and rect are reused across draws to avoid allocation, so the path must be cleared
        // or the next frame would append to this one.
        mPath.reset();

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size is checked, so a wider spec of any mode becomes EXACTLY mMaxWidth, while a
        // narrower one passes through with its original mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (width > mMaxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
