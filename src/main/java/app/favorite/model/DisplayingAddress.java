/*
 * Builds one display model for an address from any of three sources: a geocoder result, a search
 * suggestion or a saved history entry. It copies the fields each source offers and leaves the rest
 * at Java defaults. Each constructor returns at once on null input, which yields null strings,
 * zero coordinates, false flags and a null type. Three formatters join the comma-free title, the
 * subtitle and optionally the name, then pass the result through StringUtils.normalize. The nested
 * DisplayingAddressType maps suggestion kinds onto display types.
 */
package app.favorite.model;

import android.text.TextUtils;

import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.utils.ITitled;
import com.zenrenix.taxophone.utils.StringUtils;

public class DisplayingAddress implements ITitled {
    /**
     * Filled only by the SuggestedAddress constructor, from the same getName value as name.
     */
    private String displayName;
    private String title;
    private String subtitle;
    /**
     * The geocoder constructor sets only ENTRANCE, the suggestion constructor always sets a
     * non-null value, and the history constructor leaves this null.
     */
    private DisplayingAddressType addressType;
    private String entranceNumber;
    private Integer id;
    /**
     * Zero is kept when the source is null, so a null input gives coordinates 0,0.
     */
    private double latitude = 0;
    private double longitude = 0;
    private boolean favorite;
    /**
     * Filled only by the SuggestedAddress constructor.
     */
    private String placeId;
    private String name;
    private boolean byCoordinate;
    private String cleanCity;
    private boolean cleanPoi;


    public DisplayingAddress(AddressBeforeCreating addressFromGeocoder) {

        if(addressFromGeocoder == null)
            return;
        
        this.title = addressFromGeocoder.getTitle();
        this.subtitle = addressFromGeocoder.getSubtitle();
        this.entranceNumber = addressFromGeocoder.getEntranceNumber();
        // True only for the AddressBeforeCreatingByCoordinate subclass; the other two constructors
        // leave it false.
        this.byCoordinate = addressFromGeocoder instanceof AddressBeforeCreatingByCoordinate;
        this.favorite = addressFromGeocoder.isFavorite();
        this.name = addressFromGeocoder.getName();
        this.latitude = addressFromGeocoder.getLatitude();
        this.longitude = addressFromGeocoder.getLongitude();
        this.cleanCity = addressFromGeocoder.getCleanCity();
        this.cleanPoi = addressFromGeocoder.isCleanPoi();
        // A named, non-favorite geocoder address becomes ENTRANCE. For example, name "2" with
        // favorite false gives ENTRANCE, while an empty name or favorite true leaves addressType
        // null.
        if (
                addressFromGeocoder.getName() != null
                        && !addressFromGeocoder.getName().isEmpty()
                        && !addressFromGeocoder.isFavorite()
        ) {
            this.addressType = DisplayingAddressType.ENTRANCE;
        }
    }

    public DisplayingAddress(SuggestedAddress fromSuggestedAddress) {

        if(fromSuggestedAddress == null)
            return;
        
        this.title = fromSuggestedAddress.getTitle();

        this.subtitle = fromSuggestedAddress.getSubtitle();
        // Trims, then strips one trailing comma, so " Main St, " becomes "Main St" and "A,,"
        // becomes "A,". A subtitle without a trailing comma keeps its surrounding spaces.
        if (this.subtitle != null && this.subtitle.trim().endsWith(","))
        {
            this.subtitle = this.subtitle.trim();
            this.subtitle = this.subtitle.substring(0, this.subtitle.length() - 1);
        }
        this.entranceNumber = null;
        this.displayName = fromSuggestedAddress.getName();
        this.addressType = DisplayingAddressType.fromSuggestedType(fromSuggestedAddress.getAddressType());
        this.favorite = fromSuggestedAddress.isFavorite();
        this.name = fromSuggestedAddress.getName();
        this.latitude = fromSuggestedAddress.getLatitude();
        this.longitude = fromSuggestedAddress.getLongitude();
        this.cleanCity = fromSuggestedAddress.getCleanCity();
        this.cleanPoi = fromSuggestedAddress.isCleanPoi();
        this.placeId = fromSuggestedAddress.getPlaceId();
    }

