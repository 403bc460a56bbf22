/*
 * Applies one pair of colors to SDK views by building state-list backgrounds, tinted icons, text
 * color lists and circular menu icons at runtime. Each public apply method first checks that the
 * view exists and that GlinkSdk has a current activity, because drawables are loaded from that
 * activity; with either missing it returns without touching the view. The primary color marks
 * activated, selected and pressed states, the secondary color the default state of primary
 * backgrounds, and a translucent copy of the primary color shows presses. Floating menu icons are
 * loaded through Glide and drawn onto a colored circle by the nested transformation.
 */
package com.naver.glink.android.sdk.configure;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.LayoutUtils;

public class WidgetTheme {
    public static final String DEFAULT_COLOR = "#00c73c";
    /**
     * Parsed once, so applyMoveButton can compare the primary color against it to decide whether
     * to recolor.
     */
    private static final int DEFAULT_COLOR_VALUE = Color.parseColor(DEFAULT_COLOR);

    @ColorInt
    public final int primaryColor;
    // Translucent variant of the primary color, used for pressed states.
    @ColorInt
    private final int pressedColor;
    @ColorInt
    public final int secondaryColor;

    /**
     * Built on the first loadFloatingMenuIcon call; maps menu item ids to icon drawable ids.
     */
    private SparseIntArray resourceMap;

    /**
     * @param primaryColor   color for activated, pressed and selected states
     * @param secondaryColor color for the default state
     */
    public WidgetTheme(final String primaryColor, final String secondaryColor) {
        // Both strings must be in a form Color.parseColor accepts, or the constructor throws.
        this.primaryColor = Color.parseColor(primaryColor);
        // Inserts an alpha byte after the '#': "#00c73c" becomes "#5b00c73c". Color.parseColor
        // accepts only 6- or 8-digit forms, so a primary color already given with alpha would
        // become 10 digits and throw IllegalArgumentException.
        this.pressedColor = Color.parseColor(primaryColor.replace("#", "#5b"));
        this.secondaryColor = Color.parseColor(secondaryColor);
    }

    /**
     * The shared guard for the apply methods. A missing activity matters because loadDrawable and
     * floatingButtonDrawable both need one.
     */
    private boolean isUnavailable(final View view) {
        return view == null || GlinkSdk.getCurrentActivity() == null;
    }

    private Context getActivity() {
        return GlinkSdk.getCurrentActivity();
    }

