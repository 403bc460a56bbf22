package com.github.clans.fab;

/*
 * Stand-in for the maker-modified form of the fab library's menu, not the real one: no registry
 * serves that form. It is the served com.github.clans.fab.FloatingActionMenu (fab 1.6.4) plus what
 * that form had beyond it: setters for the open direction and the labels' side, handed on to the
 * served class's own settings (which 1.6.4 takes only from layout attributes), and the two
 * sideways directions, which the served class lacks and this class lays out itself.
 */

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;

public class AbsFloatingActionMenu extends FloatingActionMenu {
    // 0 and 1 are the served class's own values (up, down); 2 and 3 open to the left and right.
    private static final int OPEN_UP = 0;
    private static final int OPEN_DOWN = 1;
    private static final int OPEN_LEFT = 2;
    private static final int OPEN_RIGHT = 3;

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
     * 0 opens up from the bottom, 1 down from the top, 2 to the left from the right edge and 3 to
     * the right from the left edge; sideways the menu button sits at mid-height.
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

    private boolean isSideways() {
        return openDirection == OPEN_LEFT || openDirection == OPEN_RIGHT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The row of buttons needs the whole width.
        if (isSideways()) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getMeasuredHeight());
        }
    }

    /**
     * Sideways: the menu button at mid-height of the opening edge, the items in a row from it, the
     * last item nearest, as the served class stacks them, each with its label under it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!isSideways()) {
            return;
        }

        ImageView menuIcon = getMenuIconView();
        // The served class adds its menu button, then the icon over it, after the items.
        View menuButton = getChildAt(indexOfChild(menuIcon) - 1);
        int centerY = (b - t) / 2;
        int x = openDirection == OPEN_LEFT
                ? r - l - getPaddingRight() - menuButton.getMeasuredWidth()
                : getPaddingLeft();
        layoutAt(menuButton, x, centerY);
        layoutAt(menuIcon, x + (menuButton.getMeasuredWidth() - menuIcon.getMeasuredWidth()) / 2, centerY);

        int nextX = openDirection == OPEN_LEFT ? x : x + menuButton.getMeasuredWidth();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == menuButton || child == menuIcon || !(child instanceof FloatingActionButton)) {
                continue;
            }
            if (openDirection == OPEN_LEFT) {
                nextX -= child.getMeasuredWidth();
                layoutAt(child, nextX, centerY);
            } else {
                layoutAt(child, nextX, centerY);
                nextX += child.getMeasuredWidth();
            }
            placeLabelBelow((FloatingActionButton) child);
        }
    }

    /** Sideways, an item's label sits centred under it. */
    private void placeLabelBelow(FloatingActionButton button) {
        View label = button.getLabelView();
        if (label == null) {
            return;
        }
        int left = button.getLeft() + (button.getMeasuredWidth() - label.getMeasuredWidth()) / 2;
        label.layout(left, button.getBottom(), left + label.getMeasuredWidth(), button.getBottom() + label.getMeasuredHeight());
    }

    private void layoutAt(View child, int left, int centerY) {
        int top = centerY - child.getMeasuredHeight() / 2;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }
}
