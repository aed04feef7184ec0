/*
 * Creates an AudioService and registers its binder, then sets up the home screen and prints every
 * item in its list adapter. It clicks the first row, builds and sets up whichever activity that
 * click started, and prints the title text of each track row in that activity's recycler.
 */
package com.alneza.zik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start example: starts the app's home screen under Robolectric, prints what it lists,
 * then opens the first screen and prints its track list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Robolectric binds no service by itself: the host hands the screens a running AudioService.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // The binder from onBind(null) is what bindService hands back for this component name. It
        // is registered before setupActivity so that any bind made while the screens start
        // receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(null));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListAdapter screens = home.getListView().getAdapter();
        for (int i = 0; i < screens.getCount(); i++) {
            System.out.println(screens.getItem(i));
        }
        shadowOf(home.getListView()).performItemClick(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The started class is resolved by name from the intent's component, so this works
        // whichever screen row 0 opens. asSubclass throws ClassCastException if that class is not
        // an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        RecyclerView tracks = Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.recycler);
        // Row 0's label serves as the heading for the track list printed below it.
        System.out.println(screens.getItem(0) + ":");
        // getChildCount covers only the rows the RecyclerView has laid out, not every item in its
        // adapter.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println("  " + ((TextView) tracks.getChildAt(i).findViewById(R.id.title)).getText());
        }
    }
}
