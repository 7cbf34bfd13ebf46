/*
 * Fetches address suggestions from the geocoding API and turns the JSON reply into
 * SuggestedAddress objects, either from typed text or from a map position. The text path runs
 * search, then the three city-circle helpers that bias the query, then requestGeocode, then
 * parseSuggestions; the position path calls the reverse-geocoding endpoint directly and reuses
 * parseSuggestions, adding the reply's data.info. parseSuggestions also repairs entries with
 * missing city, street or house by splitting point names and street or house strings on
 * street-type markers, commas, a configured delimiter and runs of digits. The only shared state is
 * the two precompiled patterns, and parse failures are logged and give empty or partial lists.
 */
package geocoding.search;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.AddressDelimiters;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SearchResult;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.ApiClient;
import logging.ErrorLogger;
import retrofit2.Response;

import location.LocationProvider;

/**
 * Abstract so it is not instantiated directly; every member is static, so callers use
 * AddressSearch.search without an object.
 */
public abstract class AddressSearch {

    /**
     * Captures the digits at the very end of a string, using a lazy prefix so the group gets the
     * whole final run, e.g. "Ленина 12" gives "12" and "Ленина" finds nothing.
     */
    private static final Pattern trailingNumberPattern = Pattern.compile(".*?(\\d+)$");
    /**
     * Splits a string at its first run of digits into text before, the digits and everything
     * after, e.g. "Ленина 12 Город" gives "Ленина ", "12" and " Город".
     */
    private static final Pattern addressPartPattern = Pattern.compile("(\\D*)(\\d+)(.*)");

    /**
     * Latitude of the city circle that centres a text search, or null when there is no city, no
     * circle or a value that is not above zero.
     */
    private static Double findCityLatitude(){
        // The selected city wins; otherwise the first entry of getCities(false) is used, and with
        // an empty list there is nothing to centre on.
        CityInfo cityInfo = LocationProvider.getInstance().getSelectedCity();

        if (cityInfo == null) {
            List<CityInfo> list =  LocationProvider.getInstance().getCities(false);

            cityInfo = !list.isEmpty()
                    ? list.get(0)
                    : null;
            if (cityInfo == null) {
                return null;
            }
        }

        CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();

        if(cityCircle == null){
            return null;
        }

        // Only strictly positive values count, so 0 is treated as unset and gives null, as does
        // any negative latitude.
        if(cityCircle.getLatitude() > 0){
            return cityCircle.getLatitude();
        }

        return null;
    }

    /**
     * Same lookup as findCityLatitude but for longitude; it re-reads the city itself rather than
     * sharing the result, so the three helpers agree only while the selected city stays the same
     * between the calls.
     */
    private static Double findCityLongitude(){
        CityInfo cityInfo = LocationProvider.getInstance().getSelectedCity();
        if (cityInfo == null) {
            List<CityInfo> list =  LocationProvider.getInstance().getCities(false);

            cityInfo = !list.isEmpty()
                    ? list.get(0)
                    : null;
            if (cityInfo == null) {
                return null;
            }
        }

        CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();

        if(cityCircle == null){
            return null;
        }

        // Zero or negative longitude gives null, so the request is then sent without this part of
        // the centre.
        if(cityCircle.getLongitude() > 0){
            return cityCircle.getLongitude();
        }

        return null;
    }

    /**
     * Search radius of the city circle, again only when strictly positive; search passes all three
     * values, any of which may be null, straight to the API.
     */
    private static Double findCityRadius(){
        CityInfo cityInfo = LocationProvider.getInstance().getSelectedCity();

        if (cityInfo == null) {
            List<CityInfo> list =  LocationProvider.getInstance().getCities(false);

            cityInfo = !list.isEmpty()
                    ? list.get(0)
                    : null;

            if (cityInfo == null) {
                return null;
            }
        }

        CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();

        if(cityCircle == null){
            return null;
        }

        if(cityCircle.getRadius() > 0){
            return cityCircle.getRadius();
        }

        return null;
    }

