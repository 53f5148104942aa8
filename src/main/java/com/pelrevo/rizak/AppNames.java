package com.pelrevo.rizak;

import android.content.Context;
import android.content.res.Resources;

/**
 * Names the app's screens for display.
 */
public class AppNames
{
    /**
     * The title of the screen at activityIndex in activity_000_classes: the string resource
     * "&lt;ClassName&gt;_activity_title". Without a valid index or that string, the app's label.
     */
    public static String getActivityName(Context context, int activityIndex)
    {
        Resources res = context.getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classNames.length)
        {
            int titleId = res.getIdentifier(classNames[activityIndex] + "_activity_title", "string",
                context.getPackageName());
            if (titleId != 0)
                return res.getString(titleId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
