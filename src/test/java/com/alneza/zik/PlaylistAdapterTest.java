/*
 * Builds a PlaylistAdapter over a two-track playlist whose track 1 is current and playing, binds
 * it to a RecyclerView under Robolectric, and checks each row's text, the marking of the current
 * row, the tap and long-press callbacks and the null playlist case. Listener calls are collected
 * as strings in calls, so their order can be asserted in one go.
 */
package com.alneza.zik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsRowsMarksTheCurrentOneAndReportsTapsAndLongPresses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> calls = new ArrayList<>();
        Playlist playlist = new Playlist.PlaylistBuilder("id", "folder").addTracks(new String[] {"a.wav", "b.wav"},
                new String[] {"A", ""}, new String[] {"first", "second"}, new String[] {"asset", "asset"}).build();
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Playing;
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ItemContextListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio629004);
        // getItem returns null for a position outside the two tracks instead of throwing.
        assertNull(adapter.getItem(2));
        assertNull(adapter.getItem(-1));

        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Idling lets the RecyclerView lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("A", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // A blank title shows the track_has_no_title string in place of an empty text.
        assertEquals(activity.getString(R.string.track_has_no_title),
                ((TextView) second.findViewById(R.id.title)).getText().toString());
        assertEquals("second", ((TextView) second.findViewById(R.id.description)).getText().toString());
        // The current row 1 is activated and has a state icon; row 0 has neither.
        assertFalse(first.isActivated());
        assertNull(((ImageView) first.findViewById(R.id.state_icon)).getDrawable());
        assertTrue(second.isActivated());
        assertNotNull(((ImageView) second.findViewById(R.id.state_icon)).getDrawable());

        second.performClick();
        first.performLongClick();
        // A tap reports its position to the click listener, and a long press builds the context
        // menu for its row.
        assertEquals("[click 1, menu 0]", calls.toString());

        // A null playlist leaves the adapter with no rows and null items.
        adapter.setPlaylist(null);
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));
    }
}
