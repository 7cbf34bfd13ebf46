/*
 * Names nine page moves of a special-transport order form, each given twice: as an instance method
 * and as a static method of the same name that takes the receiver as its first argument. Java
 * tells the two apart by their parameters, so a caller holding a receiver that may be null writes
 * showOptions(transitions) and skips its own null check. Nothing here fixes an order among these
 * calls.
 */
package com.zenrenix.taxophone.view.view.main_menu;

/**
 * The pages of the special-transport order form that the bottom panel moves to. The static
 * methods forward to a receiver that may be missing (then nothing happens).
 */
public interface JaldaToTransitions {

    /**
     * Each implementation decides how its page is shown.
     */
    void showAddingComment();

    void showOptions();

    void showAvailableTransport();

    void showAddingTransport();

    void showWorkType();

    void showAttrs();

    void showWorkTime();

    void showEntrance();

    void showSimpleAttrs();

    /**
     * A null receiver makes the call do nothing; it neither throws nor reports anything.
     */
    static void showAddingComment(JaldaToTransitions transitions) {
        if (transitions != null) transitions.showAddingComment();
    }

    static void showOptions(JaldaToTransitions transitions) {
        if (transitions != null) transitions.showOptions();
    }

    static void showAvailableTransport(JaldaToTransitions transitions) {
        if (transitions != null) transitions.showAvailableTransport();
    }

    static void showAddingTransport(JaldaToTransitions transitions) {
        if (transitions != null) transitions.showAddingTransport();
    }

    static void showWorkType(JaldaToTransitions transitions) {
        if (transitions != null) transitions.showWorkType();
    }

    static void showAttrs(JaldaToTransitions transitions) {
        if (transitions != null) transitions.showAttrs();
    }

    static void showWorkTime(JaldaToTransitions transitions) {
        if (transitions != null) transitions.showWorkTime();
    }

    static void showEntrance(JaldaToTransitions transitions) {
        if (transitions != null) transitions.showEntrance();
    }

    static void showSimpleAttrs(JaldaToTransitions transitions) {
        if (transitions != null) transitions.showSimpleAttrs();
    }
}
