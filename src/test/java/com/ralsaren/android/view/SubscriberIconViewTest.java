/*
 * Checks how roster entries are drawn: a group's color follows its system id, reusing an icon view
 * for a group drops the radio picture it showed, and a radio without its own icon still gets a map
 * marker of the requested size. It logs in through ServerTestBase first, so the radios and groups
 * come from the server's roster.
 */
package com.ralsaren.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import com.ralsaren.android.R;
import com.ralsaren.android.ServerTestBase;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.util.Subscriber;
import com.ralsaren.android.glide.TrboGlideModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The roster's avatars and markers: group colors, the pictures of reused views, plain pins. */
@RunWith(RobolectricTestRunner.class)
public class SubscriberIconViewTest extends ServerTestBase {

    @Test
    public void groupsTakeTheColorOfTheirSystemIdReusedViewsDropTheRadioPictureAndIconlessRadiosGetAPin() throws Exception {
        Context context = mApp;
        // Two neighbouring system ids map to two different palette colors.
        assertEquals(context.getResources().getColor(R.color.group2), Subscriber.getColor(context, "00000000-0000-0000-0000-000000000001"));
        assertEquals(context.getResources().getColor(R.color.group3), Subscriber.getColor(context, "00000000-0000-0000-0000-000000000002"));

        logIn();
        SubscriberIconView view = new SubscriberIconView(context);
        // Gives the view a size before it loads a picture.
        view.layout(0, 0, 48, 48);
        view.setSubscriber(mDb.getRadio(72));
        await(() -> view.getDrawable() != null);
        Group cleaners = mDb.getGroupList(1).get(0);
        view.setSubscriber(cleaners);
        // The group replaces the radio on the same view, and the radio's picture must not stay
        // behind.
        assertNull(view.getDrawable());

        // a radio without an icon still gets its marker, a plain pin
        final Bitmap[] marker = new Bitmap[1];
        // The marker is requested 40 wide and 60 high, and the loaded bitmap keeps that height.
        TrboGlideModule.loadMarker(context, mDb.getRadio(513), 40, 60, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                marker[0] = resource;
            }
        });
        await(() -> marker[0] != null);
        assertEquals(60, marker[0].getHeight());
    }
}
