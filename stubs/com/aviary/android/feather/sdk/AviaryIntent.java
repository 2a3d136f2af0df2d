// Stands in for the photo-editor SDK so the app compiles and runs in tests; it is not that SDK.
package com.aviary.android.feather.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;

/**
 * Builds the intents that start the editor stand-in.
 */
public class AviaryIntent {
    public static final String EXTRA_OUTPUT = "output";
    public static final String EXTRA_OUTPUT_FORMAT = "output-format";
    public static final String EXTRA_OUTPUT_MEGAPIXELS = "output-megapixels";

    /**
     * Intent for the editor's content service. No such service exists here, so starting it does
     * nothing.
     */
    public static Intent createCdsInitIntent(Context context) {
        Intent intent = new Intent("com.aviary.android.feather.sdk.CDS_INIT");
        intent.setComponent(new ComponentName(context.getPackageName(), "com.aviary.android.feather.sdk.ContentService"));
        return intent;
    }

    public static class Builder {
        private final Context myContext;
        private Uri myData;
        private Uri myOutput;
        private Bitmap.CompressFormat myFormat = Bitmap.CompressFormat.JPEG;
        private MegaPixels myMegaPixels = MegaPixels.Mp5;

        public Builder(Context context) {
            myContext = context;
        }

        public Builder setData(Uri data) {
            myData = data;
            return this;
        }

        public Builder withOutput(Uri output) {
            myOutput = output;
            return this;
        }

        public Builder withOutputFormat(Bitmap.CompressFormat format) {
            myFormat = format;
            return this;
        }

        public Builder withOutputSize(MegaPixels megaPixels) {
            myMegaPixels = megaPixels;
            return this;
        }

        // The stand-in has no exit prompt and no preview, and always saves: these change nothing.
        public Builder withNoExitConfirmation(boolean value) {
            return this;
        }

        public Builder saveWithNoChanges(boolean value) {
            return this;
        }

        public Builder withPreviewSize(int size) {
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(myContext, EditorStandInActivity.class);
            intent.setData(myData);
            intent.putExtra(EXTRA_OUTPUT, myOutput);
            intent.putExtra(EXTRA_OUTPUT_FORMAT, myFormat.name());
            intent.putExtra(EXTRA_OUTPUT_MEGAPIXELS, myMegaPixels.getMegaPixels());
            return intent;
        }
    }
}