    /**
     * Builds and sends one text-search request and returns the raw JSON body, or null after
     * logging when the call gives no response or no body.
     */
    private static JsonObject requestGeocode(String fullAddress,
                                      String street,
                                      String city,
                                      String house,
                                      boolean fromFavorites,
                                      boolean fromPreOrders,
                                      boolean fromBuilding,
                                      boolean fromClientAddresses,
                                      boolean fromGlobal,
                                      boolean splitString,
                                      Double lat,
                                      Double lon,
                                      Double radius,
                                                            String predefinedCity ) {

        final ApiClient client = ApiClient.getInstance();

        // Without splitting, the street is glued onto the free text, e.g. "Ленина" and "5" become
        // "Ленина 5"; with splitting the text is sent as it is and the street goes as its own
        // argument.
        String addressToSearch = splitString
                ? fullAddress
                : fullAddress + (!TextUtils.isEmpty(street) ? " " + street : "");

        // The splitString flag is also passed to the API so it knows whether the separate street
        // argument is meaningful; with no split that argument is null.
        Response<JsonObject> response = client.searchAddresses(
                true,
                true,
                splitString,
                addressToSearch,
                splitString
                        ? street
                        : null,
                city,
                house,
                fromFavorites,
                fromPreOrders,
                fromBuilding,
                fromClientAddresses,
                fromGlobal,
                lat,
                lon,
                radius,
                predefinedCity
        );

        // A null here is not an error for callers: parseSuggestions treats a null object as an
        // empty result.
        if (response == null || response.body() == null) {
            ErrorLogger.getInstance().logError(AddressSearch.class, "GEOCODER_API", "response или response.body null");
            return null;
        }

        return response.body();
    }

