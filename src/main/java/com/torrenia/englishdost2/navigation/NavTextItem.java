/*
 * Holds the text of a plain drawer row, fixed at construction.
 */
package com.torrenia.englishdost2.navigation;

public class NavTextItem extends NavItem {
    private String text;

    public NavTextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
