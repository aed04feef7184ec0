package com.alneza.zik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Every screen ships at least two asset tracks whose WAV files lie in the folder its code builds. */
    @Test
    public void eachScreenHasAssetTonesInItsFolder() throws Exception {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        Resources res = activity.getResources();
        for (int n = 4; n <= 19; n++) {
            String screen = String.format("Audio6290%02d", n);
            String[] files = res.getStringArray(res.getIdentifier(screen + "_track_files", "array", "com.alneza.zik"));
            String[] types = res.getStringArray(res.getIdentifier(screen + "_track_types", "array", "com.alneza.zik"));
            assertTrue(files.length >= 2);
            assertEquals(files.length, types.length);
            assertEquals(files.length, res.getStringArray(res.getIdentifier(screen + "_track_titles", "array", "com.alneza.zik")).length);
            assertEquals(files.length, res.getStringArray(res.getIdentifier(screen + "_track_descriptions", "array", "com.alneza.zik")).length);
            for (int i = 0; i < files.length; i++) {
                assertEquals("asset", types[i]);
                InputStream in = activity.getAssets().open(screen + "/playlist_1074933_794668_" + screen.substring(5) + "/" + files[i]);
                byte[] head = new byte[4];
                assertEquals(4, in.read(head));
                in.close();
                assertArrayEquals("RIFF".getBytes("US-ASCII"), head);
            }
        }
    }

    /** The screen layout holds the views the activities look up, and the refresh item can show its spinner. */
    @Test
    public void layoutsAndMenuHoldWhatTheCodeUses() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        activity.setContentView(R.layout.audio_main);
        ((ViewStub) activity.findViewById(R.id.music_controls)).inflate();
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        for (int id : new int[] {R.id.recycler, R.id.contentAdLayout, R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title}) {
            assertTrue(activity.findViewById(id) != null);
        }
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.audio_list_options_menu);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertTrue(MenuItemCompat.expandActionView(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(activity.getLayoutInflater().inflate(R.layout.audio_track_info, null) instanceof ScrollView);
    }
}
