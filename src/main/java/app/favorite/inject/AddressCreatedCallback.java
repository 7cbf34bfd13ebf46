/*
 * Single-method callback that receives an AddressBeforeCreating;
 * FavoriteAddressView.showAddressOnMap takes one.
 */
package app.favorite.inject;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

public interface AddressCreatedCallback {
    void onAddressCreated(AddressBeforeCreating addressBeforeCreating);
}
