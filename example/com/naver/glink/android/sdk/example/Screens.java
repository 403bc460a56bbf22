package com.naver.glink.android.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives the main looper while the SDK's requests run, and reads what its screen shows.
 */
public class Screens {

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void until(Callable<Boolean> condition) {
        // The deadline is checked after each looper pass, so a condition that already holds
        // returns without waiting.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Under Robolectric, main-looper tasks run only when idled. Without this,
                // delivered answers would never reach the screen.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the screen did not get there in time");
                }
                // A short pause between passes gives the request threads time to answer.
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            // Assertion errors pass through unchanged. Any other exception from the condition is
            // wrapped, so callers need no throws clause.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The SDK's root view over the game, or null when the SDK is not shown.
     */
    public static View root(Activity activity) {
        // The tag must match the SDK's root fragment tag. This is null when the fragment is not
        // added, or when its view is not created yet.
        Fragment root = activity.getFragmentManager().findFragmentByTag("glink.root.fragment");
        return root == null ? null : root.getView();
    }

    /**
     * The texts of the shown text views under the view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * The first view of that class under the view, depth first.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children. The result is null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * True only for an exact match of a whole text; false while the SDK is not shown.
     */
    public static boolean shows(Activity activity, String text) {
        View root = root(activity);
        return root != null && texts(root).contains(text);
    }

    private static void collect(View view, List<String> texts) {
        // Invisible and gone views are skipped together with everything under them. Empty texts
        // are left out.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
