/*
 * Runs as a single Robolectric test whose server address, seed file and word list come from the
 * canread.server, canread.seed and canread.words system properties. The server is stopped in a
 * finally block, so it goes down even when a screen fails to build or draw.
 */
package com.torvavel.canread;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvavel.canread.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program: the backend stand-in with the sample seed, then MainActivity under
 * Robolectric, following the screens it hands over to. Prints the texts of the screen it lands on
 * and saves a picture of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(System.getProperty("canread.server"),
                new File(System.getProperty("canread.seed")), new File(System.getProperty("canread.words")));
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next;
            // Each screen that finishes after starting another is replaced by the one it started.
            // The walk stops at the first screen that stays open or starts nothing.
            // getNextStartedActivity removes the intent it returns, so each hand-over is followed
            // once.
            while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
                // The target class is read from the intent's component, so a hand-over intent must
                // name its class explicitly.
                Class<? extends Activity> screen =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(screen, next).setup().get();
            }
            // Fifty rounds of idling with 20 ms pauses give background requests about a second to
            // post their results to the main looper, and have them run before the screen is read.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName());
            printTexts(root);
            // The picture takes the decor view's laid-out size. It is written to target/start.png,
            // relative to the working directory.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // Skips invisible and gone views together with everything under them. A TextView with no
        // text prints its hint in brackets, and one with neither prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() == null ? "" : "[" + textView.getHint() + "]";
            if (!text.isEmpty()) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
