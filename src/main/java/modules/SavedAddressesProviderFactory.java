/*
 * Lets the component obtain a SavedAddressesProvider through Factory.get(), which calls
 * SavedAddressesModule.provideSavedAddressesProvider each time.
 */
package modules;

import app.di2.SavedAddressesModule;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides the SavedAddressesProvider held by SavedAddressesModule; the component wraps it in DoubleCheck so it is made once.
 */
public final class SavedAddressesProviderFactory implements Factory<SavedAddressesProvider> {
    /**
     * The module is fixed at construction and is the only state; nothing produced is stored.
     */
    private final SavedAddressesModule module;

    public SavedAddressesProviderFactory(SavedAddressesModule module) {
        this.module = module;
    }

    @Override
    public SavedAddressesProvider get() {
        // Delegates to the static method so instance and static callers take the same path,
        // including its null check.
        return provideSavedAddressesProvider(module);
    }

    public static SavedAddressesProviderFactory create(SavedAddressesModule module) {
        return new SavedAddressesProviderFactory(module);
    }

    public static SavedAddressesProvider provideSavedAddressesProvider(SavedAddressesModule instance) {
        // Throws a NullPointerException when the module yields null.
        return Preconditions.checkNotNullFromProvides(instance.provideSavedAddressesProvider());
    }
}
