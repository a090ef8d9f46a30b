/*
 * Boots the app's launcher activity under Robolectric and prints a plain-text snapshot of its
 * screen: the action bar title, each laid-out playlist row, the now-playing line and the visible
 * control buttons. The two service classes go to Host.service before the activity is built, and
 * Host.pump runs between setup and the reads.
 */
package com.elmetec.murotalmetodeummionline;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the manifest's launcher screen under Robolectric, with the host's part (Host), and
 * prints what it shows. Not a test: run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The activity class comes from the launch intent's component, so this follows whatever
        // the manifest marks as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Host.service(AudioService.class);
        Host.service(AudioCacheService.class);
        // setup() takes the activity through create, start and resume.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        Host.pump();

        System.out.println("== " + ((Audio625027) screen).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView has no child rows until measured and laid out; the fixed 480x800 box
        // means only rows fitting that height get printed.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println((i + 1) + ". " + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
        }
        System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + "  [" + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total) + "]");
        // The controls are every sibling of the play button in its parent.
        ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.play).getParent();
        StringBuilder controls = new StringBuilder("Controls:");
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            // Hidden buttons are left out of the list.
            if (button.getVisibility() == View.VISIBLE)
                controls.append(" [").append(button.getContentDescription()).append("]");
        }
        System.out.println(controls);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
