/*
 * Shows one home banner as a full-size page in the home pager. createView inflates the banner
 * layout and keeps its image, movie icon and gradient views. bindBanner then uses those views, so
 * createView has to run first. bindBanner loads the image, shows the icon and gradient only for
 * movie banners, and posts a BannerClickEvent on the shared bus when the banner is tapped.
 */
package com.naver.glink.android.sdk.ui.home;

import android.content.Context;
import android.net.Uri;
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
import com.naver.glink.android.sdk.util.LayoutUtils;

public class HomeBannerFullView extends AbsHomeBanner {

  private View rootView;
  private ImageView imageView;
  private View movieIcon;
  private ImageView movieGradient;

  public HomeBannerFullView(Context context) {
    super(context);
  }

  public HomeBannerFullView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HomeBannerFullView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected View createView(LayoutInflater inflater, Context context) {
    rootView = inflater.inflate(R.layout.fragment_main_banner, this, false);
    imageView = (ImageView) rootView.findViewById(R.id.image_view);
    movieIcon = rootView.findViewById(R.id.movie_icon);
    // Only the last two margin arguments are non-zero, each taken from dpToPxAdaptive with a pair
    // of dp values.
    LayoutUtils.setMargins(movieIcon, 0, 0,
        LayoutUtils.dpToPxAdaptive(16.0F, 18.0F),
        LayoutUtils.dpToPxAdaptive(16.0F, 44.0F));
    movieGradient = (ImageView) rootView.findViewById(R.id.movie_gradient);
    return rootView;
  }

  @Override
  protected void bindBanner(final Responses.HomeResponse.HomeBanner banner, Context context) {
    // The URL string is parsed into a Uri before loading, and centerCrop fills the whole view,
    // cropping any overflow.
    Glide.with(context).load(Uri.parse(banner.imageUrl)).centerCrop().into(imageView);
    movieIcon.setVisibility(banner.isMovie() ? VISIBLE : GONE);
    movieGradient.setVisibility(banner.isMovie() ? VISIBLE : GONE);
    // The icon is sized to 42 by 42 through the SDK state each time a banner is bound.
    GlinkSdk.getState().setViewSize(movieIcon, 42, 42);

    setSmallClickListener(new SmallTouchView.SmallClickListener() {
      @Override
      public void onClick() {
        // The final banner is captured, so a tap reports the banner bound last; HomeFragment's
        // onBannerClicked receives the event and opens it.
        BusProvider.getBus().post(new BannerClickEvent(banner));
      }
    });
  }
}
