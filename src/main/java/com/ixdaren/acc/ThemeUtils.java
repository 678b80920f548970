/*
 * Small helpers that read colours and resource IDs from a context's theme or from a derived theme.
 * Each TypedArray is recycled as soon as its single value is read, as the framework requires.
 */
package com.ixdaren.acc;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {
    static int resolveColor(Context context, int attrRes) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrRes });
        // A colour attribute the theme does not set reads as 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource the attribute refers to, 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute still
        // yields the final resource.
        if (!context.getTheme().resolveAttribute(attrRes, value, true))
            return 0;
        return value.resourceId;
    }

    static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts as a copy of the context's theme, and the style is then applied
        // with force, so the style's values win while the context's own theme is left unchanged.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    static int getPrimaryTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    static int getSecondaryTextColor(Resources.Theme theme, int primaryColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // Falls back to the given primary colour when the theme sets no secondary text colour.
        int color = a.getColor(0, primaryColor);
        a.recycle();
        return color;
    }
}
