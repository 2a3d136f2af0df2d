// Stands in for the photo-editor SDK so the app compiles and runs in tests; it is not that SDK.
package com.aviary.android.feather.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.aviary.android.feather.sdk.EditorStandInActivity;

/**
 * Checks that the app declares what the editor needs.
 */
public class AviaryIntentConfigurationValidator {

    public static void validateConfiguration(Context context) throws Exception {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, EditorStandInActivity.class), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new Exception("The editor activity " + EditorStandInActivity.class.getName() + " is not declared in the app's manifest.");
        }
    }
}
