package com.zenrenix.taxophone.provider.geocoding_provider.models;

import java.util.ArrayList;
import java.util.List;

/** What an address search found, with the search's own information kept for the order. */
public class SearchResult {

    private final List<SuggestedAddress> addresses;
    private final Object info;

    public SearchResult(List<SuggestedAddress> addresses, Object info) {
        this.addresses = addresses != null ? addresses : new ArrayList<>();
        this.info = info;
    }

    public List<SuggestedAddress> getAddresses() {
        return addresses;
    }

    public Object getInfo() {
        return info;
    }

    public boolean isEmpty() {
        return addresses.isEmpty();
    }
}
