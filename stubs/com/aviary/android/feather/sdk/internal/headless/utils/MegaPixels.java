// Stands in for the photo-editor SDK so the app compiles and runs in tests; it is not that SDK.
package com.aviary.android.feather.sdk.internal.headless.utils;

/**
 * Output sizes the editor can be asked for, in megapixels.
 */
public enum MegaPixels {
    Mp5(5);

    private final int myMegaPixels;

    MegaPixels(int megaPixels) {
        myMegaPixels = megaPixels;
    }

    public int getMegaPixels() {
        return myMegaPixels;
    }
}
