/*
 * Empty abstract base type for main menu states.
 */
package com.zenrenix.taxophone.view.view.main_menu;

public abstract class MainMenuStateBase {
}
