package com.naver.glink.android.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame of the SDK window whose opacity the transparency seek bar sets.
 */
public class TransparentGlinkLayout extends FrameLayout {

    public static final int MAX_ALPHA = 255;

    private int windowAlpha = MAX_ALPHA;

    public TransparentGlinkLayout(Context context) {
        super(context);
    }

    public TransparentGlinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentGlinkLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param alpha 0 (invisible) to MAX_ALPHA (opaque)
     */
    public void setWindowAlpha(int alpha) {
        // Out-of-range values are clamped: 300 becomes 255 and -5 becomes 0.
        windowAlpha = Math.max(0, Math.min(MAX_ALPHA, alpha));
        // Maps 0..255 to view alpha 0..1; 128 gives about 0.5.
        setAlpha(windowAlpha / (float) MAX_ALPHA);
    }
}
