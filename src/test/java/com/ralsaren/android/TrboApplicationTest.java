/*
 * Checks the state the application sets up on creation. It checks the version string, the three
 * action bar icons that are loaded in the background, the music stream at full volume and a
 * non-null services object. The icons are checked by asking the image cache for each one and
 * polling until it is set at once.
 */
package com.ralsaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class TrboApplicationTest {

    /** A cached icon is set on the item at once; one not cached yet only after a background load. */
    private static boolean cached(TrboApplication app, String svg) {
        // A new item for each call, so an icon set by an earlier call cannot count.
        MenuItem item = new RoboMenuItem();
        app.getImageCache().loadActionBarIcon(svg, null, item, app);
        return item.getIcon() != null;
    }

    @Test
    public void onCreatePreloadsActionBarIconsAndRaisesVolumes() throws Exception {
        TrboApplication app = (TrboApplication) RuntimeEnvironment.getApplication();
        assertEquals("1.0", app.getAppVersion());
        String[] icons = {"actionbar/text.svg", "actionbar/alarm.svg", "actionbar/call.svg"};
        // One 10 second deadline shared by all three icons, polled every 20 ms.
        long deadline = System.currentTimeMillis() + 10000;
        for (String icon : icons) {
            while (!cached(app, icon) && System.currentTimeMillis() < deadline)
                Thread.sleep(20);
            assertTrue(icon, cached(app, icon));
        }
        // An icon that was not preloaded is not set at once on the first request.
        assertTrue(!cached(app, "actionbar/none.svg"));
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music stream is expected at its maximum volume.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNotNull(app.getServices());
    }
}
