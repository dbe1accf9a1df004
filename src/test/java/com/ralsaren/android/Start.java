/*
 * Runs the app's log-in against a DispatchServer on loopback and records the screen that results.
 * It fills the login form from system properties, falling back to the server's own settings, and
 * clicks the login button. It then runs the main looper until LaunchActivity finishes or about 10
 * seconds pass. If an activity was started, it brings up MainActivity with that intent. It renders
 * the screen to target/screen.png and writes its visible texts to target/screen.txt.
 */
package com.ralsaren.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.ralsaren.android.preferences.Preferences;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The README's start command (not one of the tests): the stand-in dispatch server on loopback
 * with its roster file (ServerTestBase), the app from LaunchActivity logging in with the values given as system
 * properties (roster, login, password, dispatchCenter), then a screenshot (target/screen.png)
 * and a text dump (target/screen.txt) of the screen that the log-in opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTestBase {
    @Test
    public void start() throws Exception {
        // setup drives the activity through create, start and resume, so its views exist before
        // they are filled in.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ((EditText) launch.findViewById(R.id.editTextServer)).setText("127.0.0.1");
        ((EditText) launch.findViewById(R.id.editTextPort)).setText(String.valueOf(Preferences.getPort(mApp)));
        ((EditText) launch.findViewById(R.id.editTextLogin)).setText(System.getProperty("login", mServer.setting("account")));
        ((EditText) launch.findViewById(R.id.editTextPassword)).setText(System.getProperty("password", mServer.setting("password")));
        ((EditText) launch.findViewById(R.id.editTextDispatchCenter)).setText(System.getProperty("dispatchCenter", mServer.setting("dispatchCenter")));
        // The click starts the log-in; the loop below keeps the main looper running until
        // LaunchActivity finishes.
        launch.findViewById(R.id.buttonLogin).performClick();
        View screen = launch.getWindow().getDecorView();
        for (int i = 0; i < 200 && !launch.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Null when the log-in started no activity; the files then show the login screen.
        Intent next = shadowOf(launch).getNextStartedActivity();
        if (next != null) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // About one second of looper rounds, so MainActivity can fill its views before the
            // capture.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            screen = main.getWindow().getDecorView();
        }
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out view still gets a 1
        // by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class makes this draw real pixels.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/screen.txt", "UTF-8")) {
            dump(screen, out);
        }
    }

    /** The visible texts of the screen, one a line. */
    private static void dump(View view, PrintWriter out) {
        // Invisible and gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        // Children are visited depth first, in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), out);
    }
}
