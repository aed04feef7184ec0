package com.alneza.zik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen with the hooks every audio screen gives. */
    public static class Screen extends AndromoActivity {
        private static ParentChecker parentChecker = new ParentChecker();

        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    }

    @Test
    public void upGoesToTheHomeScreen() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        screen.setToolbarTitle(R.string.app_name);
        assertEquals(screen.getString(R.string.app_name), screen.getSupportActionBar().getTitle());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
