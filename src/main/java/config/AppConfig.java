/*
 * Lazily created singleton whose getters read a ConfigStore flag on every call, so they always
 * follow the latest loaded configuration; an absent key reads as false.
 */
package config;

/**
 * The operator's switches for the calls on the order screen, read from the service configuration.
 */
public class AppConfig {

    private static AppConfig instance;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public boolean isDispatcherCallDisabled() {
        return ConfigStore.getInstance().getBoolean("disable_dispatcher_call");
    }

    public boolean isCallBackDisabled() {
        return ConfigStore.getInstance().getBoolean("disable_call_back");
    }

    public boolean isCallHiddenWithoutOrder() {
        return ConfigStore.getInstance().getBoolean("hide_call_without_order");
    }

    public boolean isExtendedStatusEnabled() {
        return ConfigStore.getInstance().getBoolean("extended_status");
    }
}
