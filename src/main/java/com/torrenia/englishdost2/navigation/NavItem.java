/*
 * Empty base type for drawer rows; the adapter tells rows apart by subclass.
 */
package com.torrenia.englishdost2.navigation;

public class NavItem {
}
