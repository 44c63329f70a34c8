package app.clean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.melneza.retrofithttp.request.PostRequest;

import java.io.InputStream;
import java.net.URL;

/** Shows pictures from the network in image views. */
public class ImageLoader {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Shows the placeholder, then the picture at url once fetched and decoded on a background thread. */
    public static void display(final ImageView imageView, final String url, int placeholderRes) {
        if (placeholderRes != 0) {
            imageView.setImageResource(placeholderRes);
        }
        if (StringUtils.isEmpty(url)) {
            return;
        }
        TaskRunner.newThread("ImageLoader", new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(PostRequest.resolve(url)).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger2.d("ImageLoader", url + " " + e.getMessage());
                }
            }
        }).start();
    }
}
