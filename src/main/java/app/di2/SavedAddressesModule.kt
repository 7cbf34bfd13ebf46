/*
 * Keeps the SavedAddressesProvider passed to its constructor and returns that one instance from
 * every provide call.
 */
package app.di2

import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider

class SavedAddressesModule(private val savedAddressesProvider : SavedAddressesProvider) {

    fun provideSavedAddressesProvider() : SavedAddressesProvider {
        return savedAddressesProvider
    }
}