    /**
     * Reads data.addresses from a geocoder reply and builds one SuggestedAddressZenreNix per
     * element, never returning null; missing data or addresses give an empty list.
     */
    static ArrayList<SuggestedAddress> parseSuggestions(JsonObject jsonObject){
        ArrayList<SuggestedAddress> list = new ArrayList<SuggestedAddress>();

        if(jsonObject == null){
            return list;
        }

        // One try covers the whole loop, so an exception escaping an entry stops parsing and
        // returns the entries already added.
        try {
            JsonObject data = jsonObject.getAsJsonObject("data");

            if (data == null) {
                return list;
            }

            JsonArray addresses = data.getAsJsonArray("addresses");
            if (addresses == null) {
                return list;
            }

            for(JsonElement element: addresses){
                // The cast assumes each element is a JSON object; anything else throws and the
                // outer catch returns the list built so far.
                JsonObject jsonObjectAddress = (JsonObject) element;
                String city = "";
                String street = "";
                String house = "";
                String point = "";
                // The fields start empty, and geoPosition and kind start null, so an entry with an
                // unknown or missing kind is still added with empty text and no position.
                GeoPosition geoPosition = null;
                SuggestedAddress.AddressKind kind = null;
                String id = null;

                JsonElement idJsonElement = jsonObjectAddress.get("place_id");
                if(idJsonElement != null){
                    id = idJsonElement.getAsString();
                }

                // Only the values point, street and house are recognised; both the kind enum and
                // the field parsing below depend on this string.
                JsonElement kindElement = jsonObjectAddress.get("kind");
                String kindString = kindElement != null ? kindElement.getAsString() : null;
                if(kindString != null){
                    switch(kindString){
                        case "point":{
                            kind = SuggestedAddress.AddressKind.POINT;
                            break;
                        }
                        case "street":{
                            kind = SuggestedAddress.AddressKind.STREET;
                            break;
                        }
                        case "house":{
                            kind = SuggestedAddress.AddressKind.HOUSE;
                            break;
                        }
                    }

                    if(kindString.equals("point")){
                        // These four fields are read unconditionally, so a missing key throws and
                        // ends parsing of the whole reply through the outer catch.
                        city = jsonObjectAddress.get("city").getAsString();
                        street = jsonObjectAddress.get("street").getAsString();
                        house = jsonObjectAddress.get("house").getAsString();
                        point = jsonObjectAddress.get("point").getAsString();

                        // Улица в скобках после названия точки
                        if(point != null && point.contains("(") && point.contains(")")){
                            // The bracket text becomes the street only when the server sent no
                            // street, e.g. "Кафе (Ленина 5)" gives street "Ленина 5" and point
                            // "Кафе".
                            if(street == null || street.isEmpty()){
                                street = point.substring(point.indexOf("(")+1,point.indexOf(")"));
                                point = point.substring(0,point.indexOf("(")).trim();
                            }

                        }

                        if(street == null || street.isEmpty()) { // Если улица пуста, её ищем в названии точки

                            // Looks for the first street-type word from a fixed list; the order of
                            // the tests decides which marker wins, not where the marker sits in
                            // the name.
                            if(point != null && !point.isEmpty()) {
                                int splitPosition = -1;
                                if (point.toUpperCase().contains("УЛ."))
                                    splitPosition = point.toUpperCase().indexOf("УЛ.");
                                else if (point.toUpperCase().contains("УЛИЦА"))
                                    splitPosition = point.toUpperCase().indexOf("УЛИЦА");
                                else if (point.toUpperCase().contains("ПР."))
                                    splitPosition = point.toUpperCase().indexOf("ПР.");
                                else if (point.toUpperCase().contains("ПРОСПЕКТ"))
                                    splitPosition = point.toUpperCase().indexOf("ПРОСПЕКТ");
                                else if (point.toUpperCase().contains("ПЕР."))
                                    splitPosition = point.toUpperCase().indexOf("ПЕР.");
                                else if (point.toUpperCase().contains("ПЕРЕУЛОК"))
                                    splitPosition = point.toUpperCase().indexOf("ПЕРЕУЛОК");
                                else if (point.toUpperCase().contains("БУЛЬВАР"))
                                    splitPosition = point.toUpperCase().indexOf("БУЛЬВАР");
                                else if (point.toUpperCase().contains("ПЛ."))
                                    splitPosition = point.toUpperCase().indexOf("ПЛ.");
                                else if (point.toUpperCase().contains("ПЛОЩАДЬ"))
                                    splitPosition = point.toUpperCase().indexOf("ПЛОЩАДЬ");
                                else if (point.toUpperCase().contains("ШОССЕ"))
                                    splitPosition = point.toUpperCase().indexOf("ШОССЕ");

                                // pointRest holds what is left of the point name once the street
                                // is cut off; if no split happens it stays the whole name.
                                String pointRest = point;

                                // Cuts the name at the marker, keeping the original letters, e.g.
                                // "Кафе Ромашка ул. Ленина 5" gives street "ул. Ленина 5" and
                                // remainder "Кафе Ромашка".
                                if (splitPosition > -1) {
                                    try {
                                        street = StringUtils.normalize(point.substring(splitPosition).trim());
                                        pointRest = StringUtils.normalize(point.substring(0, splitPosition).trim().trim());

                                        // Удаление скобки, оставшейся в конце после обрезания
                                        if (street != null && street.length() > 1 && (street.endsWith(")") || street.endsWith("("))) {
                                            street = street.substring(0, street.length() - 1).trim();
                                        }

                                        if (pointRest != null && pointRest.length() > 1 && (pointRest.endsWith(")") || pointRest.endsWith("("))) {
                                            pointRest = pointRest.substring(0, pointRest.length() - 1).trim();
                                        }

                                    } catch (Exception exc_skib) {
                                        ErrorLogger.getInstance().logException(exc_skib);
                                    }
                                }

                                // Улица всё ещё пуста: делим точку по последней запятой
                                if (street == null || street.isEmpty()) {
                                    // Since the street is empty at this point, none of the marker
                                    // tests on it can match, so the final test decides and
                                    // splitPosition becomes the last comma in the point name, if
                                    // any.
                                    if (pointRest != null && !pointRest.isEmpty()) {
                                        if (street.toUpperCase().contains("УЛ."))
                                            splitPosition = point.toUpperCase().lastIndexOf(",");
                                        else if (street.toUpperCase().contains("УЛИЦА"))
                                            splitPosition = point.toUpperCase().lastIndexOf(",");
                                        else if (street.toUpperCase().contains("ПР."))
                                            splitPosition = point.toUpperCase().lastIndexOf(",");
                                        else if (street.toUpperCase().contains("ПРОСПЕКТ"))
                                            splitPosition = point.toUpperCase().lastIndexOf(",");
                                        else if (street.toUpperCase().contains("ПЕР."))
                                            splitPosition = point.toUpperCase().lastIndexOf(",");
                                        else if (street.toUpperCase().contains("ПЕРЕУЛОК"))
                                            splitPosition = point.toUpperCase().lastIndexOf(",");
                                        else if (street.toUpperCase().contains("БУЛЬВАР"))
                                            splitPosition = point.toUpperCase().lastIndexOf(",");
                                        else if (street.toUpperCase().contains("ПЛ."))
                                            splitPosition = point.toUpperCase().lastIndexOf(",");
                                        else if (street.toUpperCase().contains("ПЛОЩАДЬ"))
                                            splitPosition = point.toUpperCase().lastIndexOf(",");
                                        else if (street.toUpperCase().contains("ШОССЕ"))
                                            splitPosition = point.toUpperCase().lastIndexOf(",");
                                        else if (point.toUpperCase().contains(","))
                                            splitPosition = point.toUpperCase().lastIndexOf(",");
                                    }
                                }

                                // Runs only when the marker pass left the street empty; street
                                // takes the point name from the last comma on, and pointRest the
                                // part before it.
                                if (splitPosition > -1 && (street == null || street.isEmpty()) &&
                                        pointRest != null && !pointRest.isEmpty()) {
                                    try {
                                        street = StringUtils.normalize(point.substring(splitPosition).trim()).trim();
                                        pointRest = StringUtils.normalize(point.substring(0, splitPosition).trim().trim()).trim();

                                        // Удаление скобки, оставшейся в конце после обрезания
                                        if(street != null && street.length() > 1 && (street.endsWith(")") || street.endsWith("("))) {
                                            street = street.substring(0, street.length() - 1).trim();
                                        }

                                        if (pointRest != null && pointRest.length() > 1 && (pointRest.endsWith(")") || pointRest.endsWith("("))) {
                                            pointRest = pointRest.substring(0, pointRest.length() - 1).trim();
                                        }

                                    } catch (Exception exc_skib) {
                                        ErrorLogger.getInstance().logException(exc_skib);
                                    }
                                }

                                // The point name is replaced by the remainder, so text moved into
                                // the street does not also appear in the point.
                                point = pointRest;
                            }
                        }

                        // Город или дом не заданы: пробуем разобрать поле улицы
                        if (city == null || (city.isEmpty() && house == null) ||
                                (house.isEmpty() && street != null && !street.isEmpty())) {
                            try {
                                // First strategy: text before the configured delimiter is street
                                // and house, and text after it up to the first comma is the city.
                                String delimiter = AddressDelimiters.getDelimiter();
                                int index = street != null ? street.indexOf(delimiter) : -1;

                                if (index != -1) {
                                    // Only the part before the delimiter holds the house, which is
                                    // then taken from its trailing digits.
                                    String t = street.substring(0, index).trim();

                                    // Удаление запятой в начале
                                    if(t.startsWith(",")){
                                        t = t.substring(1);
                                    }

                                    // Удаление запятой в конце
                                    if(t.endsWith(",")){
                                        t = t.substring(0,t.length()-1);
                                    }

                                    String n;
                                    String group;
                                    Matcher matcher = trailingNumberPattern.matcher(t);
                                    // A trailing "0" is not taken as a house number, so the house
                                    // stays empty for it.
                                    if(matcher.find() && (group = matcher.group(1)) != null && !group.trim().equals("0")) {
                                        n = group.trim();
                                    }
                                    else{
                                        n = "";
                                    }

                                    // The city part starts at the delimiter itself and is cut at
                                    // the first comma, so any further comma-separated parts are
                                    // dropped.
                                    String c = street.substring(index).trim();
                                    int commaIndex = c.indexOf(",");
                                    if (commaIndex != -1) c = c.substring(0, commaIndex);

                                    city = StringUtils.normalize(c);
                                    house = StringUtils.normalize(n);

                                    try {
                                        if(!n.isEmpty()){
                                            // Removes the last occurrence of the house number from
                                            // the street text, e.g. "Ленина 12" with house "12"
                                            // leaves "Ленина".
                                            int pos = t.lastIndexOf(n);
                                            if(pos != -1)
                                                t = t.substring(0, pos).trim();
                                        }

                                        // Если после обрезания дома остается запятая, её тоже надо обрезать
                                        if(t.endsWith(",")){
                                            t = t.substring(0,t.length()-1);
                                        }

                                        street = StringUtils.normalize(t);
                                    } catch (Throwable exc) {
                                        ErrorLogger.getInstance().logException(exc);
                                    }
                                } else if (street.toUpperCase().contains(" Д.")) {
                                    int houseIndex = street.toUpperCase().indexOf(" Д.");
                                    String streetPart = StringUtils.normalize(street.substring(0, houseIndex).trim()).trim();

                                    try {
                                        house = StringUtils.normalize(street.substring(houseIndex + 3).trim()).trim();
                                    } catch (Throwable exc) {
                                        house = street;
                                        ErrorLogger.getInstance().logException(exc);
                                    }

                                    street = streetPart;
                                } else {
                                    // Last strategy: the first run of digits is the house, the
                                    // text before it the street, and the text after it the city,
                                    // if any.
                                    Matcher matcher = addressPartPattern.matcher(street);
                                    if (matcher.find()) {
                                        String streetPart = StringUtils.normalize(matcher.group(1));
                                        String housePart = StringUtils.normalize(matcher.group(2));
                                        String cityPart = StringUtils.normalize(matcher.group(3));

                                        // A string that starts with digits has no street part, so
                                        // the whole string is kept as the street.
                                        if (streetPart == null || streetPart.isEmpty()) {
                                            streetPart = street;
                                        }

                                        if (housePart == null || housePart.isEmpty()) {
                                            housePart = street;
                                        }

                                        if (cityPart != null && !cityPart.isEmpty()) {
                                            city = cityPart;
                                        }

                                        house = housePart;
                                        street = streetPart;
                                    } else {
                                        // A street with no digits and no delimiter or house marker
                                        // leaves the house null.
                                        house = null;
                                    }
                                }
                            } catch (Throwable exc) {
                                // Any failure in the three strategies falls back to using the
                                // street text as the house, after logging.
                                house = street;
                                ErrorLogger.getInstance().logException(exc);
                            }
                        }

                        // Coordinates have their own try, so an entry with missing or non-numeric
                        // lat or lon is still added, only without a position.
                        try {
                            double lat = jsonObjectAddress.get("lat").getAsDouble();
                            double lon = jsonObjectAddress.get("lon").getAsDouble();

                            geoPosition = new GeoPosition(lat, lon);
                        } catch (Exception exc) {
                            ErrorLogger.getInstance().logException(exc);
                        }
                    }
                    else if(kindString.equals("street") || kindString.equals("house")){
                        // Street and house entries read the same three fields; as with points, a
                        // missing key ends the whole parse.
                        city = jsonObjectAddress.get("city").getAsString();
                        street = jsonObjectAddress.get("street").getAsString();
                        house = jsonObjectAddress.get("house").getAsString();

                        // Город или улица не заданы: пробуем разобрать поле дома
                        if (city == null || ((city.isEmpty() && street == null) ||
                                (street.isEmpty() && house != null && !house.isEmpty()))) {
                            try {
                                // The same delimiter split as for points, but applied to the house
                                // string: the text before it gives street and house, the text
                                // after it the city.
                                int index = house.indexOf(AddressDelimiters.getDelimiter());

                                if (index != -1) {
                                    String t = house.substring(0, index).trim();

                                    // Удаление запятой в начале
                                    if(t.startsWith(",")){
                                        t = t.substring(1);
                                    }

                                    // Удаление запятой в конце
                                    if(t.endsWith(",")){
                                        t = t.substring(0,t.length()-1);
                                    }

                                    String n;
                                    String group;
                                    Matcher matcher = trailingNumberPattern.matcher(t);
                                    if(matcher.find() && (group = matcher.group(1)) != null && !group.trim().equals("0")) {
                                        n = group.trim();
                                    }
                                    else{
                                        n = "";
                                    }

                                    String c = house.substring(index).trim();
                                    int commaIndex = c.indexOf(",");
                                    if (commaIndex != -1) c = c.substring(0, commaIndex);

                                    city = StringUtils.normalize(c);
                                    house = StringUtils.normalize(n);

                                    if(!n.isEmpty()){
                                        int pos = t.lastIndexOf(n);
                                        if(pos != -1)
                                            t = t.substring(0, pos).trim();
                                    }

                                    // Если после обрезания дома остается запятая, её тоже надо обрезать
                                    if(t.endsWith(",")){
                                        t = t.substring(0,t.length()-1);
                                    }

                                    street = StringUtils.normalize(t);
                                } else {
                                    // Unlike the point branch, this fallback only overwrites a
                                    // field when its parsed part is non-empty, so existing values
                                    // survive an empty match.
                                    Matcher matcher = addressPartPattern.matcher(house);
                                    if (matcher.find()) {
                                        String streetPart = StringUtils.normalize(matcher.group(1));
                                        String housePart = StringUtils.normalize(matcher.group(2));
                                        String cityPart = StringUtils.normalize(matcher.group(3));

                                        if (streetPart != null && !streetPart.isEmpty()) {
                                            street = streetPart;
                                        }

                                        if (housePart != null && !housePart.isEmpty()) {
                                            house = housePart;
                                        }

                                        if (cityPart != null && !cityPart.isEmpty()) {
                                            city = cityPart;
                                        }
                                    }
                                }
                            } catch (Throwable exc) {
                                ErrorLogger.getInstance().logException(exc);
                            }
                        }

                        try {
                            double lat = jsonObjectAddress.get("lat").getAsDouble();
                            double lon = jsonObjectAddress.get("lon").getAsDouble();

                            geoPosition = new GeoPosition(lat, lon);
                        } catch (Exception exc) {
                            ErrorLogger.getInstance().logException(exc);
                        }
                    }
                }

                // Every entry is tagged with the same TAXI_MASTER source, whatever its kind, and
                // keeps the server's place_id, which may be null.
                SuggestedAddressZenreNix suggestedAddressZenreNix = new SuggestedAddressZenreNix(street, house, city, point, geoPosition, kind, GeocodingFacade.GeocodingSource.TAXI_MASTER, id);

                list.add(suggestedAddressZenreNix);
            }
        }
        catch (Exception exc){
            ErrorLogger.getInstance().logException(exc);
        }

        return list;
    }

