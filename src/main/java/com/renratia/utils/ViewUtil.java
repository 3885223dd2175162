package com.renratia.utils;

import android.view.View;
import android.view.ViewGroup;

public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * Follows the first child down while it is a ViewGroup with children, and returns the view
     * where it stops.
     */
    public static View getLeafView(ViewGroup group) {
        View view = group;
        while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return view;
    }
}
