/*
 * Checks the launcher list against MainActivity.SCREENS under Robolectric, after Host.install has
 * made the services bindable. For each screen it taps that row, builds the activity from the
 * intent the tap started, checks the toolbar title and presses Up.
 */
package com.obmelix.nada.adzan.kids;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    @Before
    public void setUp() throws Exception
    {
        Host.install();
    }

    // Job A: the start lists every screen by its title, opens the one tapped, and Up returns to it
    @Test
    public void listsOpensAndReturns()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals(MainActivity.SCREENS.length, list.getCount());
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            // The title comes from a string named after the class, so a screen FooActivity needs
            // FooActivity_activity_title. The same string must be both the list row's text and the
            // opened screen's title.
            String title = main.getString(main.getResources().getIdentifier(MainActivity.SCREENS[i].getSimpleName() + "_activity_title", "string", main.getPackageName()));
            assertEquals(title, list.getItemAtPosition(i));
            shadowOf(list).performItemClick(i);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(MainActivity.SCREENS[i].getName(), opened.getComponent().getClassName());

            AndromoActivity screen = Robolectric.buildActivity(MainActivity.SCREENS[i].asSubclass(AndromoActivity.class), opened).setup().get();
            assertEquals(title, screen.getTitle().toString());
            // Up is the home menu item. It must start MainActivity and also finish the screen.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }
}
