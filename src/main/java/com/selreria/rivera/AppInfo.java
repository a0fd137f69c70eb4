package com.selreria.rivera;

import android.content.Context;

/**
 * The app's name for share texts.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The resource id of the app's label, 0 when the label is plain text.
     */
    public static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int labelResId) {
        return labelResId != 0 && labelResId != -1 ? context.getString(labelResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
