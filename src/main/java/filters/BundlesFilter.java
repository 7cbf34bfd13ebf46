package filters;

/** The client's choice of which special-transport bundles the history lists. */
public class BundlesFilter {
}
