/*
 * Marks a drawer row drawn as a divider, with no data to bind.
 */
package com.torrenia.englishdost2.navigation;

public class NavDividerItem extends NavItem {
}
