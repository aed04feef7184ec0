package com.alneza.zik;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start example: starts the app's home screen under Robolectric and prints what it lists. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListAdapter screens = home.getListView().getAdapter();
        for (int i = 0; i < screens.getCount(); i++) {
            System.out.println(screens.getItem(i));
        }
    }
}
