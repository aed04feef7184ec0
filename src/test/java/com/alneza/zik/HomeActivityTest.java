/*
 * Checks that HomeActivity lists sixteen screens, titled from their string resources, and that
 * tapping an entry starts that entry's activity.
 */
package com.alneza.zik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheSixteenScreensAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = home.getListView();
        assertEquals(16, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio629004_activity_title), list.getAdapter().getItem(0));
        assertEquals(home.getString(R.string.Audio629019_activity_title), list.getAdapter().getItem(15));

        // Position 2 is the third entry and opens Audio629006, so the list order and the started
        // classes must stay in step.
        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.alneza.zik.Audio629006", started.getComponent().getClassName());
    }
}
