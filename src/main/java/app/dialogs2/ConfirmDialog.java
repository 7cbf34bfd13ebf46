package app.dialogs2;

/** A confirmation asked of the client; the screen that asks passes its listener along. */
public final class ConfirmDialog {

    private ConfirmDialog() {
    }

    /** Hears the client's answer to the confirmation. */
    public interface Listener {
    }
}
