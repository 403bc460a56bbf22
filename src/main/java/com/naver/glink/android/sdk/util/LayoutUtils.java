/*
 * Converts dp to pixels using the SDK's current activity, and adjusts size, margins and
 * RelativeLayout rules on a view's existing layout params. Conversions return 0 while no activity
 * is current. Through pickValue, setSize and setMargins treat MATCH_PARENT (-1) as keep the
 * current value.
 */
package com.naver.glink.android.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;

import java.util.List;

public class LayoutUtils {

    public static int dpToPx(float dp) {
        Activity activity = GlinkSdk.getCurrentActivity();
        if (activity == null) {
            return 0;
        }

        // The float result is truncated, so 3dp at density 1.5 gives 4 px, not 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    /**
     * isActive (the landscape layout) picks the landscape value, otherwise the portrait one.
     */
    public static int dpToPxAdaptive(float portraitDp, float landscapeDp) {
        Activity activity = GlinkSdk.getCurrentActivity();
        if (activity == null) {
            return 0;
        }

        float dp = GlinkSdk.isActive() ? landscapeDp : portraitDp;
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    public static void setSize(View view, int width, int height) {
        // The view must already have layout params, for example from being inflated with a parent
        // or added to one.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // For example, setSize(v, 100, -1) sets the width to 100 and leaves the height as it was;
        // MATCH_PARENT itself cannot be set through this method.
        lp.width = pickValue(width, lp.width);
        lp.height = pickValue(height, lp.height);
        view.setLayoutParams(lp);
    }

    static int pickValue(int newVal, int oldVal) {
        return newVal != ViewGroup.LayoutParams.MATCH_PARENT ? newVal : oldVal;
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        // Only LinearLayout and RelativeLayout params are changed; a view under any other kind of
        // parent is left as it is.
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;
            params.setMargins(
                    pickValue(left, params.leftMargin),
                    pickValue(top, params.topMargin),
                    pickValue(right, params.rightMargin),
                    pickValue(bottom, params.bottomMargin));
            view.setLayoutParams(params);
        } else if (lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;
            params.setMargins(
                    pickValue(left, params.leftMargin),
                    pickValue(top, params.topMargin),
                    pickValue(right, params.rightMargin),
                    pickValue(bottom, params.bottomMargin));
            view.setLayoutParams(params);
        }
    }

    public static void addRules(View view, List<Integer> rules) {
        // The cast throws unless the view holds RelativeLayout params; each rule is added as a
        // verb without an anchor view.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        for (Integer rule : rules) {
            lp.addRule(rule, RelativeLayout.TRUE);
        }
        view.setLayoutParams(lp);
    }

    public static View createEmptySpace(Context context, ViewGroup parent, int height, @DrawableRes int backgroundColor) {
        // Inflating against parent with attachToRoot false gives the view parent-typed layout
        // params without adding it, so the caller must attach it.
        View view = LayoutInflater.from(context).inflate(R.layout.item_empty_space, parent, false);
        // Passing -1 keeps the inflated width; backgroundColor is a drawable resource id applied
        // as the background.
        setSize(view, -1, height);
        view.setBackgroundResource(backgroundColor);
        return view;
    }
}
