/*
 * Draws one circle per page of the attached ViewPager's adapter and fills the circle of the
 * current page. setViewPager registers this view as the pager's page-change listener and reads its
 * current item; onPageSelected then updates currentPage and redraws. Scroll offsets are ignored,
 * so the highlight jumps between circles instead of sliding.
 */
package com.naver.glink.android.sdk.ui.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of a ViewPager, centered in a row; the current page's circle is filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pagePaint.setStyle(Paint.Style.FILL);
        // Half-transparent white for the other pages, opaque white for the current one.
        pagePaint.setColor(Color.parseColor("#80ffffff"));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager so it no longer moves the highlight.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // Reads the starting page, since onPageSelected fires only on later changes.
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing until a pager with an adapter is set.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }

        int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }

        // With a height of 40 and no padding, the radius is 10 and the centers are 30 apart; three
        // pages in a width of 200 start at x=70, giving centers at 70, 100 and 130.
        float radius = (getHeight() - getPaddingTop() - getPaddingBottom()) / 4f;
        float gap = radius * 3;
        float startX = (getWidth() - gap * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + gap * i, y, radius, i == currentPage ? fillPaint : pagePaint);
        }
    }

    /**
     * Left empty, so only a completed page selection moves the highlight.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
