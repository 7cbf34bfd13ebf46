package app.backpress;

/**
 * The action a screen hands to its top bar's back button; activities implement it with their back
 * handling.
 */
public interface Callback {

    void call();
}
