/*
 * Supplies the app's theme colour from the colorPrimary attribute of the context's theme, and the
 * app's name from the app_name string resource.
 */
package com.obmelix.nada.adzan.kids;

import android.content.Context;

// The app's name and theme colour
public final class AppInfo
{
    private AppInfo() {}

    public static int getThemeColor(Context context)
    {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    public static String getAppName(Context context, int themeColor)
    {
        return context.getString(R.string.app_name);
    }
}
