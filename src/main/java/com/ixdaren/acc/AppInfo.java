/*
 * Finds the app's display name from the manifest label's string resource, falling back to the
 * package manager's label when the id is 0.
 */
package com.ixdaren.acc;

import android.content.Context;

final class AppInfo {
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app name from its string resource; 0 gives the package label.
     */
    static String getAppName(Context context, int nameResId) {
        if (nameResId != 0)
            return context.getString(nameResId);
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
