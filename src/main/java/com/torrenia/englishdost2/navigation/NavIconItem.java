/*
 * Holds a drawer row's title and icon resource id. Both are set once in the constructor through
 * private setters, so neither can change after creation.
 */
package com.torrenia.englishdost2.navigation;

public class NavIconItem extends NavItem {
    private String title;
    private int iconResource;

    public NavIconItem(String title, int iconResource) {
        setTitle(title);
        setIconResource(iconResource);
    }

    public int getIconResource() {
        return iconResource;
    }

    private void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }
}
