/*
 * Declares an empty abstract base type for main menu items.
 */
package com.zenrenix.taxophone.view.view.main_menu;

public abstract class MainMenuItem {
}
