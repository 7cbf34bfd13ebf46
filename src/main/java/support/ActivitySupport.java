package support;

/**
 * Support state of the crew selection screen; the screen keeps a field of it and reads nothing
 * from it.
 */
public class ActivitySupport {
}
