// Stands in for the photo-editor SDK so the app compiles and runs in tests; it is not that SDK.
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;

/**
 * Editor with no tools: it saves the input image to the output Uri in the output format, scaled
 * down only when it is above the output megapixels, and returns at once.
 */
public class EditorStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri input = intent.getData();
        Uri output = intent.getParcelableExtra(AviaryIntent.EXTRA_OUTPUT);
        if (input != null && output != null && saveCopy(input.getPath(), output.getPath(), intent)) {
            setResult(RESULT_OK, new Intent().setData(output).putExtra("bitmap-changed", true));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private boolean saveCopy(String inPath, String outPath, Intent intent) {
        if (inPath == null || outPath == null) {
            return false;
        }
        long maxPixels = intent.getIntExtra(AviaryIntent.EXTRA_OUTPUT_MEGAPIXELS, 5) * 1000000L;
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        try {
            format = Bitmap.CompressFormat.valueOf(intent.getStringExtra(AviaryIntent.EXTRA_OUTPUT_FORMAT));
        } catch (Exception e) {
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(inPath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return false;
        }
        // Sample down by powers of two while still above the limit, then scale the rest exactly.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while ((long) (bounds.outWidth / (options.inSampleSize * 2)) * (bounds.outHeight / (options.inSampleSize * 2)) >= maxPixels) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(inPath, options);
        if (bitmap == null) {
            return false;
        }
        long pixels = (long) bitmap.getWidth() * bitmap.getHeight();
        if (pixels > maxPixels) {
            double scale = Math.sqrt((double) maxPixels / pixels);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outPath);
            return bitmap.compress(format, 90, out);
        } catch (Exception e) {
            return false;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
