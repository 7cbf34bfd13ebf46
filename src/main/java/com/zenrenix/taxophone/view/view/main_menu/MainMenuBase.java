/*
 * Declares an abstract type with no fields, methods or constructors.
 */
package com.zenrenix.taxophone.view.view.main_menu;

public abstract class MainMenuBase {
}
