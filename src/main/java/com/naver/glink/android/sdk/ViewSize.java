/*
 * Works out the Glink panel's pixel sizes from the display size and orientation, then applies them
 * to an inflated layout. The constructor measures the screen once and derives every dimension from
 * a single unit: the longer screen side divided by 14. It then scales dp-based sizes by a ratio
 * against a 44dp button. setupLayout and setupViews wire the close button, the version and channel
 * labels, and the transparency seek bar, and pass touch and motion events to OverlayController.
 * The static screenSize is shared by all instances, and clampSize is a separate static helper for
 * capping image dimensions.
 */
package com.naver.glink.android.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.naver.glink.android.sdk.configure.SdkBuildPhase;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.ui.overlay.OverlayController;
import com.naver.glink.android.sdk.ui.overlay.OverlayState;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.widget.TransparentGlinkLayout;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.android.sdk.util.DebouncedClickListener;
import com.naver.glink.android.sdk.util.LayoutUtils;
import com.naver.glink.android.sdk.util.SdkPreferences;

/**
 * 뷰 사이즈 관리 클라스
 * 반응형에 맞춰 width/height 계산
 */
public class ViewSize extends BaseModel {
  static final String TAG = "GlinkViewSize";

  /**
   * Shared by all instances and null until a constructor or setScreenSize runs; each new ViewSize
   * overwrites it with the current display size.
   */
  private static Point screenSize;

  // portrait인지 landscape인지
  public final boolean isLandscape;

  // 가로 사이즈
  public final int width;
  // 세로 사이즈
  public final int height;
  // 스케일 레이트
  public final float ratio;
  // 버튼 가로 사이즈
  public final int buttonWidth;
  // 버튼 세로 사이즈
  public final int buttonHeight;
  // 게시판 영역 가로 사이즈
  public final int contentWidth;
  // banner 가로 사이즈
  public final int bannerWidth;
  // top layout 가로 사이즈
  public final int topLayoutWidth;
  // top layout 세로 사이즈
  public final int topLayoutHeight;

  // empty instance for dummy
  private ViewSize() {
    // Every size and the ratio are zero, so setViewSize on this instance turns any explicit size
    // into 0px.
    isLandscape = false;
    width = height = 0;
    ratio = 0;
    buttonWidth = buttonHeight = 0;
    contentWidth = bannerWidth = 0;
    topLayoutWidth = topLayoutHeight = 0;
  }

  /**
   * Reads the orientation from the configuration and the size from the default display, so it must
   * be called again after a rotation for the sizes to follow.
   */
  ViewSize(Activity activity) {
    isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

    Display display = activity.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    screenSize = size;

    int shadowWidth = LayoutUtils.dpToPx(44);
    int shadowHeight = LayoutUtils.dpToPx(34);
    // base is the 44dp reference button; ratio scales other dp sizes against it. At density 3,
    // base = shadowWidth = 132px and shadowHeight = 102px.
    float base = LayoutUtils.dpToPx(44);
    if (isLandscape) {
      // 화면 긴 쪽을 14등분한 크기를 버튼 크기로 사용
      buttonWidth = Math.max(size.x, size.y) / 14;
      ratio = buttonWidth / base;
      buttonHeight = buttonWidth;
      width = buttonWidth * 13 + shadowWidth;
      height = buttonWidth * 6 + shadowHeight;
      contentWidth = buttonWidth * 12;
      bannerWidth = contentWidth / 2;
      topLayoutWidth = buttonWidth * 9;
      topLayoutHeight = buttonWidth * 5 + LayoutUtils.dpToPx(10);
    } else {
      // Integer division runs left to right: on a 1080x2400 portrait screen the unit is 171, so
      // buttonWidth is 171*7/5 = 239 and buttonHeight is 171.
      buttonWidth = Math.max(size.x, size.y) / 14 * 7 / 5;
      buttonHeight = Math.max(size.x, size.y) / 14;
      ratio = buttonHeight / base;
      // Caps the panel at the screen width: in the portrait example, 171*7+132 = 1329 is greater
      // than 1080, so width becomes 1080 and bannerWidth becomes 948.
      width = buttonHeight * 7 + shadowWidth > size.x ? size.x : buttonHeight * 7 + shadowWidth;
      height = buttonHeight * 12 + shadowHeight;
      contentWidth = width;
      bannerWidth = contentWidth - shadowWidth;
      topLayoutWidth = buttonWidth * 4 + LayoutUtils.dpToPx(24);
      topLayoutHeight = buttonWidth * 3;
    }

    Log.d(TAG, "device size x: " + size.x + ", y: " + size.y);

    Log.d(TAG, "buttonWidth: " + buttonWidth + ", buttonHeight: " + buttonHeight);
    Log.d(TAG, "width: " + width + ", height: " + height);
    Log.d(TAG, "contentWidth: " + contentWidth);
    Log.d(TAG, "bannerWidth: " + bannerWidth);
    Log.d(TAG, "ratio: " + ratio);
    Log.d(TAG, "shadowWidth: " + shadowWidth + " shadowHeight: " + shadowHeight);
  }

