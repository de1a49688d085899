package com.syvebex.ringtonedoraemonoffline;

import android.content.Context;

/** The app's name, for the texts a screen shares, and the theme it runs in. */
public final class AppNameResolver {

    private AppNameResolver() {
    }

    /** The app's label; it reads the same in every theme. */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The app's theme. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
