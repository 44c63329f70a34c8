/*
 * Each load runs on a new thread. It opens the URL through PostRequest.open, decodes the body only
 * when the status is 200, and posts the bitmap back to the main thread, where it is set as a
 * rounded drawable. Any failure returns null from fetch, so nothing more is posted.
 */
package app.clean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.melneza.retrofithttp.request.PostRequest;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Loads network images into views.
 */
public class ImageLoader {

    /**
     * Fetches url on a background thread and shows it with rounded corners; placeholderRes (0 for
     * none) shows meanwhile and when the fetch or decode fails.
     */
    public static void load(final ImageView imageView, final String url, final int cornerRadiusPx, final int placeholderRes) {
        // Set at once on the calling thread, so load must be called on the main thread.
        if (placeholderRes != 0) {
            imageView.setImageResource(placeholderRes);
        }
        final Handler main = new Handler(Looper.getMainLooper());
        TaskRunner.newThread("ImageLoader", new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap == null) {
                    return;
                }
                // The view may only be changed on the main thread, hence this hand-off.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), bitmap);
                        // display passes 0, which gives square corners.
                        drawable.setCornerRadius(cornerRadiusPx);
                        imageView.setImageDrawable(drawable);
                    }
                });
            }
        }).start();
    }

    /** Shows the placeholder, then the picture at url once fetched and decoded on a background thread. */
    public static void display(ImageView imageView, String url, int placeholderRes) {
        load(imageView, url, 0, placeholderRes);
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = PostRequest.open(url);
            // Any other status returns null and logs nothing.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                // decodeStream gives null for data it can't decode, which also leaves the
                // placeholder.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Logger.logError(e);
            return null;
        } finally {
            // Runs on every path once open returned, including the non-200 return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
