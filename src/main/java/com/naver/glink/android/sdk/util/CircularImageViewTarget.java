package com.naver.glink.android.sdk.util;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * Glide target that shows the bitmap cut to a circle (profile images).
 */
public class CircularImageViewTarget extends BitmapImageViewTarget {

    private final Fragment fragment;

    public CircularImageViewTarget(Fragment fragment, ImageView view) {
        super(view);
        this.fragment = fragment;
    }

    @Override
    protected void setResource(Bitmap resource) {
        // Glide can deliver the bitmap after the fragment has detached; without an activity there
        // are no resources to build the circular drawable.
        if (fragment.getActivity() == null) {
            return;
        }
        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(fragment.getActivity().getResources(), resource);
        circularBitmapDrawable.setCircular(true);
        setDrawable(circularBitmapDrawable);
    }
}
