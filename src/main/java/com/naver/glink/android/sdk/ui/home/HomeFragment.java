/*
 * Shows the home tab. Each onResume calls refresh, which loads the cafe response first and asks
 * for home data only after that succeeds. showHome stores the response, then either fills a pager
 * of full banners or a list of main and small banners, depending on response.layout. The banner
 * views post click events on the bus, and onBannerClicked turns each one into a video, scheme or
 * article action. homeResponse is shared between showHome, the setup methods and both adapters,
 * and it must be assigned before any of them read it.
 */
package com.naver.glink.android.sdk.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.Broadcaster;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.widget.viewpagerindicator.CirclePageIndicator;
import com.naver.glink.android.sdk.util.LayoutUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeFragment extends BaseFragment {

  /**
   * Holds the latest home response; it is replaced on every successful load, and both adapters
   * read mains and banners from it.
   */
  private Responses.HomeResponse homeResponse;
  private ViewGroup fullBannersLayout;
  private ViewGroup mainAndBannersLayout;

  public static HomeFragment newInstance() {
    HomeFragment homeFragment = new HomeFragment();
    Bundle args = new Bundle();
    homeFragment.setArguments(args);
    return homeFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_home, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    fullBannersLayout = (ViewGroup) view.findViewById(R.id.full_banners_layout);
    mainAndBannersLayout = (ViewGroup) view.findViewById(R.id.main_and_banners_layout);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Reloads on every resume, so returning to the tab always fetches fresh content.
    refresh();
  }

  @Override
  public void refresh() {
    // Home data depends on the cafe response loading first; a cafe failure shows the error and
    // skips the home request.
    CacheRequests.loadCafeResponse(getActivity(), new RequestListener<Responses.CafeResponse>() {
      @Override
      public void onSuccess(Responses.CafeResponse response) {
        loadHome();
      }

      @Override public void onFailure(Responses.CafeResponse response, VolleyError error) {
        showError(response);
      }
    });
  }

  /**
   * The Korean or global request is chosen per call, and both hand the same HomeResponse type to
   * the listener.
   */
  private void loadHome() {
    (GlinkSdk.isKorean() ? Requests.homeRequest() : GRequests.homeRequest()).execute(getActivity(), new RequestListener<Responses.HomeResponse>() {
      @Override
      public void onSuccess(Responses.HomeResponse response) {
        // Clears any error left by an earlier failed load before the new content is shown.
        hideError();
        showHome(response);
      }

      @Override public void onFailure(Responses.HomeResponse response, VolleyError error) {
        showError(response);
      }
    });
  }

  private void showHome(Responses.HomeResponse response) {
    homeResponse = response;

    // Two layout values pick the pager and three pick the list. Any other value leaves both
    // containers as they were, though homeResponse is already updated.
    switch (response.layout) {
      case Responses.HomeResponse.FULL_BANNERS_LAYOUT:
      case Responses.HomeResponse.FULL_BANNERS_LAYOUT_FOR_PORTRAIT:
        fullBannersLayout.setVisibility(View.VISIBLE);
        mainAndBannersLayout.setVisibility(View.GONE);
        setupFullBanners(fullBannersLayout);
        break;
      case Responses.HomeResponse.MAIN_AND_BANNERS_LAYOUT:
      case Responses.HomeResponse.MAIN_AND_BANNERS_LAYOUT_FOR_PORTRAIT:
      case Responses.HomeResponse.BANNERS_LAYOUT_FOR_PORTRAIT:
        fullBannersLayout.setVisibility(View.GONE);
        mainAndBannersLayout.setVisibility(View.VISIBLE);
        setupMainAndBanners(mainAndBannersLayout);
        break;
      default:
        break;
    }
  }

  private void setupFullBanners(ViewGroup fullBannersLayout) {
    ViewPager pager = ((ViewPager) fullBannersLayout.findViewById(R.id.pager));
    // A new adapter is set on each load, and its page count is mains.size().
    pager.setAdapter(new BannerPagerAdapter());

    // The indicator is set up only when there is more than one page; with zero or one main banner
    // it is left untouched.
    if (pager.getAdapter().getCount() > 1) {
      CirclePageIndicator indicator = (CirclePageIndicator) fullBannersLayout.findViewById(R.id.indicator);
      LayoutUtils.setMargins(indicator, 0, 0, 0, LayoutUtils.dpToPxAdaptive(8.0F, 18.0F));
      indicator.setFillColor(GlinkSdk.getTheme().primaryColor);
      indicator.setViewPager(pager);
    }
  }

  private void setupMainAndBanners(ViewGroup mainAndBannersLayout) {
    ListView listView = (ListView) mainAndBannersLayout.findViewById(R.id.list_view);
    BannerAdapter adapter = new BannerAdapter(getActivity());
    listView.setAdapter(adapter);

    View mainBanner = mainAndBannersLayout.findViewById(R.id.main_banner);
    // When active, the first main banner is pinned above the list and the list gets only small
    // rows. This expects at least one main banner, since get(0) on an empty list throws
    // IndexOutOfBoundsException.
    if (GlinkSdk.isActive()) {
      mainBanner.setVisibility(View.VISIBLE);
      addMainBanner(mainBanner, homeResponse.mains.get(0));

      // Main banners after the first are not shown in this branch.
      adapter.setBanners(Collections.<Responses.HomeResponse.HomeBanner>emptyList(), homeResponse.banners);
    } else {
      mainBanner.setVisibility(View.GONE);

      // When inactive, every main banner becomes a main row ahead of the small rows.
      adapter.setBanners(homeResponse.mains, homeResponse.banners);
    }
  }

  /**
   * Replaces the banner a previous showHome put there.
   */
  private void addMainBanner(View parent, Responses.HomeResponse.HomeBanner banner) {
    // inflateView must come before bind because binding uses the views created during inflation.
    HomeBannerMainView bannerMainView = new HomeBannerMainView(getActivity());
    bannerMainView.inflateView(getActivity().getLayoutInflater(), getActivity());
    bannerMainView.bind(banner, getActivity());
    ((ViewGroup)parent).removeAllViews();
    ((ViewGroup)parent).addView(bannerMainView);
  }

  private void openBanner(Responses.HomeResponse.HomeBanner banner) {
    // A null mediaType is ignored. Codes not listed below, and "I", fall through with no action.
    if (banner.mediaType == null) return;

    switch (banner.mediaType) {
      case "M" :
        openVideo(banner.videoId);
        break;
      case "S" :
        Broadcaster.openScheme(banner.appScheme);
        break;
      case "I" :
        break;
      case "A" :
        TabNavigator.showArticle(banner.articleId);
        break;
    }
  }

  /**
   * This is an Otto subscriber, so it receives the BannerClickEvent posted by any of the three
   * banner views.
   */
  @Subscribe public void onBannerClicked(AbsHomeBanner.BannerClickEvent bannerClickEvent) {
    openBanner(bannerClickEvent.banner);
  }

  private void openVideo(String videoId){
    (GlinkSdk.isKorean() ? Requests.playUrlRequest(videoId) : GRequests.playUrlRequest(videoId)).execute(getActivity(), new RequestListener<Responses.PlayUrlResponse>() {
      @Override
      public void onSuccess(Responses.PlayUrlResponse response) {
        // Playback starts only when the response reports success; otherwise the tap does nothing.
        if (response.success) {
          playVideo(response.playUrl);
        }
      }
    });
  }

  /**
   * Each page gets a new full banner view, bound to the main banner at that position. destroyItem
   * removes that view, and isViewFromObject compares by identity because instantiateItem returns
   * the view itself as the key.
   */
  private class BannerPagerAdapter extends PagerAdapter {

    @Override public int getCount() {
      return homeResponse.mains.size();
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      HomeBannerFullView view = new HomeBannerFullView(getActivity());
      view.inflateView(getActivity().getLayoutInflater(), getActivity());
      view.bind(homeResponse.mains.get(position), getActivity());
      container.addView(view);
      return view;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  /**
   * With two view types, ListView hands each get method only a convertView of the matching type,
   * so the casts in getMainView and getSmallView hold.
   */
  private class BannerAdapter extends ArrayAdapter<BannerAdapter.BannerItem> {

    /**
     * Values must stay below getViewTypeCount.
     */
    static final int VIEW_TYPE_MAIN = 0;
    static final int VIEW_TYPE_SMALL = 1;

    public BannerAdapter(Context context) {
      super(context, 0, new ArrayList<BannerItem>());
    }

    /**
     * Main rows are added ahead of small rows; clear and addAll then replace the old contents in a
     * single update.
     */
    public void setBanners(List<Responses.HomeResponse.HomeBanner> mains, List<Responses.HomeResponse.HomeBanner> smalls){
      List<BannerItem> list = new ArrayList<>();
      for (Responses.HomeResponse.HomeBanner main : mains) {
        list.add(new BannerItem(VIEW_TYPE_MAIN, main));
      }
      for (Responses.HomeResponse.HomeBanner small : smalls) {
        list.add(new BannerItem(VIEW_TYPE_SMALL, small));
      }
      clear();
      addAll(list);
    }

    @Override public int getViewTypeCount() {
      return 2;
    }

    @Override public int getItemViewType(int position) {
      return getItem(position).viewType;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      switch (getItemViewType(position)) {
        case VIEW_TYPE_MAIN :
          return getMainView(position, convertView, parent);
        case VIEW_TYPE_SMALL :
          return getSmallView(position, convertView, parent);
        default :
          // Items added through setBanners only carry the two known types, so this is reached only
          // if a new type is added without a case here.
          throw new IllegalStateException("지원하지 않는 viewType 입니다.");
      }
    }

    private View getMainView(int position, View convertView, ViewGroup parent) {
      // A new row view is built and inflated only when there is nothing to recycle; recycled views
      // are just rebound below.
      if (convertView == null) {
        convertView = new HomeBannerMainView(getActivity());
        ((HomeBannerMainView)convertView).inflateView(LayoutInflater.from(getContext()), getActivity());
      }
      ((HomeBannerMainView)convertView).bind(getItem(position).banner, getActivity());
      return convertView;
    }

    private View getSmallView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = new HomeBannerSmallView(getActivity());
        ((HomeBannerSmallView)convertView).inflateView(LayoutInflater.from(getContext()), getActivity());
      }
      ((HomeBannerSmallView)convertView).bind(getItem(position).banner, getActivity());
      return convertView;
    }

    /**
     * Pairs a banner with its row type so getItemViewType can read the type straight from the
     * item.
     */
    class BannerItem {
      final int viewType;
      final Responses.HomeResponse.HomeBanner banner;
      BannerItem(int viewType, Responses.HomeResponse.HomeBanner banner) {
        this.viewType = viewType;
        this.banner = banner;
      }
    }
  }
}
