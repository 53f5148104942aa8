package com.pelrevo.rizak;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, makes the layout's toolbar the
 * support action bar (with Up only when a parent screen is reachable), sets its title and finishes
 * the screen on Up.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private Toolbar toolbar;

    /**
     * Decides whether a screen has a parent to go Up to: the screens are the classes listed in
     * the activity's getParentClassNamesArray() (activity_000_classes), and any class there other
     * than the activity itself is a parent it can reach.
     */
    public static class ParentChecker
    {
        /**
         * The variant names the UI style the caller runs in; the check is the same for every
         * variant.
         */
        public boolean isReachable(AndromoActivity activity, String variant)
        {
            String thisClassName = activity.getClass().getName();
            String pkgName = activity.getPackageName() + ".";
            for (String className : activity.getParentClassNamesArray())
            {
                if (!thisClassName.equals(pkgName + className))
                    return true;
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * The class names, without the package, of the app's screens.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled())
        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable())
                    actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int titleId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleId);
        else if (toolbar != null)
            toolbar.setTitle(titleId);
        else
            setTitle(titleId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) once it has filled the menu. With
     * defaultHandling true the platform's own handling decides; otherwise the filled menu is
     * shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean defaultHandling)
    {
        if (defaultHandling)
            return super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for loading ads after the screen is up; nothing to do here.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Hook called with the toolbar's colour and its title text colour (-1 when none); nothing to
     * do here.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchRgb, int titleTextSwatchRgb)
    {
    }
}