    public DisplayingAddress(HistoryAddress favoriteAddress) {

        if (favoriteAddress == null)
            return;

        this.title = favoriteAddress.getTitle();
        this.subtitle = favoriteAddress.getSubtitle();
        this.entranceNumber = favoriteAddress.getEntranceNumber();
        // A history entry counts as favorite exactly when its name is non-empty. Only then is name
        // copied, so unnamed entries keep name null.
        this.favorite = !TextUtils.isEmpty(favoriteAddress.getName());
        if (!TextUtils.isEmpty(favoriteAddress.getName())) {
            this.name = favoriteAddress.getName();
        }
        this.latitude = favoriteAddress.getLatitude();
        this.longitude = favoriteAddress.getLongitude();
        this.id = favoriteAddress.getId();
        this.cleanCity = favoriteAddress.getCleanCity();
        // The source holds this flag as a number, and only the value 1 maps to true.
        this.cleanPoi = favoriteAddress.getIsCleanPoi() == 1;
    }

    public String getCleanCity() {
        return cleanCity;
    }
    public Integer getId() {
        return id;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public DisplayingAddressType getAddressType() {
        return addressType;
    }


    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Used by getFormattedAddressWithName so that a missing name fills the third slot with an
     * empty string rather than the text "null".
     */
    public String getNameOrEmpty() {
        return name != null ? name : "";
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Removes every comma from title, then fills the three slots. Title "Lenina, 5" with subtitle
     * "Kazan" gives "Lenina 5, Kazan, " before normalize, with no trimming. A null title throws
     * NullPointerException from replaceAll, and a null subtitle is printed as "null".
     */
    public String getFormattedAddress() {
        return StringUtils.normalize(
                String.format(
                        "%1$s, %2$s, %3$s",
                        title.replaceAll(",", ""),
                        subtitle,
                        ""
                )
        );
    }

    /**
     * Same layout with the name in the third slot, trimmed before normalize. With name "Home" the
     * earlier example gives "Lenina 5, Kazan, Home".
     */
    public String getFormattedAddressWithName() {
        return StringUtils.normalize(
                String.format(
                        "%1$s, %2$s, %3$s",
                        title.replaceAll(",", ""),
                        subtitle,
                        this.getNameOrEmpty()
                ).trim()
        );
    }

    /**
     * Differs from getFormattedAddress only by trimming before normalize, so the same example
     * gives "Lenina 5, Kazan," without the trailing space.
     */
    public String getFormattedAddressShort() {
        return StringUtils.normalize(
                String.format(
                        "%1$s, %2$s, %3$s",
                        title.replaceAll(",", ""),
                        subtitle,
                        ""
                ).trim()
        );
    }

    public boolean isCleanPoi() {
        return cleanPoi;
    }

    public boolean isEntrance() {
        // Null-safe: a null type, as the history constructor leaves it, reads as not an entrance.
        return getAddressType() != null && getAddressType().equals(DisplayingAddressType.ENTRANCE);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isByCoordinate() {
        return byCoordinate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "DisplayingAddress{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", name='" + name + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                '}';
    }

    public enum DisplayingAddressType {
        UNKNOWN,
        HOUSE,
        STREET,
        POINT,
        ENTRANCE;

        /**
         * Matches the four kinds by identity. Null or any other kind yields UNKNOWN, so the result
         * is never null.
         */
        public static DisplayingAddressType fromSuggestedType(SuggestedAddress.AddressKind suggestedType) {
            if (suggestedType != null) {
                if (suggestedType == SuggestedAddress.AddressKind.HOUSE) {
                    return HOUSE;
                } else if (suggestedType == SuggestedAddress.AddressKind.STREET) {
                    return STREET;
                } else if (suggestedType == SuggestedAddress.AddressKind.POINT) {
                    return POINT;
                } else if (suggestedType == SuggestedAddress.AddressKind.ENTRANCE) {
                    return ENTRANCE;
                }
            }
            return UNKNOWN;
        }
    }
}