    /**
     * Text search: adds the selected city's centre and radius to the query and returns the parsed
     * suggestions, an empty list when the request fails.
     */
    public static ArrayList<SuggestedAddress> search(String str, // Что найти
                                              String street,
                                              String city,
                                              String house,
                                              boolean fromFavorites,
                                              boolean fromPreOrders,
                                              boolean fromBuilding,
                                              boolean fromClientAddresses,
                                              boolean fromGlobal,
                                              boolean splitString,
                                              String predefinedCity) {

        // The city helpers are called here, once per request, so a change of selected city affects
        // the next search.
        JsonObject jsonObject = requestGeocode(
                str,
                street,
                city,
                house,
                fromFavorites,
                fromPreOrders,
                fromBuilding,
                fromClientAddresses,
                fromGlobal,
                splitString,
                AddressSearch.findCityLatitude(),
                AddressSearch.findCityLongitude(),
                AddressSearch.findCityRadius(),
                predefinedCity);

        return parseSuggestions(jsonObject);
    }

    /**
     * The addresses the server knows at a point (reverse geocoding): streets, addresses, houses,
     * objects, or addresses with their houses, as asked. Never null: a failed request gives an
     * empty result without details.
     */
    public static SearchResult search(GeoPosition position, double radiusMeters, boolean streets,
                                      boolean addresses, boolean houses, boolean objects,
                                      boolean withHouses, int entranceRadius) {
        // The position must be non-null, since its coordinates are read before the request.
        Response<JsonObject> response = ApiClient.getInstance().reverseGeocode(position.getLatitude(),
                position.getLongitude(), radiusMeters, streets, addresses, houses, objects, withHouses,
                entranceRadius);
        JsonObject body = response != null ? response.body() : null;
        // data is used only when it is a JSON object; a missing or differently shaped data leaves
        // info null.
        JsonObject data = body != null && body.has("data") && body.get("data").isJsonObject()
                ? body.getAsJsonObject("data") : null;
        Object info = data != null ? data.get("info") : null;
        // parseSuggestions reads data.addresses from the same body, so a failed request gives an
        // empty list together with a null info.
        return new SearchResult(parseSuggestions(body), info);
    }
}
