/*
 * Shows one home banner as the large main banner, either pinned above the home list or as a main
 * row inside it. createView inflates the layout, sets its height and keeps the icon, gradient and
 * image views. bindBanner fills those views, shows the movie icon and gradient only for movie
 * banners, and posts a BannerClickEvent on tap. The home list reuses these views, so bindBanner
 * can run many times on one instance after a single createView.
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
import com.naver.glink.android.sdk.util.LayoutUtils;

public class HomeBannerMainView extends AbsHomeBanner {

  private View rootView;
  private View movieIcon;
  private View movieGradient;
  private ImageView imageView;

  public HomeBannerMainView(Context context) {
    super(context);
  }

  public HomeBannerMainView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HomeBannerMainView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected View createView(LayoutInflater inflater, Context context) {
    rootView = inflater.inflate(R.layout.item_home_main_banner, this, false);
    // Height is forced from the state's topLayoutHeight so every main banner matches regardless of
    // the layout file.
    rootView.getLayoutParams().height = GlinkSdk.getState().topLayoutHeight;
    movieIcon = rootView.findViewById(R.id.movie_icon);
    movieGradient = rootView.findViewById(R.id.movie_gradient);
    imageView = (ImageView) rootView.findViewById(R.id.main_banner_image);
    return rootView;
  }

  @Override
  protected void bindBanner(final Responses.HomeResponse.HomeBanner banner, Context context) {
    movieIcon.setVisibility(banner.isMovie() ? VISIBLE : GONE);
    // Margins are set again on every bind, not once in createView, so a reused list row gets them
    // reapplied each time it is bound.
    LayoutUtils.setMargins(movieIcon, 0, 0,
        LayoutUtils.dpToPxAdaptive(6.0F, 18.0F),
        LayoutUtils.dpToPxAdaptive(6.0F, 18.0F));
    movieGradient.setVisibility(banner.isMovie() ? VISIBLE : GONE);
    GlinkSdk.getState().setViewSize(movieIcon, 42, 42);

    // Unlike the full view, the URL string goes straight to Glide without being parsed into a Uri.
    Glide.with(context).load(banner.imageUrl).centerCrop().into(imageView);

    setSmallClickListener(new SmallTouchView.SmallClickListener() {
      @Override
      public void onClick() {
        // The event carries the banner from this bind, so a reused row reports its current banner,
        // not an earlier one.
        BusProvider.getBus().post(new BannerClickEvent(banner));
      }
    });
  }
}
