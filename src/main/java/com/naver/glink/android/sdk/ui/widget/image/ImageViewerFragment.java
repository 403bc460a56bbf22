/*
 * newInstance puts the start index and a copy of the URL list into the arguments, so both are
 * available again when the fragment is re-created. onViewCreated reads them, clamps the index and
 * sets up a ViewPager whose adapter makes one ImageView per URL, loads it with Glide and clears
 * the load when the page is destroyed. The position label is updated on each page change and once
 * at start. onStart stretches the dialog window to full screen on each start.
 */
package com.naver.glink.android.sdk.ui.widget.image;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.naver.glink.android.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen viewer of an article's images: one page per image, starting at the tapped one;
 * swiping moves between them and a tap on the close button ends the viewer.
 */
public class ImageViewerFragment extends DialogFragment {
    private static final String ARG_POSITION = "com.naver.glink.ARG_POSITION";
    private static final String ARG_URLS = "com.naver.glink.ARG_URLS";

    private List<String> urls;
    private TextView positionView;

    /**
     * @param pos index of the image shown first; out of range starts at the first image
     */
    public static ImageViewerFragment newInstance(int pos, List<String> urls) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, pos);
        // A null list becomes an empty one, so urls is never null in onViewCreated or the adapter.
        args.putStringArrayList(ARG_URLS, urls == null ? new ArrayList<String>() : new ArrayList<>(urls));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested before the dialog gets its content, as requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is used as a plain embedded fragment.
        if (getDialog() == null) {
            return;
        }
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        // Dialog windows wrap their content by default; the viewer fills the screen instead.
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(attributes);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.viewer_bg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_viewer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        urls = getArguments().getStringArrayList(ARG_URLS);
        int position = getArguments().getInt(ARG_POSITION);
        // For example, pos 5 with 3 URLs starts at 0; an empty list also gives 0.
        if (position < 0 || position >= urls.size()) {
            position = 0;
        }

        positionView = (TextView) view.findViewById(R.id.image_position);
        view.findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss keeps a tap that arrives after state was saved from
                // throwing.
                dismissAllowingStateLoss();
            }
        });

        ViewPager pager = (ViewPager) view.findViewById(R.id.image_pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        pager.setCurrentItem(position, false);
        // Needed because onPageSelected is not called when the item is already current, as
        // position 0 is for a new pager.
        showPosition(position);
    }

    private void showPosition(int position) {
        // With no images the label is left empty.
        if (urls.isEmpty()) {
            positionView.setText(null);
            return;
        }
        // The shown index is one-based: position 2 of 5 images passes 3 and 5 to the format
        // string.
        positionView.setText(getString(R.string.image_viewer_position, position + 1, urls.size()));
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView, as instantiateItem returns it.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Glide.with(ImageViewerFragment.this)
                    .load(urls.get(position))
                    .fitCenter()
                    .into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clears Glide's request for this view, cancelling a load that is still running,
            // before the page leaves the pager.
            Glide.clear((View) object);
            container.removeView((View) object);
        }
    }
}
