package com.zenrenix.taxophone.view.view.base;

/**
 * The order sheet at the bottom of the crew screen. The screen keeps where the sheet rests: pulled
 * up over the map or let down to its panel.
 */
public final class BottomSheetView {

    /** Where the sheet rests. */
    public enum State {
        UP,
        DOWN
    }

    private BottomSheetView() {
    }
}
