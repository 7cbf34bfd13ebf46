package ui.privacy;

/**
 * How the privacy policy screen was opened: the current policy or an updated one to accept, each
 * either as the app's text or as the taxi company's agreements (FROM_TM).
 */
public enum PolicyMode {
    CURRENT,
    UPDATED,
    CURRENT_FROM_TM,
    UPDATED_FROM_TM,
    UNKNOWN
}
