package com.github.clans.fab;

/*
 * Stand-in for the maker-modified form of the fab library's menu, not the real one: no registry
 * serves that form. It is the served com.github.clans.fab.FloatingActionMenu (fab 1.6.4) plus the
 * two setters that form had, handed on to the served class's own open-direction and
 * labels-position settings, which 1.6.4 takes only from layout attributes.
 */

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.reflect.Field;

public class AbsFloatingActionMenu extends FloatingActionMenu {
    // The served class's values: 0 opens up, 1 opens down; labels 0 on the left, 1 on the right.
    private static final int OPEN_UP = 0;
    private static final int OPEN_DOWN = 1;

    private int openDirection = OPEN_UP;

    public AbsFloatingActionMenu(Context context) {
        super(context);
    }

    public AbsFloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsFloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 0 (menu at the bottom) opens up and 1 (menu at the top) opens down. The served class has no
     * sideways opening, so 2 (right edge) and 3 (left edge) open up as well; the value is kept as
     * given.
     */
    public void setOpenDirection(int direction) {
        openDirection = direction;
        setServedSetting("mOpenDirection", direction == OPEN_DOWN ? OPEN_DOWN : OPEN_UP);
    }

    public int getOpenDirection() {
        return openDirection;
    }

    /**
     * Side of the labels: 0 left (buttons at the right edge), 1 right.
     */
    public void setOpenLabel(int labelsPosition) {
        setServedSetting("mLabelsPosition", labelsPosition);
    }

    private void setServedSetting(String fieldName, int value) {
        try {
            Field field = FloatingActionMenu.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.setInt(this, value);
            requestLayout();
        } catch (Exception e) {
            Log.e("glink", "[error] " + fieldName + ": " + e);
        }
    }
}
