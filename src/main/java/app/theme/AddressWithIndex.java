/*
 * Holds an address together with an int index. address is public while index is package-private,
 * so only app.theme code can read the index.
 */
package app.theme;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

public class AddressWithIndex {
    public AddressBeforeCreating address;
    int index;

    public AddressWithIndex(AddressBeforeCreating address, int index) {
        this.address = address;
        this.index = index;
    }
}
