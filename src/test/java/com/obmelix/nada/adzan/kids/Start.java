/*
 * main runs this class under RobolectricTestRunner itself, printing the trace of any failure, and
 * then exits. The test installs Host and resolves the launcher activity from the package manager's
 * answer for MAIN and LAUNCHER in the app's package. It then builds that activity and prints its
 * visible texts. The optional second screen is built from the intent the tap started, given three
 * seconds of Host.run, and printed the same way.
 */
package com.obmelix.nada.adzan.kids;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

// Starts the app under Robolectric from the manifest's launcher activity and prints what its screen shows;
// -Dopen=<title> then taps that entry and prints the screen it opens.
@RunWith(RobolectricTestRunner.class)
public class Start
{
    public static void main(String[] args) throws Exception
    {
        RunNotifier notifier = new RunNotifier();
        notifier.addListener(new RunListener() {
            @Override
            public void testFailure(Failure failure)
            {
                // Failures appear only as printed traces.
                System.out.println(failure.getTrace());
            }
        });
        new RobolectricTestRunner(Start.class).run(notifier);
        // The process exits with status 0 whether or not the test failed.
        System.exit(0);
    }

    @Test
    public void start() throws Exception
    {
        Host.install();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that matches is used. If the manifest declares none, get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).setup().get();
        print(activity);
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty()) {
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            for (int i = 0; i < list.getCount(); i++) {
                if (open.equals(list.getItemAtPosition(i))) {
                    // Every entry whose text equals the property is tapped.
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // The screen gets three seconds for its services and loading to run before it is
            // printed, because the condition never holds.
            Host.run(3000, () -> false);
            print(screen);
        }
    }

    static void print(Activity activity)
    {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    private static void printTexts(View view, String indent)
    {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // The indent never grows, so the texts print flat, in depth-first order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
