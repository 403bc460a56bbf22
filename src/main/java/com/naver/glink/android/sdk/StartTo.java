/*
 * Carries which screen the SDK should open: a tab type plus a menu id and an article id, with -1
 * marking an id that does not apply. It crosses a Parcel as three ints, the tab type as its enum
 * ordinal, and is rebuilt by reading them back in the same order.
 */
package com.naver.glink.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.naver.glink.android.sdk.ui.tabs.Tab;

/**
 * SDK open tab info
 * 기본 Tab 타입 / 메뉴 ID / 아티클 ID
 */
public class StartTo implements Parcelable {
  public final Tab.Type tabType;
  public final int menuId;
  public final int articleId;

  private StartTo(Tab.Type tabType, int menuId, int articleId) {
    this.tabType = tabType;
    this.menuId = menuId;
    this.articleId = articleId;
  }

  public static StartTo ofType(Tab.Type type) {
    return new StartTo(type, -1, -1);
  }

  static StartTo ofMenu(int menuId) {
    return new StartTo(Tab.Type.MENU, menuId, -1);
  }

  static StartTo ofArticle(int articleId) {
    // An article opens over the home tab, so the type is HOME and only articleId is set.
    return new StartTo(Tab.Type.HOME, -1, articleId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order here must match createFromParcel: ordinal, then menuId, then articleId.
    dest.writeInt(tabType.ordinal());
    dest.writeInt(menuId);
    dest.writeInt(articleId);
  }

  public static final Creator<StartTo> CREATOR = new Creator<StartTo>() {
    @Override
    public StartTo createFromParcel(Parcel source) {
      Tab.Type tabType = Tab.Type.values()[source.readInt()];
      int menuId = source.readInt();
      int articleId = source.readInt();
      return new StartTo(tabType, menuId, articleId);
    }

    @Override
    public StartTo[] newArray(int size) {
      return new StartTo[size];
    }
  };
}
