/*
 * Holds the title of a drawer row that the adapter shows with a switch.
 */
package com.torrenia.englishdost2.navigation;

public class NavToggleItem extends NavItem {
    private String title;

    public NavToggleItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
