package mapmodels;

/** The map's start: before its first layout, and after it. */
public enum InitiatingState {
    FIRST_INITIATING,
    AFTER_FIRST_INITIATING
}
