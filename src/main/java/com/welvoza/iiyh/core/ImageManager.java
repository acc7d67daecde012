package com.welvoza.iiyh.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.welvoza.iiyh.taiwan.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes images, keeping them in a memory cache shared by all instances and in
 * files under the cache folder, as each instance is told; writes photos to files.
 */
public class ImageManager {
    private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final Context context;
    private final boolean memoryCache;
    private final boolean diskCache;

    public ImageManager(Context context) {
        this(context, true, true);
    }

    public ImageManager(Context context, boolean memoryCache) {
        this(context, memoryCache, true);
    }

    public ImageManager(Context context, boolean memoryCache, boolean diskCache) {
        this.context = context.getApplicationContext();
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
    }

    /**
     * Returns the image, or null when the download or the decode fails.
     */
    public Bitmap getBitmap(String url) {
        return load(url, Bitmap.Config.RGB_565);
    }

    /**
     * Like getBitmap, but keeps the alpha channel of see-through images such as overlays.
     */
    public Bitmap getPNG(String url) {
        return load(url, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes the photo as a JPEG named after name into the cache folder and returns its path, or
     * null when it can't be written.
     */
    public String writePhoto(Bitmap bitmap, String name) {
        File file = new File(context.getCacheDir(), name + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the image off the main thread and shows it only if the view's tag still holds url, so
     * a recycled row never shows another row's image. With placeholder, no_image shows meanwhile
     * and when the image can't be had.
     */
    public void displayImage(final String url, final Activity activity, final ImageView view, final boolean placeholder) {
        if (placeholder) {
            view.setImageResource(R.drawable.no_image);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url, Bitmap.Config config) {
        String key = config + url;
        Bitmap bitmap = memoryCache ? memory.get(key) : null;
        if (bitmap != null) {
            return bitmap;
        }
        try {
            File file = new File(context.getCacheDir(), "images/" + Integer.toHexString(url.hashCode()));
            byte[] data;
            if (diskCache && file.exists()) {
                data = JsonHandler.readAll(new FileInputStream(file));
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(JsonHandler.TIMEOUT);
                connection.setReadTimeout(JsonHandler.TIMEOUT);
                data = JsonHandler.readAll(connection.getInputStream());
                if (diskCache) {
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            return null;
        }
        if (bitmap != null && memoryCache) {
            memory.put(key, bitmap);
        }
        return bitmap;
    }
}
