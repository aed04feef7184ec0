/*
 * Calls the track info runnables and TrackInfoLoadCallback by hand on freshly set-up screens, then
 * checks the screen fields, the latest toast and the latest dialog message. Every test shares the
 * item defined below and gets a bound AudioService from setUp. Each screen opened through open()
 * is kept and taken down in tearDown.
 */
package com.alneza.zik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The track info callbacks' failure paths that the screens' job tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoFallbackTest {
    /**
     * The expected strings depend on this item: "Gone|Lost" is its title and description, and
     * "Gone" is formatted into the could-not-open message.
     */
    private final AudioItem item = new AudioItem("gone.wav", AudioItem.TrackType.ASSET, "Gone", "Lost");

    /**
     * Holds every controller that open() creates, so tearDown can take each one through pause,
     * stop and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test gets a newly created AudioService's binder for bindService, registered before
        // any screen is set up.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
    }

    /** 09: an asset that cannot be opened shows the item's own info and the alert of 09's inline branch. */
    @Test
    public void unopenedAssetShowsTheItemAndAnAlert() {
        Audio629009 screen = open(Audio629009.class);
        // run() is called directly on the test thread rather than posted, so its effects are
        // visible on the next line.
        new Audio629009_EmptyTrackInfoRunnable(screen, item).run();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Gone|Lost", screen.trackInfoTitle + "|" + screen.trackInfoDescription);
        // The alert text must equal the could_not_open_message string formatted with the item's
        // title.
        assertEquals(screen.getString(R.string.could_not_open_message, "Gone"), alert());
    }

    @Test
    public void noItemGivesAToastAndAnAlert() {
        Audio629009 screen = open(Audio629009.class);
        new Audio629009_TrackInfoErrorRunnable(screen).run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.could_not_get_item_message), alert());
    }

    /** One callback serves 08 and 17; only codes -1 and -3 mark a status page as bad. */
    @Test
    public void onlyLastingErrorsMarkAStreamBad() {
        Audio629008 a = open(Audio629008.class);
        Audio629017 b = open(Audio629017.class);
        // Code -2 is given to both screens first; the two nulls that follow show it marks neither
        // one.
        new TrackInfoLoadCallback(a, item).onError("u", -2);
        new TrackInfoLoadCallback(b, item).onError("u", -2);
        assertNull(a.lastErrorHtml);
        assertNull(b.lastBadHtml);
        new TrackInfoLoadCallback(a, item).onError("u1", -1);
        new TrackInfoLoadCallback(b, item).onError("u3", -3);
        // Both fields are joined into one assertion: 08 keeps "u1" from code -1 and 17 keeps "u3"
        // from code -3.
        assertEquals("u1 u3", a.lastErrorHtml + " " + b.lastBadHtml);
    }

    /** Stopped after the test, so that no receiver of theirs outlives it. */
    private <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : screens) {
            // The lifecycle is run in pause, stop, destroy order, matching how an activity is
            // normally torn down.
            controller.pause().stop().destroy();
        }
    }

    private static String alert() {
        // This reads the message view of the latest dialog and fails with a NullPointerException
        // if no dialog has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