    public void applyPrimaryBackground(final View textView) {
        if (isUnavailable(textView)) return;

        final StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable picks the first state that matches, in the order added, so each
        // specific state must be added before the WILD_CARD fallback; adding WILD_CARD first would
        // hide the activated look.
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, solidDrawable(primaryColor));
        stateListDrawable.addState(StateSet.WILD_CARD, solidDrawable(secondaryColor));
        textView.setBackground(stateListDrawable);
    }

    public void applyOutlineBackground(final View textView) {
        if (isUnavailable(textView)) return;

        final StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, solidDrawable(primaryColor));
        stateListDrawable.addState(StateSet.WILD_CARD, loadDrawable(R.drawable.empty_rectangle_background));
        textView.setBackground(stateListDrawable);
    }

    public void applyFloatingButton(final View floatingButton, final @DrawableRes int drawableId) {
        if (isUnavailable(floatingButton)) return;

        final StateListDrawable backgroundDrawable = new StateListDrawable();
        // The pressed state uses a lower alpha (153 of 255) than the resting state (230), so the
        // button fades when touched.
        backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, floatingButtonDrawable(getActivity(), 153));
        backgroundDrawable.addState(StateSet.WILD_CARD, floatingButtonDrawable(getActivity(), 230));
        // The floating button view must contain children with ids floating_button_background and
        // floating_button_image, else findViewById returns null and these calls throw.
        floatingButton.findViewById(R.id.floating_button_background).setBackground(backgroundDrawable);

        final View buttonImage = floatingButton.findViewById(R.id.floating_button_image);
        buttonImage.setBackgroundResource(drawableId);
    }

    /**
     * Shows the drawable, tinted in the primary color, as the image of an ImageView or else as
     * the background.
     */
    public void applyIcon(final View view, final @DrawableRes int drawableId) {
        if (isUnavailable(view)) return;

        final Drawable icon = primaryTinted(drawableId);
        if (icon == null) return;
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(icon);
        } else {
            view.setBackground(icon);
        }
    }

    /**
     * Sets the drawable, tinted in the primary color, as the background.
     */
    public void applyBackground(final View view, final @DrawableRes int drawableId) {
        if (isUnavailable(view)) return;

        final Drawable background = primaryTinted(drawableId);
        if (background == null) return;
        view.setBackground(background);
    }

    private Drawable primaryTinted(final @DrawableRes int drawableId) {
        final Drawable drawable = loadDrawable(drawableId);
        if (drawable == null) return null;
        // mutate() keeps the color filter on this drawable only, instead of on every drawable
        // sharing the same loaded state. SRC_IN keeps the icon's shape and fills its pixels with
        // the primary color.
        final Drawable tinted = drawable.mutate();
        tinted.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    public void tintSeekBar(final SeekBar seekBar) {
        if (isUnavailable(seekBar)) return;

        // Expects the progress drawable to be a LayerDrawable with an android.R.id.progress layer.
        // Only that layer is tinted, so the track keeps its own color.
        final LayerDrawable progressDrawable = (LayerDrawable) seekBar.getProgressDrawable();
        progressDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    public void applyListItem(final View listItem) {
        if (isUnavailable(listItem)) return;

        // The list item must contain a TextView with id name and a view with id disclosure_icon.
        final TextView nameView = (TextView) listItem.findViewById(R.id.name);
        nameView.setTextColor(textColorStates());
        applyMoveButton(listItem.findViewById(R.id.disclosure_icon));
    }

    public void applyMoveButton(final View moveButton) {
        if (isUnavailable(moveButton)) return;

        // Not final, because on older platforms it is replaced by the default icon.
        Drawable pressIcon = loadDrawable(R.drawable.gl_ls_boards_btn_move_on);
        final Drawable defaultIcon = loadDrawable(R.drawable.gl_ls_boards_btn_move_off);
        if (pressIcon == null || defaultIcon == null) return;

        // With the default green, the pressed icon is used as drawn. For any other color it is
        // tinted on Lollipop and later, while earlier versions show the default icon in every
        // state instead of a tinted one.
        if (primaryColor != DEFAULT_COLOR_VALUE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pressIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            } else {
                pressIcon = defaultIcon;
            }
        }

        final StateListDrawable stateListDrawable = new StateListDrawable();
        // Activated and pressed share one drawable; both come before the WILD_CARD default so they
        // take precedence.
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, pressIcon);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressIcon);
        stateListDrawable.addState(StateSet.WILD_CARD, defaultIcon);
        moveButton.setBackground(stateListDrawable);
    }

    public void applyCheckItem(final View checkItem) {
        if (isUnavailable(checkItem)) return;

        final TextView nameView = (TextView) checkItem.findViewById(R.id.name);
        nameView.setTextColor(textColorStates());

        // Only the activated state has a drawable, an opaque primary-colored shape. With no
        // fallback state, the check icon shows no background when not activated.
        final StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, floatingButtonDrawable(getActivity(), 255));
        checkItem.findViewById(R.id.check_icon).setBackground(stateListDrawable);
    }

    public void applyButton(final Button button) {
        if (isUnavailable(button)) return;

        // Korean mode uses the pressable style, otherwise the outlined one.
        if (GlinkSdk.isKorean()) {
            applyPressableBackground(button);
        } else {
            button.setTextColor(primaryColor);
            applyOutlinedButton(button);
        }
    }

    private void applyOutlinedButton(final View outlinedButton) {
        if (isUnavailable(outlinedButton)) return;

        // The pressed state gets a fill of the translucent pressed color, and the resting state
        // gets a 1 dp primary stroke. The GradientDrawable checks skip recoloring when a resource
        // inflates to another drawable type.
        final Drawable checkedDrawable = loadDrawable(R.drawable.empty_rectangle_background_pressed);
        final Drawable uncheckedDrawable = loadDrawable(R.drawable.empty_rectangle_background);
        if (checkedDrawable == null || uncheckedDrawable == null) return;

        if (checkedDrawable instanceof GradientDrawable) {
            ((GradientDrawable) checkedDrawable).setColor(pressedColor);
        }
        if (uncheckedDrawable instanceof GradientDrawable) {
            ((GradientDrawable) uncheckedDrawable).setStroke(LayoutUtils.dpToPx(1.0F), primaryColor);
        }

        final StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, checkedDrawable);
        background.addState(StateSet.WILD_CARD, uncheckedDrawable);
        outlinedButton.setBackground(background);
    }

    public void applyPressableBackground(final View view) {
        if (isUnavailable(view)) return;

        final StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, solidDrawable(pressedColor));
        // A negated attribute matches when that state is absent, so disabled views get light gray.
        // Pressed is listed first, so it wins when both entries match.
        background.addState(new int[]{-android.R.attr.state_enabled}, solidDrawable(Color.parseColor("#f2f2f2")));
        background.addState(StateSet.WILD_CARD, solidDrawable(primaryColor));
        view.setBackground(background);
    }

    private Drawable solidDrawable(final @ColorInt int color) {
        return solidDrawableWithAlpha(color, 255);
    }

    private Drawable solidDrawableWithAlpha(final @ColorInt int color, final int alpha) {
        final Drawable solidDrawable = new ColorDrawable(color);
        solidDrawable.setAlpha(alpha);
        return new ColorDrawable(color);
    }

    private Drawable floatingButtonDrawable(final Context context, final int alpha) {
        // The context comes from getActivity(), whose non-null value the callers ensure through
        // isUnavailable.
        final Drawable drawable = context.getResources().getDrawable(R.drawable.floating_button_background);
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(primaryColor);
        }
        drawable.setAlpha(alpha);
        return drawable;
    }

    private Drawable loadDrawable(final @DrawableRes int resId) {
        final Activity activity = GlinkSdk.getCurrentActivity();
        if (activity == null) return null;
        // Returns null when no activity is current.
        return ContextCompat.getDrawable(activity, resId);
    }

    private ColorStateList textColorStates() {
        // Activated text takes the primary color; every other state is opaque black.
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_activated}, StateSet.WILD_CARD},
                new int[]{primaryColor, Color.parseColor("#ff000000")});
    }

    public void loadFloatingMenuIcon(final Resources resources, final int menuId, final ImageView targetView) {
        if (resourceMap == null) {
            resourceMap = new SparseIntArray();
            resourceMap.put(R.id.float_menu, R.drawable.gl_icon_close_normal);
            resourceMap.put(R.id.float_item_cafe, R.drawable.gl_icon_home_normal);
            resourceMap.put(R.id.float_item_capture, R.drawable.gl_icon_capture_normal);
            resourceMap.put(R.id.float_item_video, R.drawable.gl_icon_video_normal);
            resourceMap.put(R.id.float_item_write, R.drawable.gl_icon_write_normal);
        }

        // -1 marks an unmapped menu id. The lookup runs before the guard, so the map is built even
        // when the call then returns early.
        final int source = resourceMap.get(menuId, -1);
        if (isUnavailable(targetView) || resources == null || source == -1) return;

        // Glide loads the resource as a bitmap, passes it through CircleTransformation, and hands
        // the result to setResource below instead of setting it directly on the view.
        Glide.with(GlinkSdk.getCurrentActivity()).load(source).asBitmap()
                .transform(new CircleTransformation(GlinkSdk.getCurrentActivity(), primaryColor))
                .into(new BitmapImageViewTarget(targetView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Builds two BitmapDrawables from the same bitmap: the pressed one at
                        // alpha 217 of 255 and the default one fully opaque, so a press dims the
                        // icon slightly.
                        final StateListDrawable stateListDrawable = new StateListDrawable();
                        final Drawable pressDrawable = new BitmapDrawable(resources, resource);
                        pressDrawable.setAlpha(217);
                        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
                        stateListDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(resources, resource));
                        getView().setImageDrawable(stateListDrawable);
                    }
                });
    }

    /**
     * Draws the source bitmap over a filled circle of the theme color, in a bitmap the same size
     * as the source; outWidth and outHeight are not used.
     */
    private static class CircleTransformation implements Transformation<Bitmap> {
        private final BitmapPool bitmapPool;
        private final @ColorInt
        int color;

        private CircleTransformation(final Context context, final @ColorInt int color) {
            this(Glide.get(context).getBitmapPool(), color);
        }

        private CircleTransformation(final BitmapPool pool, final @ColorInt int color) {
            this.bitmapPool = pool;
            this.color = color;
        }

        @Override
        public Resource<Bitmap> transform(final Resource<Bitmap> resource, final int outWidth, final int outHeight) {
            final Bitmap source = resource.get();
            final int width = source.getWidth();
            final int height = source.getHeight();
            final Bitmap.Config sourceConfig = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
            // Reuses a pooled bitmap of matching size and config when one exists. A source with a
            // null config falls back to ARGB_8888.
            Bitmap result = bitmapPool.get(width, height, sourceConfig);
            if (result == null) {
                result = Bitmap.createBitmap(width, height, sourceConfig);
            }

            final Canvas canvas = new Canvas(result);
            final Paint paint = new Paint();
            paint.setColor(color);
            paint.setAntiAlias(true);
            // The radius is half the width minus 11 pixels, so the circle sits inside the bitmap
            // edge: a 100 by 100 source gives center (50, 50) and radius 39. The circle is drawn
            // first so the icon appears on top of it.
            canvas.drawCircle(width / 2, height / 2, width / 2 - 11, paint);
            canvas.drawBitmap(source, 0, 0, paint);

            // The result bitmap is wrapped with the same pool, so it can go back to that pool when
            // the resource is released.
            return BitmapResource.obtain(result, bitmapPool);
        }

        /**
         * Includes the color, so Glide keeps results for different theme colors apart in its
         * cache.
         */
        public String getId() {
            return "WidgetTransformation(" + color + ")";
        }
    }
}
