package com.obmelix.nada.adzan.kids;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad network, which is not rebuilt: it shows no ad and leaves the ad layout empty
public final class AdHelper
{
    private AdHelper() {}

    public static void loadAd(Activity activity, LinearLayout adLayout) {}

    public static void refresh() {}

    public static void resume() {}
}
