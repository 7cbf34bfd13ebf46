/*
 * Empty abstract class with no members, state or behaviour.
 */
package com.zenrenix.taxophone.view.view.main_menu;

public abstract class MainMenuBaseView {
}
