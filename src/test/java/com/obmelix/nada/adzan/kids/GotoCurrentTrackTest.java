package com.obmelix.nada.adzan.kids;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Job 6 on the screens that bring the playing track into view (Go to current track, options menu)
@RunWith(RobolectricTestRunner.class)
public class GotoCurrentTrackTest
{
    private static final Class<?>[] SCREENS = {Audio209694.class, Audio209699.class, Audio209706.class, Audio209711.class};

    @Before
    public void setUp() throws Exception
    {
        Host.install();
    }

    private static void layOut(RecyclerView list)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 150);
    }

    @Test
    public void bringsThePlayingTrackIntoView()
    {
        AudioService service = (AudioService) Host.service(AudioService.class.getName());
        for (Class<?> screen : SCREENS) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            assertTrue(Host.run(8000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6));

            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(R.id.goto_current_track);
            assertEquals(screen.getSimpleName(), activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            layOut(list);
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            assertTrue(Host.run(3000, () -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1));
            LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
            layout.scrollToPositionWithOffset(5, 0);
            layOut(list);
            assertTrue(layout.findFirstVisibleItemPosition() > 1);

            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(R.id.goto_current_track);
            layOut(list);
            assertNull(screen.getSimpleName(), ShadowToast.getTextOfLatestToast());
            assertEquals(screen.getSimpleName(), 1, layout.findFirstVisibleItemPosition());

            activity.startService(new android.content.Intent(service.getStopAction(), null, activity, AudioService.class));
            assertTrue(Host.run(2000, service::isStopped));
        }
    }
}
