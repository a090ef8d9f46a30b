package com.elmetec.murotalmetodeummionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithTheTracksOfTheResourceArrays() {
        Audio625027 activity = Host.startScreen();

        assertEquals("Murotal Metode Ummi", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        TextView title = (TextView) list.getChildAt(1).findViewById(R.id.item_title);
        assertEquals("Track 2", title.getText().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof android.widget.LinearLayout);
    }
}
