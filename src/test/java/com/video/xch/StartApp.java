/*
 * Starts the stub server, gives Robolectric's ActivityManager real-looking memory figures and
 * opens the screen named by the "screen" property. A fragment class is hosted in an activity, any
 * other class is built as an activity. After letting the screen settle, it prints the screen's
 * visible texts and renders the decor view to a PNG. The server is stopped in finally.
 */
package com.video.xch;

import static app.clean.Fixtures.host;
import static app.clean.Fixtures.startServer;
import static app.clean.Fixtures.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.StubServer;

/** The start command (see README): opens -Dscreen, prints its texts, writes target/screens/<name>.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StubServer server = startServer();
        // A device's memory: Robolectric's reports none.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GiB of total memory and 3L << 29 is 1.5 GiB available.
        memory.totalMem = 4L << 30;
        memory.availMem = 3L << 29;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
        try {
            String name = System.getProperty("screen", "");
            // An empty or missing property falls back to HomeActivity; any other value must be a
            // fully qualified class name.
            Class<?> screen = Class.forName(name.isEmpty() ? "com.lannevel.box.home.HomeActivity" : name);
            Activity activity;
            // Fragment subclasses need a host activity, so they go through host(); any other class
            // is cast unchecked to an Activity subclass.
            if (Fragment.class.isAssignableFrom(screen)) {
                activity = host((Fragment) screen.newInstance()).get();
            } else {
                // windowFocusChanged(true) delivers the focus event a real launch would send after
                // setup.
                activity = Robolectric.buildActivity((Class<? extends Activity>) screen).setup().windowFocusChanged(true).get();
            }
            // 40 rounds advance the looper clock by 4 s in total while sleeping about 2 s of real
            // time, so background work can post its results and delayed UI tasks run.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            // The header marks a screen that finished itself during startup.
            System.out.println("== " + screen.getName() + (activity.isFinishing() ? " (finished)" : ""));
            for (String text : texts(activity)) {
                if (!text.isEmpty()) {
                    System.out.println(text);
                }
            }

            int w = activity.getResources().getDisplayMetrics().widthPixels;
            int h = activity.getResources().getDisplayMetrics().heightPixels;
            // The decor view is measured and laid out at the display size before drawing;
            // otherwise it can have zero size and give an empty image.
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is named after the class's simple name, and mkdirs creates target/screens
            // when it is missing.
            File png = new File("target/screens/" + screen.getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
