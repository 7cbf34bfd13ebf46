package company;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.GeoUtils;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * Reads the taxi company data for the screens: the chat links, the phone to show and to dial, the
 * tariffs, and whether an address lies where an order may start.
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

    /**
     * What the repository's getCompanyPhone hands to the tariffs screen and the crew type's tariff
     * comment: the company's tariffs page; none without a company record.
     */
    public String getPhone(TaxiCompanyTimestamped data) {
        TaxiCompany company = data == null ? null : data.getTaxiCompany();
        return company == null || TextUtils.isEmpty(company.getTariffs()) ? null : company.getTariffs();
    }

    /** The company's office phone, else the call number of the service, else the office phone label. */
    public String formatPhone(TaxiCompanyTimestamped data, String officePhoneLabel) {
        TaxiCompany company = data == null ? null : data.getTaxiCompany();
        String phone = company != null && !TextUtils.isEmpty(company.getPhone()) ? company.getPhone()
                : CompanyConfig.getCallNumber();
        return TextUtils.isEmpty(phone) ? officePhoneLabel : phone.trim();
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
