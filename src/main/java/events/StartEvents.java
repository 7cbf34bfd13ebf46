package events;

/**
 * What started a flow; for the sign-in, the first start of the authorisation.
 */
public abstract class StartEvents {

    public enum AuthStartType {
        START_AUTH
    }
}
