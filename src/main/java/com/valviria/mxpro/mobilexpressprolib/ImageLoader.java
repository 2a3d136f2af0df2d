package com.valviria.mxpro.mobilexpressprolib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows downsampled thumbnails of image files in ImageViews. Decoding runs on a small thread pool
 * and results are kept in a memory cache by path. A view that was recycled for another path
 * never receives a late bitmap meant for the old one.
 */
public class ImageLoader {
    private static final int DEFAULT_SIZE = 150;

    private final int myWidth;
    private final int myHeight;
    private final int myStubImageId;
    private final LruCache<String, Bitmap> myCache = new LruCache<String, Bitmap>(40);
    private final Map<ImageView, String> myViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService myExecutor = Executors.newFixedThreadPool(3);
    private final Handler myHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context, int width, int height, int stubImageId, String folder) {
        // 0 for either size means the default thumbnail size.
        myWidth = width > 0 ? width : DEFAULT_SIZE;
        myHeight = height > 0 ? height : DEFAULT_SIZE;
        myStubImageId = stubImageId;
        // Thumbnails are kept in memory only, so the disk folder is not used.
    }

    public void DisplayImage(final String path, final ImageView imageView) {
        myViews.put(imageView, path);
        Bitmap cached = myCache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(myStubImageId);
        myExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeFile(path);
                if (bitmap != null) {
                    myCache.put(path, bitmap);
                }
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been reused for another path meanwhile.
                        if (!path.equals(myViews.get(imageView))) {
                            return;
                        }
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.setImageResource(myStubImageId);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decodeFile(String path) {
        try {
            BitmapFactory.Options bounds = CommonUtils.decodeBounds(path);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            // Both sides stay at least the wanted thumbnail size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = CommonUtils.sampleSizeFor(bounds.outWidth, bounds.outHeight, myWidth, myHeight);
            return BitmapFactory.decodeFile(path, options);
        } catch (Throwable e) {
            return null;
        }
    }
}
