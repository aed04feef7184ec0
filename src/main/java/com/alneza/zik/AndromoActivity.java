/*
 * Base for the audio screens. onCreate sets the subclass's layout and installs R.id.toolbar as the
 * support action bar when the toolbar is enabled and present. It shows the Up arrow when
 * isParentReachable says so. Pressing Up asks ParentChecker.findParent for the first listed class
 * that loads as an Activity, is not this screen and resolves. That parent is started with
 * FLAG_ACTIVITY_CLEAR_TOP, and this screen then finishes.
 */
package com.alneza.zik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets their layout and toolbar and takes the Up arrow to the first
 * reachable parent named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Gets the array of parent class names, used when navigating up. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Determines if this activity has a viable "up" path. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout, which holds the Toolbar R.id.toolbar. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before findViewById, which finds the toolbar only once the layout is in
        // place. A layout without R.id.toolbar yields null and skips all action bar setup.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            if (isParentReachable()) {
                // getSupportActionBar is not null right after setSupportActionBar. The arrow
                // follows isParentReachable alone, not the lookup that onOptionsItemSelected does
                // on a tap.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** The subclasses add their own items; showIfRoom is the base items' flag (it has none). */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showIfRoom) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On Up, a found parent is started with FLAG_ACTIVITY_CLEAR_TOP, which clears the screens
        // above an existing copy of it. With no parent the screen still finishes. Returning true
        // consumes the item, while other items go to the framework.
        if (item.getItemId() == android.R.id.home) {
            Class<? extends Activity> parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when the ad is delayed; without an ad network nothing calls it. */
    public void onDelayedAdLoad() {
    }

    /**
     * A background of -1 leaves the toolbar color and bottom bar unchanged; the swatch is applied
     * either way. Without a palette source nothing calls it.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
    }

    /** Tells whether a screen's Up arrow leads anywhere. */
    public static class ParentChecker {

        /** True when a parent class names an activity of this app other than the screen itself. */
        public boolean isReachable(AndromoActivity activity, String navStyle) {
            return findParent(activity) != null;
        }

        /**
         * Checks the names in array order and returns the first that qualifies, or null if none
         * does, including for an empty array. Example: take a name that fails Class.forName, then
         * this screen's own class, then a resolvable activity. The first is caught and skipped,
         * the second equals getClass() and is skipped, and the third is returned.
         */
        static Class<? extends Activity> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<? extends Activity> parent = Class.forName(name).asSubclass(Activity.class);
                    // resolveActivity gives null for a class the package manager cannot match to a
                    // declared activity, so such a name is passed over too.
                    if (parent != activity.getClass() && activity.getPackageManager().resolveActivity(
                            new Intent(activity, parent), 0) != null) {
                        return parent;
                    }
                } catch (ClassNotFoundException | ClassCastException e) {
                    // Not a usable parent; try the next name.
                }
            }
            return null;
        }
    }
}
