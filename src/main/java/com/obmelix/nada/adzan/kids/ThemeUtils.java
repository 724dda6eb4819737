/*
 * Resolves theme attributes for a context: resource ids and raw colour data come from the theme's
 * resolveAttribute, and text colours come from readColor's one-attribute styled array. Each method
 * falls back to a default when the attribute is missing.
 */
package com.obmelix.nada.adzan.kids;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

// Reads colours and styles from the current theme
public final class ThemeUtils
{
    private ThemeUtils() {}

    public static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getAttrColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // The fallback -1 has the same bits as 0xFFFFFFFF, which is opaque white, so a missing
        // attribute cannot be told apart from a white value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context)
    {
        return readColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    public static int getSecondaryTextColor(Context context, int defaultColor)
    {
        return readColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int readColor(Context context, int attr, int defaultColor)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defaultColor);
        // Recycle only after getColor, because the array cannot be used once it is returned to the
        // pool.
        a.recycle();
        return color;
    }
}