  public static Point getScreenSize() {
    return screenSize;
  }

  /**
   * The copy constructor keeps later changes to the caller's Point from altering the shared value.
   */
  public static void setScreenSize(Point screenSize) {
    ViewSize.screenSize = new Point(screenSize);
  }

  static ViewSize create() {
    return new ViewSize();
  }

  public void setupViews(final Activity activity, View layout, boolean attachNav) {
    setupHeader(activity, layout, attachNav);
    setupTransparentControl(activity, layout);
  }

  /**
   * contentView is cast to ViewGroup before being attached, so a plain View throws
   * ClassCastException after the header and controls have already been set up.
   */
  public void setupLayout(Activity activity, View contentView, boolean attachNav, ViewGroup layout) {
    // add views
    setupViews(activity, contentView, attachNav);

    // add layout
    OverlayController.attachContent(layout, (ViewGroup) contentView);
  }

  private void setupHeader(final Activity activity, View contentView, boolean attachNav) {
    View topView = contentView.findViewById(R.id.top_layout);

    // 닫기버튼
    View closeTv = contentView.findViewById(R.id.close);
    closeTv.setVisibility(View.VISIBLE);
    // With the close-type X, an active write screen detaches only if confirmExit runs the
    // callback, and the click does nothing when no WriteFragment is found. With the back-type X,
    // an open article or any other non-home, non-root tab is dismissed, while the home tab or root
    // screen detaches the whole SDK view.
    closeTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // X 버튼이 Close 타입인 경우
        if (SdkPreferences.isUseClose(activity)) {
          if (GlinkSdk.isWriting(activity)) {
            WriteFragment writeFragment = GlinkSdk.findWriteFragment(activity);
            if (writeFragment == null) {
              return;
            }

            // 글쓰기 중이면 확인 후 닫기
            writeFragment.confirmExit(new Runnable() {
              @Override
              public void run() {
                GlinkSdk.detachGlinkSafely(activity);
              }
            });

          } else {
            // 그냥 닫기
            GlinkSdk.detachGlinkSafely(activity);
          }
        } else {
          // 게시글인 경우
          if (TabNavigator.isArticleShowing()) {
            GlinkSdk.dismissGlink(activity);
            return;
          }
          // home 탭 등인 경우
          if (TabNavigator.getSelectedTabType() == Tab.Type.HOME || OverlayState.isRootScreen()) {
            GlinkSdk.detachGlinkSafely(activity);

            // 그 외에는 그냥 닫기
          } else {
            GlinkSdk.dismissGlink(activity);
          }

        }
      }
    });

    // version
    TextView versionTv = (TextView) contentView.findViewById(R.id.version);
    // Builds the version label, appending " - " and the phase name for every phase other than
    // REAL.
    String versionText = activity.getString(R.string.version, GlinkSdk.getConfig().version);
    if (GlinkSdk.getConfig().phase != SdkBuildPhase.REAL) {
      versionText += " - " + GlinkSdk.getConfig().phase.name();
    }
    versionTv.setText(versionText);

    // channel code 표시
    TextView channelCodeTV = (TextView) contentView.findViewById(R.id.channel_text);
    TextView channelCodeValueTV = (TextView) contentView.findViewById(R.id.channel_name);

    // 채널 정보 표시 여부
    if (GlinkSdk.getConfig().hasSecondaryServer()) {
      channelCodeTV.setVisibility(View.VISIBLE);
      channelCodeValueTV.setVisibility(View.VISIBLE);
      channelCodeValueTV.setOnClickListener(new DebouncedClickListener() {
        @Override
        public void onSingleClick(View v) {
          GlinkSdk.showVersionLabel(activity);
        }
      });

    } else {
      // INVISIBLE rather than GONE keeps the labels' space in the header.
      channelCodeTV.setVisibility(View.INVISIBLE);
      channelCodeValueTV.setVisibility(View.INVISIBLE);
    }

    // 레이어 width/height 설정 후 보이기
    View mainLayout = contentView.findViewById(R.id.glink);
    ViewGroup.LayoutParams mainLayoutParams = mainLayout.getLayoutParams();
    // The constructor's computed width and height replace whatever size the layout declared.
    mainLayoutParams.width = width;
    mainLayoutParams.height = height;
    mainLayout.setLayoutParams(mainLayoutParams);
    mainLayout.setVisibility(View.VISIBLE);

    RelativeLayout.LayoutParams topViewLayoutParams = (RelativeLayout.LayoutParams) topView.getLayoutParams();
    // Only the right margin scales with ratio, and only in landscape: at density 3 with a ratio of
    // 1.295, 66px becomes 85px while the left margin stays 66px.
    topViewLayoutParams.setMargins(
      LayoutUtils.dpToPx(22), 0, isLandscape ? (int) (LayoutUtils.dpToPx(22) * ratio) : LayoutUtils.dpToPx(22), 0
    );

    // 닫기버튼
    setViewSize(closeTv, 23, 23);
  }

  private void setupTransparentControl(final Activity activity, View contentView) {
    activity.getWindowManager().getDefaultDisplay().getSize(new Point());

    final ViewGroup root = (ViewGroup) contentView;
    ViewGroup layout = (ViewGroup) contentView.findViewById(R.id.glink_touchi_layout);
    final TransparentGlinkLayout transparentGlink = (TransparentGlinkLayout) contentView.findViewById(R.id.transparent_glink);
    SeekBar seekBar = (SeekBar) contentView.findViewById(R.id.transparent_seekbar);

    GlinkSdk.getTheme().tintSeekBar(seekBar);

    boolean isTransparentable = SdkPreferences.isTransparentable(activity);
    // The seek bar is only hidden; its listener below is still attached.
    if (!isTransparentable) {
      seekBar.setVisibility(View.INVISIBLE);
    }

    OverlayController.bindTouchLayout(layout, root);
    // seekbar
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress below 10 snaps back to 10. setProgress re-enters this listener with 10, and
        // that call applies the alpha, so the panel never goes below 10% of MAX_ALPHA.
        if (progress < 10) {
          seekBar.setProgress(10);
          return;
        }

        // Multiplying before dividing keeps the integer result from truncating to zero, e.g.
        // progress 50 gives MAX_ALPHA*50/100.
        transparentGlink.setWindowAlpha(TransparentGlinkLayout.MAX_ALPHA * progress / 100);
        // Any value below 100 puts the overlay in transparent mode, and exactly 100 takes it out.
        if (progress != 100) {
          OverlayController.applyTransparency(activity, root, true);
          OverlayController.setTransparentMode(activity, true);
        } else {
          OverlayController.applyTransparency(activity, root, false);
          OverlayController.setTransparentMode(activity, false);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // 터치
    root.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
    // This listener and the touch listener below both return true, so every event on root is
    // consumed once OverlayController has handled it.
    root.setOnGenericMotionListener(new View.OnGenericMotionListener() {
      @Override
      public boolean onGenericMotion(View v, MotionEvent event) {
        OverlayController.handleGenericMotion(activity, event);
        return true;
      }
    });

    // touch
    root.setOnTouchListener(new View.OnTouchListener() {
      @TargetApi(Build.VERSION_CODES.KITKAT)
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        OverlayController.handleTouch(activity, event);
        return true;
      }
    });

    // Scales the thumb bitmap to 31x37dp times ratio. Any failure, such as the drawable not being
    // a BitmapDrawable, is printed and the seek bar keeps its default thumb.
    try {
      BitmapDrawable thumbDrawable = (BitmapDrawable) ContextCompat.getDrawable(activity, R.drawable.gl_btn_alphacontrol_normal);
      Bitmap bitmap = thumbDrawable.getBitmap();
      BitmapDrawable scaledThumb = new BitmapDrawable(
        activity.getResources(),
        Bitmap.createScaledBitmap(bitmap, (int) (LayoutUtils.dpToPx(31) * ratio), (int) (LayoutUtils.dpToPx(37) * ratio), true)
      );
      seekBar.setThumb(scaledThumb);
      seekBar.setThumbOffset((int) (LayoutUtils.dpToPx(8) * ratio));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The MATCH_PARENT width passes through setViewSize unchanged; only the height becomes 37dp
    // scaled by ratio.
    setViewSize(seekBar, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 37);
  }

  /**
   * Converts each dimension from dp to px and multiplies it by ratio, except the negative
   * WRAP_CONTENT, FILL_PARENT and MATCH_PARENT flags, which are left as they are. The view must
   * already have layout params. Example: 23dp at density 3 with a ratio of 1.295 gives
   * (int)(69*1.295) = 89px.
   */
  public void setViewSize(View view, int width, int height) {
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    if (width != ViewGroup.LayoutParams.WRAP_CONTENT && width != ViewGroup.LayoutParams.FILL_PARENT && width != ViewGroup.LayoutParams.MATCH_PARENT) {
      layoutParams.width = (int) (LayoutUtils.dpToPx(width) * ratio);
    }
    if (height != ViewGroup.LayoutParams.WRAP_CONTENT && height != ViewGroup.LayoutParams.FILL_PARENT && height != ViewGroup.LayoutParams.MATCH_PARENT) {
      layoutParams.height = (int) (LayoutUtils.dpToPx(height) * ratio);
    }
    view.setLayoutParams(layoutParams);
  }

  /**
   * width/height 중 큰 값이 4096을 넘어가면 그 값을 주어진 값들의 비율로 줄인 width/height를 반환.
   * 넘지 않으면 주어진 값을 그대로 반환한다.
   */
  public static Pair<Integer, Integer> clampSize(int width, int height) {
    // Example: for 5000x3000, ratio = 904/5000 = 0.1808, so width becomes 5000-904 = 4096 and
    // height becomes 3000-542 = 2458, keeping the aspect ratio within truncation.
    if (width > 4096 || height > 4096) {
      float ratio = (float) (Math.max(width, height) - 4096) / Math.max(width, height);
      return Pair.create(width - (int) (width * ratio), height - (int) (height * ratio));
    } else {
      return Pair.create(width, height);
    }
  }
}
