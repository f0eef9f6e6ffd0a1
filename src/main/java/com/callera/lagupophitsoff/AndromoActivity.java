/*
 * Provides the shared lifecycle of the app's screens. onCreate asks the subclass for its layout,
 * installs the toolbar as action bar with Up shown when a parent screen resolves, and schedules a
 * one-off ad-load callback. onPostCreate then hands the theme's primary colour to
 * onToolbarSwatchReady, and onDestroy cancels the pending ad load. An Up press opens the first
 * declared parent with CLEAR_TOP and closes the current screen. ParentChecker tests the same
 * parent class names against the package manager.
 */
package com.callera.lagupophitsoff;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar and title, Up navigation to a
 * parent screen, and the colours of the player controls. The screens fill in the hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Ads are loaded a moment after the screen opens, so they don't hold up its first frame. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Created with the activity on its thread, so the delayed ad load runs on that thread's
     * looper, the main thread for an activity.
     */
    private final Handler handler = new Handler();
    /**
     * One shared instance, so onDestroy can remove exactly the callback that onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether one of a screen's parent screens can be opened. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True when a parent named by the screen is an activity of this app. The style names the
         * navigation the screen uses; "material" is Up in the toolbar.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // Each name is looked up as an activity component in this app's package; the first
            // that resolves returns true, and NameNotFoundException moves on to the next name.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not one of ours; try the next
                }
            }
            // Also reached for an empty name array.
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called by onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /** The toolbar's colour is known; -1 means none. The screens colour their controls from it. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called a moment after the screen opens, to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below; without the layout the toolbar lookup returns null
        // and the default action bar stays.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The Up arrow appears only when isParentReachable holds, the same check
                // onOptionsItemSelected makes before navigating.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Posted on every onCreate, so a recreated screen schedules its own ad load; it fires
        // after one second unless onDestroy removes it first.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screens have inflated their controls by now. The toolbar's colour is the theme's
        // primary colour; the text colour is left to the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        // Removing the callback keeps onDelayedAdLoad from running on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        // getSupportActionBar is null when no toolbar was installed; then only the activity title
        // changes.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /** Shows the menu the screen inflated; the flag asks for the base's own items, of which there are none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The loop returns on its first pass, so only the first parent name is used; an empty
            // array falls through to super.
            for (String className : getParentClassNamesArray()) {
                // CLEAR_TOP brings back an existing instance of the parent in the task, closing
                // the screens above it, instead of stacking a new one.
                Intent up = new Intent().setClassName(this, className).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
