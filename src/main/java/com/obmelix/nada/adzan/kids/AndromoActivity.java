/*
 * Supplies the shared start-up and Up-navigation logic for app screens that subclass it. onCreate
 * calls the subclass's setContentView() and then installs the layout's toolbar as the action bar,
 * but only when isToolbarEnabled() is true and the layout has a toolbar. onPostCreate passes the
 * theme's primary color to onToolbarSwatchReady so subclasses can tint their own views after
 * creation. For Up, the subclass supplies candidate parent class names. ParentChecker resolves the
 * first one that loads, and that class decides both whether the Up arrow is shown and where Up
 * leads.
 */
package com.obmelix.nada.adzan.kids;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// The AppCompat base of every screen: content view, toolbar and Up navigation to the parent screen
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Subclasses inflate their layout here. onCreate calls it before looking up R.id.toolbar, so
     * the toolbar lookup depends on the layout already being set.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Fully qualified class names, tried in array order by ParentChecker. A null array, or one
     * where no name loads, means the screen has no Up target.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Receives the theme's primary color and -1 as the text color from onPostCreate. The default
     * does nothing; overriders must treat -1 as "no text color supplied".
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        // The cast yields null when the layout has no view with this id, and the next check
        // tolerates that by skipping action bar setup.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The Up arrow appears only if a parent screen class can actually be loaded.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The text color -1 means none was picked, so receivers fall back to their own
            // theme-based color.
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    // Registers a receiver of this app's own broadcasts, as AudioCacheService does: not exported from Android 13 on,
    // and below it open only to senders holding this app's signature permission
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, "com.obmelix.nada.adzan.kids.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the id the action bar gives the Up arrow.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.getParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // With CLEAR_TOP and SINGLE_TOP, an instance of the parent already on the back
                // stack is brought forward and the screens above it are removed, instead of a
                // second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // finish() runs whether or not a parent was found, so Up always closes this screen and
            // reports the item as handled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Finds the first parent screen named by the screen that can be loaded
    public static class ParentChecker
    {
        /**
         * Returns the first class that Class.forName loads and silently skips names that fail.
         * Example: for ["x.Missing", "x.Home"], the first lookup throws, the second succeeds, and
         * Home's class is returned. It returns null for a null array or when nothing loads.
         */
        static Class<?> getParentClass(AndromoActivity activity)
        {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // try the next one
                    }
                }
            }
            return null;
        }

        /**
         * navigationStyle is not consulted; reachability depends only on whether getParentClass
         * finds a loadable class.
         */
        public boolean isParentReachable(AndromoActivity activity, String navigationStyle)
        {
            return getParentClass(activity) != null;
        }
    }
}
