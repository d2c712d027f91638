/*
 * Base activity for the app's screens that fixes the order of setup. onCreate lets the subclass
 * set its layout, then turns on the action bar's Up arrow only when isParentReachable() holds.
 * onPostCreate runs after the subclass's own onCreate and calls onToolbarSwatchReady(-1, -1) and
 * then onDelayedAdLoad(). Up is handled here by starting the first name from
 * getParentClassNamesArray() and finishing this screen. SharedActivityHelper gives subclasses a
 * ready answer for isParentReachable() by asking the package manager about that first name.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the screen's content view and action bar, goes Up to the parent
 * screen and calls the toolbar and ad hooks once the screen's own onCreate is done.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached.
     */
    public static class SharedActivityHelper {

        /**
         * Returns true when the first class of the screen's getParentClassNamesArray() is an
         * activity of this app. The style name is not used.
         */
        public boolean isReachable(Context context, String style) {
            // The cast requires the context to be an AndromoActivity; any other Context throws
            // ClassCastException here.
            String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
            // No parent names means no Up arrow and no Up navigation.
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // Only the first name is checked, and the ComponentName places it in this app's
                // package. getActivityInfo throws NameNotFoundException when no activity of that
                // name is declared in the manifest.
                context.getPackageManager().getActivityInfo(new ComponentName(context, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /** Returns the activity's name, to be used for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** Returns a general type string, to be used for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen colours its window itself; nothing in this class reads it.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /** Returns the names of the parent classes in the navigation hierarchy. */
    protected abstract String[] getParentClassNamesArray();

    /** Returns true if the activity is a secondary activity that shows detail information. */
    protected abstract boolean isDetailActivity();

    /** Returns true if the parent of this activity can be reached. */
    protected abstract boolean isParentReachable();

    /** Returns true if this activity should display a toolbar. */
    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate before it returns. */
    protected abstract void setContentView();

    /**
     * Called after the screen's onCreate with the toolbar's colors, -1 for each when there is no
     * swatch.
     */
    protected abstract void onToolbarSwatchReady(int statusBarColor, int toolbarIconsColor);

    /** Called after the screen's onCreate; the screens load their ads here. */
    protected void onDelayedAdLoad() {
    }

    /** Called by the screens at the end of onCreateOptionsMenu(Menu). */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        // Returning true keeps the inflated menu shown; subclasses pass this value back from
        // onCreateOptionsMenu(Menu).
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in before getSupportActionBar(), which returns null when the theme and
        // layout give no action bar; the Up arrow is then simply not set.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 for both colors means no swatch, so subclasses fall back to their theme colors; this
        // hook always runs before the ad hook.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is taken only when the parent is reachable; otherwise the base class handles the
        // item.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            // isParentReachable() has just confirmed the array is non-empty, so the first entry
            // exists; it is started by class name within this package.
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP reuses a parent already on the back stack and drops the screens above it,
            // and finish() removes this one even when the parent was not on the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the action bar's title. */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }
}
