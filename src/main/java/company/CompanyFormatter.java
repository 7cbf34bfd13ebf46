package company;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * Reads the taxi company data for the screens: the chat links, the phone to show and to dial, and
 * whether an address lies where an order may start.
 */
public class CompanyFormatter {

    private final Gson gson = new Gson();

    /** Unreadable or absent JSON gives empty links (isEmpty is true), never null. */
    public ChatsLinks parseChatsLinks(String json) {
        ChatsLinks links = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                links = gson.fromJson(json, ChatsLinks.class);
            } catch (JsonParseException ignored) {
                // the links stay empty
            }
        }
        if (links == null) {
            links = new ChatsLinks();
        }
        links.setPhone(CompanyConfig.getCallNumber());
        return links;
    }

    /** The company's phone: the call number of the service; none without a company record. */
    public String getPhone(TaxiCompanyTimestamped data) {
        if (data == null) {
            return null;
        }
        String phone = CompanyConfig.getCallNumber();
        return TextUtils.isEmpty(phone) ? null : phone.trim();
    }

    /** The company's phone, or the office phone label when the company has none. */
    public String formatPhone(TaxiCompanyTimestamped data, String officePhoneLabel) {
        String phone = getPhone(data);
        return TextUtils.isEmpty(phone) ? officePhoneLabel : phone;
    }

    /**
     * An address qualifies when it lies within radius metres of the given position; with no
     * position (or no radius) it must lie in the city's circle; a city without one takes any
     * address.
     */
    public boolean checkAddress(AddressBeforeCreating address, CityInfo cityInfo, MapGeoPosition geoPosition, int radius) {
        if (address == null) {
            return false;
        }
        if (geoPosition != null && radius > 0) {
            return GeoUtils.distance(address.getLatitude(), address.getLongitude(),
                    geoPosition.getLatitude(), geoPosition.getLongitude()) <= radius;
        }
        CityInfo.CityCircle circle = cityInfo == null ? null : cityInfo.getCityCircle();
        if (circle != null && circle.centerExists() && circle.getRadius() > 0) {
            return GeoUtils.distance(address.getLatitude(), address.getLongitude(),
                    circle.getLatitude(), circle.getLongitude()) <= circle.getRadius();
        }
        return true;
    }
}
