package com.zenrenix.taxophone.view.view.main_menu;

/** A transition of the bottom panel that the panel holds a field for; it has no members in use. */
public final class MainScreenTransition {
}
