/*
 * Abstract base for home banner views: subclasses supply createView and bindBanner, and the public
 * methods forward to them with the activity passed as the Context. Extending SmallTouchView means
 * a tap counts only when the finger stays within the touch slop.
 */
package com.naver.glink.android.sdk.ui.home;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.ui.widget.SmallTouchView;

/**
 * Home banner view: inflateView adds the subclass's view once, bind shows a banner in it; a tap
 * posts BannerClickEvent on the bus.
 */
public abstract class AbsHomeBanner extends SmallTouchView {

    public AbsHomeBanner(Context context) {
        super(context);
    }

    public AbsHomeBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsHomeBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void inflateView(LayoutInflater inflater, Activity activity) {
        // Adds a new child on each call.
        addView(createView(inflater, activity));
    }

    public void bind(Responses.HomeResponse.HomeBanner banner, Activity activity) {
        bindBanner(banner, activity);
    }

    protected abstract View createView(LayoutInflater inflater, Context context);

    protected abstract void bindBanner(Responses.HomeResponse.HomeBanner banner, Context context);

    /**
     * Carries the tapped banner; the field is set once at construction.
     */
    public static class BannerClickEvent extends BaseModel {
        public final Responses.HomeResponse.HomeBanner banner;

        public BannerClickEvent(Responses.HomeResponse.HomeBanner banner) {
            this.banner = banner;
        }
    }
}
