/*
 * Shows one small home banner row. createView inflates the row and scales its height from the
 * shared top layout height. bindBanner loads the image and posts a BannerClickEvent on tap.
 */
package com.naver.glink.android.sdk.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.ui.widget.SmallTouchView;
import com.naver.glink.android.sdk.util.BusProvider;

public class HomeBannerSmallView extends AbsHomeBanner {

  private View rootView;
  private ImageView imageView;

  public HomeBannerSmallView(Context context) {
    super(context);
  }

  public HomeBannerSmallView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HomeBannerSmallView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected View createView(LayoutInflater inflater, Context context) {
    rootView = inflater.inflate(R.layout.item_home_banner, this, false);
    // The multiplication runs before the division so the integer math keeps the ratio; 82 / 308
    // alone would truncate to 0. Example: topLayoutHeight 600 gives 49200 / 308 = 159 px after
    // truncation.
    rootView.getLayoutParams().height = GlinkSdk.getState().topLayoutHeight * 82 / 308;
    imageView = (ImageView) rootView.findViewById(R.id.image);
    return rootView;
  }

  @Override protected void bindBanner(final Responses.HomeResponse.HomeBanner banner, Context context) {
    // fitCenter keeps the whole image visible inside the row instead of cropping it as the main
    // and full views do.
    Glide.with(context).load(banner.imageUrl).fitCenter().into(imageView);
    setSmallClickListener(new SmallTouchView.SmallClickListener() {
      @Override
      public void onClick() {
        // HomeFragment's onBannerClicked picks up this event and routes it by the banner's
        // mediaType.
        BusProvider.getBus().post(new BannerClickEvent(banner));
      }
    });
  }
}
