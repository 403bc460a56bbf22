/*
 * A board as a parcelable model. The all-posts entry is built locally with id 0. writeToParcel and
 * CREATOR copy the three fields in the same order, so a menu can be passed through bundles and
 * intents.
 */
package com.naver.glink.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A board of the cafe.
 */
public class Menu extends BaseModel implements Parcelable {
    /**
     * The id of the "all posts" pseudo board, which lists every board's articles.
     */
    public static final int ALL_MENU_ID = 0;

    private int menuId;
    private String menuName;
    private boolean hasNewArticle;

    /**
     * The all-posts menu never shows the new-article mark, since hasNewArticle stays false.
     */
    public static Menu allMenu(String name) {
        Menu menu = new Menu();
        menu.menuId = ALL_MENU_ID;
        menu.menuName = name;
        return menu;
    }

    public int getMenuId() {
        return menuId;
    }

    public String getMenuName() {
        return menuName;
    }

    public boolean isHasNewArticle() {
        return hasNewArticle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the reads in createFromParcel exactly; a mismatch would
        // misread every later field.
        dest.writeInt(menuId);
        dest.writeString(menuName);
        // The boolean travels as 1 or 0 and is read back as true only for 1.
        dest.writeInt(hasNewArticle ? 1 : 0);
    }

    public static final Creator<Menu> CREATOR = new Creator<Menu>() {
        @Override
        public Menu createFromParcel(Parcel source) {
            Menu menu = new Menu();
            menu.menuId = source.readInt();
            menu.menuName = source.readString();
            // Any value other than 1 reads as false.
            menu.hasNewArticle = source.readInt() == 1;
            return menu;
        }

        @Override
        public Menu[] newArray(int size) {
            return new Menu[size];
        }
    };
}
