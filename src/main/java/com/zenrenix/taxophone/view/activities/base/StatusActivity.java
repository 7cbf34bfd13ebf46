/*
 * Decides where the user stands relative to cities and VTMs, using the last stored location, the
 * city lists from LocationProvider and a city circle. getCurrentCity underlies most checks: it
 * maps the last location to a city, or falls back to the default city when no usable location
 * exists. Many checks first call isLocationInCity and give up when it is false. The resumed flag
 * follows onResume and onPause, so isScreenActive reports whether the screen is in the foreground.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.location.Location;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import app.prefs.AppPreferences;
import geo.LocationCalculator;
import ih.CoordinatesChecker;
import location.LocationProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StatusActivity extends PermissionsActivity {
    /**
     * True between onResume and onPause.
     */
    private boolean resumed;

    /**
     * Returns the VTMs that LocationProvider lists for the current city; findVtmForCurrentCity
     * casts its items to VtmInfo, and hasMultipleCitiesAvailable counts them.
     */
    private List getCitiesForCurrentLocation() {
        CityInfo city = getCurrentCity();
        return LocationProvider.getInstance().getVtmsInCity(city);
    }

    private CityInfo getCurrentCity() {
        CityInfo city = null;
        Location location = AppPreferences.getInstance().getLastLocation();
        // A latitude or longitude of exactly 0 counts as no location, the same rule
        // hasValidLocation uses. Without a usable location the default city is used. With one, the
        // result can still be null when findCityByLocation matches no city.
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            List<CityInfo> cities = LocationProvider.getInstance().getCities(false);
            city = AppPreferences.getInstance().findCityByLocation(location.getLatitude(), location.getLongitude(), cities);
        } else {
            city = LocationProvider.getInstance().getDefaultCity();
        }
        return city;
    }

    private List filterVisibleCities(List cities) {
        // Null or empty input is returned as is; otherwise a new list keeps only the non-null
        // visible cities.
        if (!(cities != null && !cities.isEmpty())) return cities;
        List availableCities = new ArrayList();
        for (Iterator i = cities.iterator(); i.hasNext(); ) {
            CityInfo cityInfo = (CityInfo) i.next();
            if (cityInfo != null && cityInfo.isVisible())
                availableCities.add(cityInfo);
        }
        return availableCities;
    }

    protected boolean hasValidLocation() {
        Location currentLocation = AppPreferences.getInstance().getLastLocation();
        if (
                currentLocation == null || currentLocation.getLatitude() == 0 || currentLocation.getLongitude() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Needs isLocationInCity to be true. It then searches the full city list, ignoring case, for
     * the current city's name: first a match marked selected, then any name match, then an equal
     * object; otherwise it returns null. Example: current city "Alpha" and list [alpha not
     * selected, ALPHA selected] returns ALPHA.
     */
    protected CityInfo findSelectedCity() {
        if (!isLocationInCity()) {
            return null;
        }
        CityInfo defaultCity = getCurrentCity();
        if (defaultCity == null) {
            return null;
        }
        List<CityInfo> cities = LocationProvider.getInstance().getCities(false);
        if (cities != null && !cities.isEmpty()) {
            for (CityInfo city : cities) {
                if (city.getName().equalsIgnoreCase(defaultCity.getName()) && city.isSelected()) {
                    return city;
                }
            }
            for (CityInfo city : cities) {
                if (city.getName().equalsIgnoreCase(defaultCity.getName())) {
                    return city;
                }
            }
            if (cities.contains(defaultCity)) {
                return defaultCity;
            }
        }
        return null;
    }

    protected CityInfo findAvailableCity(CityInfo defaultCity) {
        // Returns defaultCity only when the available list contains it by equals; an empty or null
        // list gives null.
        List<CityInfo> resultCities = LocationProvider.getInstance().getCities(true);
        if (resultCities != null && !resultCities.isEmpty()) {
            if (resultCities.contains(defaultCity)) {
                return defaultCity;
            }
        }
        return null;
    }

    /**
     * Returns null unless the current VTM's visible cities lack the current city and exactly one
     * VTM is listed for that city, which is then returned. Example: with the city missing from
     * that list, one VTM for it is returned, while two give null.
     */
    protected VtmInfo findVtmForCurrentCity() {
        if (!isLocationInCity()) {
            return null;
        }
        VtmInfo vtm = LocationProvider.getInstance().getCurrentVtm();
        if (vtm == null) {
            return null;
        }
        CityInfo city = getCurrentCity();
        if (city == null) {
            return null;
        }
        List<CityInfo> cities = filterVisibleCities(vtm.getCities());
        if (cities.contains(city)) {
            return null;
        }

        List cityResultList = getCitiesForCurrentLocation();
        if (cityResultList.size() == 1) {
            return (VtmInfo) cityResultList.get(0);
        } else {
            return null;
        }
    }

    /**
     * An empty or null available list counts as available, so this is true only when a non-empty
     * list lacks the current city. isCityUnavailable applies the same rule to a given city without
     * the location check.
     */
    protected boolean isCurrentCityUnavailable() {
        if (!isLocationInCity())
            return false;
        CityInfo defaultCity = getCurrentCity();
        List<CityInfo> cities = LocationProvider.getInstance().getCities(true);
        if (cities != null && !cities.isEmpty()) {
            if (!cities.contains(defaultCity)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isCityUnavailable(CityInfo defaultCity) {
        List<CityInfo> cities = LocationProvider.getInstance().getCities(true);
        if (cities != null && !cities.isEmpty()) {
            if (!cities.contains(defaultCity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A city counts as missing only when the current VTM has a non-empty list and no visible city
     * in it has this name, ignoring case. An empty name, no current VTM or no cities returns
     * false. A matching but invisible city still counts as missing.
     */
    protected boolean isCityMissingInVtm(String cityName) {
        if (cityName == null || cityName.isEmpty()) {
            return false;
        }

        VtmInfo currentVtm = LocationProvider.getInstance().getCurrentVtm();
        if (currentVtm == null) {
            return false;
        }

        List<CityInfo> vtmCities = currentVtm.getCities();
        if (vtmCities == null || vtmCities.isEmpty()) {
            return false;
        }

        // Check if the city is in VTM's visible cities list
        for (CityInfo city : vtmCities) {
            if (city != null && city.isVisible() &&
                    city.getName() != null && city.getName().equalsIgnoreCase(cityName)) {
                return false; // City found in VTM's list
            }
        }

        // City is not in VTM's list
        return true;
    }

    /**
     * Runs the same checks as findVtmForCurrentCity but answers whether two or more VTMs are
     * listed for the current city.
     */
    protected boolean hasMultipleCitiesAvailable() {
        if (!isLocationInCity()) {
            return false;
        }

        VtmInfo vtm = LocationProvider.getInstance().getCurrentVtm();
        if (vtm == null) {
            return false;
        }

        CityInfo city = getCurrentCity();
        if (city == null) {
            return false;
        }

        List<CityInfo> cities = filterVisibleCities(vtm.getCities());
        if (cities.contains(city)) {
            return false;
        }

        List cityResultList = getCitiesForCurrentLocation();

        if (cityResultList.size() >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Starts InitialActivity in a new task as ACTION_VIEW, carrying favoriteId under FAVORITE_ID.
     */
    public Intent createEditIntent(long favoriteId) {
        Intent intent = new Intent(this, InitialActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FAVORITE_ID", favoriteId);

        return intent;
    }

    public boolean isScreenActive() {
        return resumed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
    }

    protected boolean hasMultipleVtmsForCity() {
        CityInfo city = getCurrentCity();

        // getCurrentCity already falls back to the default city when no location exists, so this
        // fallback matters when a location exists but maps to no city.
        if (city == null) {
            city = LocationProvider.getInstance().getDefaultCity();
        }

        if (city != null) {
            List<VtmInfo> vtms = LocationProvider.getInstance().getVtmsInCity(city);
            // True only for more than one VTM.
            return vtms != null && vtms.size() > 1;
        }

        return false;
    }

    /**
     * Returns false without a usable location. Otherwise it is true when the location lies outside
     * the default city's circle, or, when there is no default city, when
     * CoordinatesChecker.isWithinBounds is false. A default city with no known circle makes
     * isInCity false and so this true. Example: a distance of 3 from a circle of radius 5 is
     * inside, so this returns false.
     */
    protected boolean isLocationInCity() {
        CityInfo defaultCity = null;
        Location currentLocation = null;
        if (!hasValidLocation()) {
            return false;
        } else {
            currentLocation = AppPreferences.getInstance().getLastLocation();
            if (
                    currentLocation == null || currentLocation.getLatitude() == 0 || currentLocation.getLongitude() == 0) {
                return false;
            }
        }
        defaultCity = LocationProvider.getInstance().getDefaultCity();
        if (defaultCity != null) {
            return !isInCity(currentLocation,defaultCity,false);
        } else {
            return !CoordinatesChecker.isWithinBounds(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
    }

    /**
     * Whether the location lies on the city's circle. A city without a known circle answers
     * whenUnknown.
     */
    protected static boolean isInCity(Location location, CityInfo city, boolean whenUnknown) {
        CityInfo.CityCircle circle = city == null ? null : city.getCityCircle();
        // A null location or city, a missing center or a radius of 0 or less yields whenUnknown
        // without measuring.
        if (location == null || circle == null || !circle.centerExists() || circle.getRadius() <= 0) {
            return whenUnknown;
        }
        return com.zenrenix.taxophone.utils.GeoUtils.distance(location.getLatitude(), location.getLongitude(),
                circle.getLatitude(), circle.getLongitude()) <= circle.getRadius();
    }

    /**
     * A missing selected city counts as changed only when a usable location exists. Otherwise it
     * is true only when both the default and the selected city exist and are not equal.
     */
    protected boolean isCityChanged(CityInfo selectedCity) {
        if (selectedCity == null && hasValidLocation())
            return true;
        CityInfo defaultCity = LocationProvider.getInstance().getDefaultCity();
        if (defaultCity == null || selectedCity == null || defaultCity.equals(selectedCity)) {
            return false;
        }
        return true;
    }
}
