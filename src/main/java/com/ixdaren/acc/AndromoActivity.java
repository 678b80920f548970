/*
 * Base screen that fills its layout through the subclass's setContentView hook and then sets up
 * the support action bar from subclass answers: hidden when the toolbar is off, otherwise with an
 * up arrow only when a parent is reachable. Going up just finishes the screen. ActivityHelper
 * decides reachability from the subclass's list of parent class names.
 */
package com.ixdaren.acc;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class AndromoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // The theme's action bar is the toolbar.
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null here, and then neither the hide nor the
        // up-arrow setting is applied.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The parent started this screen, so going up returns to it.
        finish();
        return true;
    }

    /**
     * The inflater and flag are unused; the call only forwards to the standard one-argument menu
     * callback and returns its answer.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /**
     * Colors taken from the toolbar; -1 means no color.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    public static class ActivityHelper {
        /**
         * A parent is reachable when the activity names parent classes to return to.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // Any other activity type gives false, as does an empty array; e.g. one parent name
            // gives length 1 and true. The style argument is not read.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }
}
