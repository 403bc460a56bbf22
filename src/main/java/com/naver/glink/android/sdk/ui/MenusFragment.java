/*
 * A fragment that lists a cafe's menus (boards) under a cafe header, reloading both each time it
 * resumes. refresh() loads the cafe response first and then loadMenus() fetches the menu list into
 * MenuAdapter. When GlinkSdk reports inactive, the cafe header is the adapter's first row;
 * otherwise it is bound into the fragment's own layout, and bindCafeInfo serves both cases.
 * Channel switching runs from the header's channels button through a list dialog, an Otto event
 * back into onChannelSelected, a confirm dialog and changeChannel, which reloads everything.
 * Tapping a menu stores its id for highlighting and posts a MenuSelectedEvent.
 */
package com.naver.glink.android.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.base.LoadingIndicator;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.util.DebouncedClickListener;
import com.naver.glink.android.sdk.util.LayoutUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenusFragment extends BaseFragment {

    /**
     * Used both as the channel dialog's fragment tag and to pick this dialog's events out of all
     * ItemClickedEvents in onChannelSelected.
     */
    private static final String CHANNELS_DIALOG_TAG = "CHANNELS_DIALOG_TAG";

    /**
     * Set in onViewCreated; its positions include the header spacer when one is added, so item
     * lookups go through getItemAtPosition.
     */
    private ListView menusListView;
    private MenuAdapter menuAdapter;

    /**
     * Compared with each menu's id in getView to set the activated state; -1 is what changeChannel
     * resets it to.
     */
    private int selectedMenuId = -1;

    /**
     * Arguments are set to an empty Bundle.
     */
    public static MenusFragment newInstance() {
        MenusFragment fragment = new MenusFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menus, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Header and footer spacers are added before setAdapter, so they appear at the list's ends
        // around the adapter rows.
        menusListView = (ListView) view.findViewById(R.id.menus_list_view);
        menusListView.setOnItemClickListener(itemClickListener);
        if (GlinkSdk.isActive()) {
            menusListView.addHeaderView(LayoutUtils.createEmptySpace(getActivity(), menusListView,
                    LayoutUtils.dpToPx(10), android.R.color.transparent));
        }
        menusListView.addFooterView(LayoutUtils.createEmptySpace(getActivity(), menusListView, LayoutUtils.dpToPx(10),
                android.R.color.transparent));

        menuAdapter = new MenuAdapter(getActivity());
        menusListView.setAdapter(menuAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the screen always reloads the cafe data and the
        // menus.
        refresh();
    }

    @Override
    public void refresh() {
        // loadMenus does not use this listener's response; it reads the cafe data back through
        // CacheRequests.getCafeResponse().
        CacheRequests.loadCafeResponse(getActivity(), new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                // The screen may have been left while the cafe loaded.
                if (getView() != null) {
                    loadMenus();
                }
            }

            @Override
            public void onFailure(Responses.CafeResponse response, VolleyError error) {
                showError(response);
            }
        });
    }

    private void loadMenus() {
        // Clearing first keeps a reload from appending a second copy of the cafe row and menus.
        menuAdapter.clear();

        if (GlinkSdk.isInactive()) {
            // In this mode the cafe info becomes adapter row 0 and the menus are appended after it
            // by the request below.
            menuAdapter.addCafeInfo(CacheRequests.getCafeResponse());
        } else {
            // getView() cannot be null here, since refresh only calls this after checking it.
            bindCafeInfo(getView(), CacheRequests.getCafeResponse());
        }

        // Every started load is paired with TabNavigator.hideProgress in onFinally, so the
        // finish notice fires on success and failure alike.
        TabNavigator.showProgress();
        (GlinkSdk.isKorean() ? Requests.menusRequest(false) : GRequests.menusRequest(false)).execute(
                getActivity(), new RequestListener<Responses.MenusResponse>() {

                    @Override
                    public void onFinally(Responses.MenusResponse response, VolleyError error) {
                        super.onFinally(response, error);
                        TabNavigator.hideProgress();
                    }

                    @Override
                    public void onFailure(Responses.MenusResponse response, VolleyError error) {
                        showError(response);
                    }

                    @Override
                    public void onSuccess(Responses.MenusResponse response) {
                        hideError();

                        menuAdapter.addMenus(response);
                    }
                });
    }

    /**
     * root is either the fragment's own view or a recycled cafe row from MenuAdapter; every view
     * is looked up inside it, so both layouts must contain these ids.
     */
    private void bindCafeInfo(View root, Responses.CafeResponse data) {
        ImageView backgroundImage = (ImageView) root.findViewById(R.id.cafe_background_img);
        View dimmedBackground = root.findViewById(R.id.cafe_background_img_dimmed);
        View thumbnail = root.findViewById(R.id.thumbnail_image);
        ImageView iconImage = (ImageView) root.findViewById(R.id.cafe_icon_img);
        ImageView iconStrokeImage = (ImageView) root.findViewById(R.id.cafe_icon_img_stroke);
        TextView cafeNameText = (TextView) root.findViewById(R.id.cafe_name);
        TextView memberCountText = (TextView) root.findViewById(R.id.cafe_member_count);
        final TextView channelsButton = (TextView) root.findViewById(R.id.channels_button);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
        // The top margin scales with the state's ratio: at ratio 0.5 the thumbnail sits 24dp-worth
        // of pixels down instead of 48dp.
        layoutParams.setMargins(LayoutUtils.dpToPx(22), (int) (GlinkSdk.getState().ratio * LayoutUtils.dpToPx
                        (48)),
                0, 0);
        GlinkSdk.getState().setViewSize(backgroundImage, ViewGroup.LayoutParams.MATCH_PARENT, 88);
        GlinkSdk.getState().setViewSize(dimmedBackground, ViewGroup.LayoutParams.MATCH_PARENT, 88);
        GlinkSdk.getState().setViewSize(thumbnail, 64, 64);
        GlinkSdk.getState().setViewSize(iconImage, 62, 62);
        GlinkSdk.getState().setViewSize(iconStrokeImage, 64, 64);

        BitmapImageViewTarget target = new BitmapImageViewTarget(iconImage) {
            @Override
            protected void setResource(Bitmap resource) {
                // Glide can deliver the bitmap after the fragment is detached, when getResources()
                // would throw, so the result is dropped.
                if (!MenusFragment.this.isAdded()) {
                    return;
                }
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(MenusFragment.this.getResources(), resource);
                // Corner radius also scales by ratio, so the icon stays rounded the same way at
                // any size.
                circularBitmapDrawable.setCornerRadius((int) (GlinkSdk.getState().ratio * LayoutUtils
                        .dpToPx(19)));
                setDrawable(circularBitmapDrawable);
            }
        };

        if (TextUtils.isEmpty(data.iconImageUrl)) {
            // The placeholder goes through the same target, so it is rounded just like a loaded
            // icon.
            Glide.with(getActivity())
                    .load(R.drawable.gl_img_cafeprofile_none)
                    .asBitmap()
                    .fitCenter()
                    .into(target);
        } else {
            Glide.with(getActivity())
                    .load(data.iconImageUrl)
                    .asBitmap()
                    .fitCenter()
                    .into(target);
        }

        if (TextUtils.isEmpty(data.topCoverImageUrl)) {
            // Clearing the bitmap matters for a recycled row that previously showed another cover.
            backgroundImage.setImageBitmap(null);
            backgroundImage.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white1));
        } else {
            Glide.with(getActivity())
                    .load(data.topCoverImageUrl)
                    .asBitmap()
                    .into(backgroundImage);
        }

        cafeNameText.setText(data.cafeName);
        memberCountText.setText(getString(R.string.member_count_format, data.memberCount));

        // The channel button, its click handler and the channel lookup only exist when a secondary
        // server is configured.
        if (GlinkSdk.getConfig().hasSecondaryServer()) {
            channelsButton.setVisibility(View.VISIBLE);
            channelsButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View view) {
                    showChannelDialog();
                }
            });

            CacheRequests.forChannelsRequest.execute(getActivity(), new RequestListener<Responses.CafeResponse>
                    (true) {
                @SuppressLint("SetTextI18n")
                @Override
                public void onSuccess(Responses.CafeResponse response) {
                    // The button keeps its layout text when no channel matches the configured
                    // channel code.
                    Responses.Channel channel = response.getChannelByChannelCode(GlinkSdk.getConfig()
                            .getChannelCode());

                    if (channel != null) {
                        channelsButton.setText("CH. " + channel.language);
                    }
                }
            });
        } else {
            // 자리는 유지하도록 INVISIBLE 처리
            channelsButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showChannelDialog() {
        CacheRequests.forChannelsRequest.execute(getActivity(), new RequestListener<Responses.CafeResponse>(true) {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                // Dialog items are built in getChannels() order, so a dialog index maps straight
                // back to the same list in onChannelSelected.
                List<String> items = new ArrayList<>();
                int checkedItem = -1;
                for (Responses.Channel channel : response.getChannels()) {
                    items.add(channel.language);
                    // checkedItem stays -1 when no channel matches; with three channels where the
                    // second matches, it becomes 1.
                    if (TextUtils.equals(channel.langCode, GlinkSdk.getConfig().getChannelCode())) {
                        checkedItem = response.getChannels().indexOf(channel);
                    }
                }
                ItemsDialogFragment dialog = ItemsDialogFragment
                        .newInstance(GlinkSdk.getString(R.string.select_channel_title),
                                items, checkedItem);
                dialog.show(getFragmentManager(), CHANNELS_DIALOG_TAG);
            }
        });
    }

    /**
     * Otto delivers every ItemClickedEvent here, including those from other dialogs, hence the tag
     * check.
     */
    @Subscribe
    public void onChannelSelected(final ItemsDialogFragment.ItemClickedEvent event) {
        if (TextUtils.equals(event.tag, CHANNELS_DIALOG_TAG)) {
            // Channels are fetched again so the confirm callback can turn event.which back into a
            // Channel.
            CacheRequests.forChannelsRequest.execute(getActivity(), new RequestListener<Responses.CafeResponse>(true) {
                @Override
                public void onSuccess(final Responses.CafeResponse response) {
                    DialogHelper.showConfirm(getFragmentManager(),
                            getString(R.string.menu_change_channel),
                            getString(R.string.confirm),
                            getString(R.string.cancel), new DialogHelper.ConfirmDialogListener() {
                                @Override
                                public void onConfirm(DialogInterface dialog, int which) {
                                    // The indicator is hidden here on cancel or an unchanged
                                    // choice, and by changeChannel's callbacks otherwise.
                                    LoadingIndicator.show(getActivity(), null);
                                    Responses.Channel changedChannel = response.getChannels().get(event
                                            .which);
                                    // Choosing the channel already in use skips the reload.
                                    boolean changed = !TextUtils.equals(changedChannel.getLangCode(),
                                            GlinkSdk.getConfig().getChannelCode());

                                    if (changed) {
                                        changeChannel(changedChannel);
                                    } else {
                                        LoadingIndicator.hide();
                                    }
                                }

                                @Override
                                public void onCancel(DialogInterface dialog, int which) {
                                    LoadingIndicator.hide();
                                }
                            });
                }
            });
        }
    }

    private void changeChannel(Responses.Channel channel) {
        // Loads the cafe response for the new language code before the tabs and this screen are
        // rebuilt.
        CacheRequests.loadCafeResponse(getActivity(), channel.getLangCode(), new RequestListener<Responses
                .CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                // Tabs are reset to the fixed set of four types for the new channel.
                TabNavigator.updateTabs(TabNavigator.createTabs(Arrays.asList(
                        Tab.Type.HOME, Tab.Type.NOTICE, Tab.Type.EVENT, Tab.Type.PROFILE)));
                // Menu ids from the previous channel no longer apply, so the highlight is cleared.
                setSelectedMenuId(-1);

                refresh();
                TabNavigator.refreshNotifications();
                LoadingIndicator.hide();
            }

            @Override
            public void onFinally(Responses.CafeResponse response, VolleyError error) {
                super.onFinally(response, error);
                LoadingIndicator.hide();
            }

            // The indicator is hidden on every path: in onSuccess, onFailure and onFinally.
            @Override
            public void onFailure(Responses.CafeResponse response, VolleyError error) {
                super.onFailure(response, error);
                LoadingIndicator.hide();
            }
        });
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Headers, footers and the cafe row in inactive mode are not Menu objects and are
            // ignored.
            if (menusListView.getItemAtPosition(position) instanceof Menu) {
                Menu menu = (Menu) menusListView.getItemAtPosition(position);
                setSelectedMenuId(menu.getMenuId());
                postEvent(new MenuSelectedEvent(menu));
            }
        }
    };

    /**
     * Can be called before onViewCreated, when there is no adapter yet; the id is still stored and
     * used on the first draw.
     */
    public void setSelectedMenuId(int menuId) {
        selectedMenuId = menuId;

        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Posted through postEvent when a menu row is tapped, carrying that Menu.
     */
    public static class MenuSelectedEvent extends BaseModel {

        public final Menu menu;

        MenuSelectedEvent(Menu menu) {
            this.menu = menu;
        }
    }

    /**
     * Holds cafe and menu rows in one list; each row's Integer selects its layout in getView.
     */
    private class MenuAdapter extends BaseAdapter {

        private static final int TYPE_CAFE = 0;
        private static final int TYPE_MENU = 1;

        private Context context;

        //     Pair<Integer, Object> : (type, object)
        private List<Pair<Integer, Object>> items = new ArrayList<Pair<Integer, Object>>();

        MenuAdapter(Context context) {
            this.context = context;
        }

        void addCafeInfo(Responses.CafeResponse data) {
            items.add(new Pair<Integer, Object>(TYPE_CAFE, data));
            notifyDataSetChanged();
        }

        /**
         * Menu.allMenu, built from metadata.allPosts, is added before the server's menus, so it is
         * the first menu row.
         */
        void addMenus(Responses.MenusResponse response) {
            // "전체목록" Menu 를 추가
            items.add(new Pair<Integer, Object>(TYPE_MENU, Menu.allMenu(response.metadata.allPosts)));
            for (Menu menu : response.menus) {
                items.add(new Pair<Integer, Object>(TYPE_MENU, menu));
            }
            notifyDataSetChanged();
        }

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).second;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions and change whenever items are cleared or added.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of TYPE_ constants so ListView recycles a view only into a row
            // of the same type.
            return 2; // CafeInfo type / Menu type
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).first;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);

            switch (type) {
                case TYPE_CAFE:
                    if (view == null) {
                        // A recycled view is already the cafe layout, because recycling is per
                        // view type.
                        view = LayoutInflater.from(context).inflate(R.layout.item_menus_cafe_infos, parent, false);
                    }
                    Responses.CafeResponse cafeInfo = (Responses.CafeResponse) getItem(position);
                    bindCafeInfo(view, cafeInfo);

                    return view;

                case TYPE_MENU:
                    if (view == null) {
                        view = LayoutInflater.from(context).inflate(R.layout.item_menus_menu, parent, false);
                        // Padding and theme are applied only when a view is inflated; recycled
                        // views keep them.
                        view.setPadding(
                                LayoutUtils.dpToPxAdaptive(24, 18),
                                0,
                                LayoutUtils.dpToPxAdaptive(16, 18),
                                0);
                        GlinkSdk.getTheme().applyListItem(view);
                    }

                    // The holder is cached in the view's tag so recycled rows skip the
                    // findViewById lookups.
                    MenuViewHolder viewHolder = (MenuViewHolder) view.getTag();
                    if (viewHolder == null) {
                        viewHolder = new MenuViewHolder();
                        viewHolder.name = (TextView) view.findViewById(R.id.name);
                        viewHolder.newImage = (ImageView) view.findViewById(R.id.new_image);
                        GlinkSdk.getState().setViewSize(viewHolder.newImage, 11, 11);
                        view.setTag(viewHolder);

                        // 게시판명 최대 너비 설정
                        if (parent.getWidth() > LayoutUtils.dpToPx(60) * 2) {
                            // Runs only when the holder is created; if the list has width 0 then,
                            // no limit is set for that view.
                            viewHolder.name.setMaxWidth((parent.getWidth() - LayoutUtils.dpToPx(60)));
                        }

                    }

                    Menu menu = (Menu) getItem(position);
                    setItemMargins(position, view);
                    // Activated marks the row whose id equals selectedMenuId; all other rows are
                    // reset, which matters for recycled views.
                    view.setActivated(menu.getMenuId() == selectedMenuId);

                    viewHolder.name.setText(menu.getMenuName());
                    // Keeps long board names on one line instead of wrapping.
                    viewHolder.name.setHorizontallyScrolling(true);
                    viewHolder.newImage.setVisibility(menu.isHasNewArticle() ? View.VISIBLE : View.GONE);

                    return view;
                default:
                    // Reached only if items holds a type other than TYPE_CAFE or TYPE_MENU.
                    throw new IllegalStateException(type + ": 지원하지 않는 type 입니다.");
            }
        }

        /**
         * Adds extra space above adapter row 0 and below the last row; a single-row list gets
         * both, and middle rows get 0 top and bottom.
         */
        private void setItemMargins(int position, View view) {
            int margin = LayoutUtils.dpToPxAdaptive(8, 2);
            LayoutUtils.setMargins(
                    view,
                    -1,
                    position == 0 ? margin : 0,
                    -1,
                    position == getCount() - 1 ? margin : 0);
        }

    }

    /**
     * Caches a menu row's name and new-article icon views.
     */
    static class MenuViewHolder {

        TextView name;
        ImageView newImage;
    }

}
