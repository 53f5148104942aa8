/*
 * Stand-in for the ad service: it loads no ad and leaves the content-ad layout empty.
 */
package com.pelrevo.rizak;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader
{
    /**
     * Would fill layout with a content ad; the stand-in leaves it empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    /**
     * Would drop the loaded ad so the next load fetches a new one; there is none here.
     */
    public static void reset()
    {
    }
}
