package simplebundles;

/**
 * The list of simple (special-transport) bundles on the current orders screen. Its rows offer
 * start, cancel and finish of the work; the screen hears those through OnBundleActionListener,
 * keyed by bundle id.
 */
public class SimpleBundlesAdapter {

    /** The actions a bundle row offers. */
    public interface OnBundleActionListener {
        void onStartWork(long bundleId);

        void onCancel(long bundleId);

        void onFinishWork(long bundleId);
    }
}
