package com.obmelix.nada.adzan.kids;

import org.robolectric.shadows.ShadowMediaPlayer;

// Robolectric's MediaPlayer plays any source as a 10-second track, prepared at once
final class TestMedia
{
    static final int DURATION = 10000;

    static void install()
    {
        // Every data source gets a 10000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }
}
