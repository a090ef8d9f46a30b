/*
 * Opens the first screen at a phone's size and checks what it shows before anything plays: the
 * title, the three rows from the resource arrays, the idle controls and their layout. The tests
 * fix the colours in the checks: the toolbar and the controls use a single green background, and
 * the text on them must be another colour. Every visible control button must lie within the
 * screen's width.
 */
package com.elmetec.murotalmetodeummionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /** A phone's screen: w360dp-h640dp-xhdpi is 720 x 1280 px. */
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @Test
    public void opensWithTheTracksOfTheResourceArrays() {
        Audio625027 activity = Host.startScreen();

        assertEquals("Murotal Metode Ummi", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is measured and laid out so its rows exist as children; child 1 is the second
        // row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        TextView title = (TextView) list.getChildAt(1).findViewById(R.id.item_title);
        assertEquals("Track 2", title.getText().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof android.widget.LinearLayout);

        // As a phone shows it: text differs in colour from what is behind it, controls fit.
        View decor = activity.getWindow().getDecorView();
        // Lays out the whole window at exactly 720 x 1280 px, the size the qualifiers give, so
        // positions are real screen pixels.
        decor.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        // Opaque dark green as ARGB, the background that both the toolbar and the controls are
        // compared against.
        int green = 0xFF1B5E20;
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(green, ((ColorDrawable) toolbar.getBackground()).getColor());
        int titles = 0;
        // The toolbar must hold exactly one TextView with the app title, and its text colour must
        // differ from the green.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && "Murotal Metode Ummi".equals(((TextView) child).getText().toString())) {
                assertNotEquals(green, ((TextView) child).getCurrentTextColor());
                titles++;
            }
        }
        assertEquals(1, titles);
        View controls = activity.findViewById(R.id.music_controls);
        assertEquals(green, ((ColorDrawable) controls.getBackground()).getColor());
        assertNotEquals(green, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        int[] location = new int[2];
        // Buttons that are not visible, such as pause while idle, are skipped. Each visible one
        // must have a width and fit between x = 0 and x = 720.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View button = activity.findViewById(id);
            if (button.getVisibility() != View.VISIBLE)
                continue;
            button.getLocationInWindow(location);
            assertTrue(button.getWidth() > 0);
            assertTrue(location[0] >= 0 && location[0] + button.getWidth() <= 720);
        }
    }
}
