package com.pelrevo.rizak;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads resource ids and colours from a context's theme.
 */
public class ThemeUtils
{
    /**
     * The resource id the theme's attribute refers to, 0 when it has none.
     */
    public static int getResourceId(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour (android:textColorPrimary), black when it has none.
     */
    public static int getTextColor(Context context)
    {
        ColorStateList colors = getColorStateList(context, android.R.attr.textColorPrimary);
        return colors != null ? colors.getDefaultColor() : Color.BLACK;
    }

    /**
     * The theme's secondary text colour (android:textColorSecondary); without one, the accent
     * colour at the secondary text alpha (54%).
     */
    public static int getSecondaryColor(Context context, int accentColor)
    {
        ColorStateList colors = getColorStateList(context, android.R.attr.textColorSecondary);
        if (colors != null)
            return colors.getDefaultColor();
        return (accentColor & 0x00ffffff) | 0x8a000000;
    }

    /**
     * The colour the theme's attribute resolves to, 0 when it has none.
     */
    public static int getColor(Context context, int attr)
    {
        ColorStateList colors = getColorStateList(context, attr);
        return colors != null ? colors.getDefaultColor() : 0;
    }

    private static ColorStateList getColorStateList(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        ColorStateList colors = a.getColorStateList(0);
        a.recycle();
        return colors;
    }
}
