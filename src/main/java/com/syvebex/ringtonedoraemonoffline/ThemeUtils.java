/*
 * Resolves attributes through the context's current theme. A colour lookup follows the attribute
 * to a colour resource when it names one, and otherwise uses the literal value.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that the theme attribute names. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A non-zero resourceId means the attribute points to a colour resource, which is read
        // with ContextCompat; otherwise data holds the colour itself as ARGB.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The resource that the theme attribute names, or 0 when the theme sets none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme has no value; an attribute holding a
        // literal instead of a reference also yields 0 here.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context seen through the given theme. */
    public static Context wrapContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or the fallback when it sets none. */
    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Reads the attribute from the context's theme through a one-entry styled-attribute array,
        // falling back when it holds no colour.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // TypedArrays are pooled and must be recycled; finally does this even if getColor
            // throws.
            array.recycle();
        }
    }
}
