/*
 * Shows a subscriber as a colored circle with, for groups, the white first letter of the name
 * drawn on it, and for radios, dispatchers and servers an SVG picture loaded through the app's
 * Glide module. Each typed setSubscriber overload reduces its object to an id, a type code, a
 * system id and a name for the general method, which stores the type, color and letter that onDraw
 * reads and starts the picture load. A null argument or an unknown type clears all three, so only
 * the image itself is drawn.
 */
package com.ralsaren.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.DatabaseHelper;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.glide.TrboGlideModule;

import java.util.Locale;

public class SubscriberIconView extends ImageView {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DatabaseHelper mDatabaseHelper;
    /**
     * Drawing state set by setSubscriber; a null type turns off all custom drawing.
     */
    private @Nullable String mGroupFirstLetter;
    private @Nullable Integer mColor;
    private @Nullable Integer mSubscriberType;

    public SubscriberIconView(Context context) {
        super(context);
        init();
    }

    public SubscriberIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubscriberIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public SubscriberIconView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        ButterKnife.bind(this);

        // Helper used to look up radios by id.
        mDatabaseHelper = DatabaseHelper.get(getContext());
    }

    /**
     * Groups pass their group id with type 0 and their system id, which chooses the circle color.
     */
    public void setSubscriber(@Nullable Group group) {
        if (group != null) {
            setSubscriber(group.getGroupId(), 0, group.getSystemId(), group.getName());
        } else {
            setSubscriber(-1, -1, null, null);
        }
    }

    public void setSubscriber(@Nullable Radio radio) {
        if (radio != null) {
            setSubscriber(radio.getId(), 1, null, radio.getDisplayName());
        } else {
            setSubscriber(-1, -1, null, null);
        }
    }

    public void setSubscriber(@Nullable Dispatcher dispatcher) {
        if (dispatcher != null) {
            setSubscriber(dispatcher.getId(), 2, null, dispatcher.getDisplayName());
        } else {
            setSubscriber(-1, -1, null, null);
        }
    }

    public void setSubscriber(@Nullable Subscriber subscriber) {
        if (subscriber != null) {
            setSubscriber(subscriber.getId(), subscriber.getType(), subscriber.getSystemId(), subscriber.getName());
        } else {
            setSubscriber(-1, -1, null, null);
        }
    }

    // type: 0 group, 1 radio, 2 dispatcher, 3 server
    public void setSubscriber(long id, int type, @Nullable String systemId, @Nullable String name) {
        // A reused view drops the picture of what it showed before (or its pending load).
        Glide.clear(this);
        // Radios need a database lookup for their icon and color; an unknown id keeps the radio
        // type but draws no circle.
        if (type == 1) {
            Radio radio = mDatabaseHelper.getRadio(id);
            if (radio != null) {
                loadPicture(radio.getIconUUID() + ".svg");
                mSubscriberType = 1;
                mColor = Subscriber.getColor(getContext(), radio);
                mGroupFirstLetter = null;
            } else {
                mSubscriberType = 1;
                mColor = null;
                mGroupFirstLetter = null;
            }
        } else if (type == 2) {
            mSubscriberType = 2;
            mColor = Subscriber.getColorDispatcher(getContext());
            mGroupFirstLetter = null;
            loadPicture("admin.svg");
        } else if (type == 3) {
            mSubscriberType = 3;
            mColor = Subscriber.getColorUnknown(getContext());
            mGroupFirstLetter = null;
            loadPicture("r_server.svg");
        } else if (type == 0) {
            mSubscriberType = 0;
            // Groups get no picture; their color comes from the system id and the letter from the
            // first character of the name, upper-cased in the default locale.
            if (!TextUtils.isEmpty(systemId)) {
                mColor = Subscriber.getColor(getContext(), systemId);
            }
            if (!TextUtils.isEmpty(name)) {
                mGroupFirstLetter = name.substring(0, 1).toUpperCase(Locale.getDefault());
            }
        } else {
            mSubscriberType = null;
            mColor = null;
            mGroupFirstLetter = null;
        }
    }

    /**
     * The circle is drawn first, then the group letter, then super.onDraw draws any loaded picture
     * on top.
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (mSubscriberType != null) {
            if (mColor != null) {
                drawCircle(canvas, mColor);
            }

            if (mSubscriberType == 0 && mGroupFirstLetter != null) {
                mPaint.setColor(Color.WHITE);
                mPaint.setTypeface(Typeface.DEFAULT_BOLD);
                mPaint.setTextSize(Math.min(getWidth(), getHeight()) * 0.7f);

                // Centers the glyph: ascent is negative, so subtracting half of descent plus
                // ascent moves the baseline down. Example: height 100, ascent -52 and descent 14
                // give 50 + 19 = 69.
                int xPos = (int) ((getWidth() / 2) - (mPaint.measureText(mGroupFirstLetter) / 2));
                int yPos = (int) ((getHeight() / 2) - ((mPaint.descent() + mPaint.ascent()) / 2));
                canvas.drawText(mGroupFirstLetter, xPos, yPos, mPaint);
            }
        }

        super.onDraw(canvas);
    }

    /**
     * The circle fills the smaller side, and the paint's previous color is restored afterwards.
     */
    private void drawCircle(@NonNull Canvas canvas, int color) {
        int oldColor = mPaint.getColor();
        int radius = Math.min(getWidth(), getHeight()) / 2;
        mPaint.setColor(color);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, mPaint);
        mPaint.setColor(oldColor);
    }

    private void loadPicture(@NonNull String fileName) {
        TrboGlideModule.load(fileName, this);
    }
}
