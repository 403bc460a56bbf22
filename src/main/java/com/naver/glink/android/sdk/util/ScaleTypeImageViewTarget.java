/*
 * Glide image target that switches the ImageView to a chosen scale type only when a load fails, so
 * the error drawable uses it while successful loads keep the view's own scale type.
 */
package com.naver.glink.android.sdk.util;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

public class ScaleTypeImageViewTarget extends GlideDrawableImageViewTarget {

    ImageView.ScaleType scaleType;

    public ScaleTypeImageViewTarget(ImageView view, ImageView.ScaleType scaleType) {
        super(view);
        this.scaleType = scaleType;
    }

    @NonNull
    public static ScaleTypeImageViewTarget createCenter(ImageView imageView) {
        // CENTER shows the drawable unscaled in the middle of the view.
        return new ScaleTypeImageViewTarget(imageView, ImageView.ScaleType.CENTER);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        // The scale type is set before the superclass shows the error drawable.
        getView().setScaleType(scaleType);
        super.onLoadFailed(e, errorDrawable);
    }
}
