/*
 * Launches the app through AudioPlayerTest.launch on a Host, against the sample track files served
 * by a local HttpServer. It waits until the artwork view holds a drawable, then prints the visible
 * text of the view tree and renders the decor view into a PNG. The server is stopped in the
 * finally block whether the launch and the waits succeed or not.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would, from the manifest's launcher, with the
 * sample tracks served on this machine; prints the text the screen shows and saves a screenshot
 * to target/screenshot.png. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        HttpServer server = AudioPlayerTest.serveSampleTracks(
                Host.app().getResources().getStringArray(R.array.playlist_files));
        try {
            Activity activity = AudioPlayerTest.launch(host);
            View screen = activity.getWindow().getDecorView();
            // The artwork arrives from other threads, so Host.await idles the main looper every 10
            // ms until the ImageView has a drawable, and fails after 10 seconds.
            Host.await(() -> {
                View artwork = activity.findViewById(R.id.artwork);
                return artwork instanceof android.widget.ImageView && ((android.widget.ImageView) artwork).getDrawable() != null;
            });
            // Runs what the main looper still holds once the artwork is in, before the text is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("The screen shows:");
            print(screen);

            // The bitmap takes the decor view's size; NATIVE graphics mode makes the draw produce
            // real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Depth-first in child order: a view that is not VISIBLE is skipped with all its children, and
     * a TextView with empty text prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
