package com.zenrenix.taxophone.provider.crew_types_provider.internal;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import app.client.ClientInfoRepository;
import app.settings.CrewTypeRepository;

/**
 * List work on crew types (crew groups) for CrewTypeRepository. Lists given as null give null
 * (or false) back; null entries are skipped everywhere. "Menu entries" are the types the app makes
 * up itself (CrewType.isFake()), such as the special-transport entry.
 */
public final class CrewTypeUtils {

    /** Id of the special-transport entry of the menu. */
    public static final int JALDA_TO_TYPE_ID = -100;

    private static final Gson gson = new Gson();

    private CrewTypeUtils() {
    }

    /**
     * Keeps the server's order (the sorts using it are stable) and moves hidden types, then made-up
     * ones, to the end.
     */
    public static Comparator<CrewType> comparator() {
        return (first, second) -> Integer.compare(rank(first), rank(second));
    }

    private static int rank(CrewType type) {
        return (type.isHidden() ? 1 : 0) + (type.isFake() ? 2 : 0);
    }

    /** Drops null and empty types from a freshly loaded list. */
    public static void prepare(ListCrewTypes listCrewTypes) {
        if (listCrewTypes != null && listCrewTypes.getCrewTypes() != null) {
            listCrewTypes.getCrewTypes().removeIf(type -> type == null || type.isEmpty());
        }
    }

    /**
     * The list the current client may order from: filterRaw's list, narrowed to the client's crew
     * groups filter when it has one (special-transport types always stay). Timestamp and cache type
     * are kept.
     */
    public static ListCrewTypes process(ListCrewTypes stored, boolean includeMenu) {
        ListCrewTypes raw = filterRaw(stored, includeMenu);
        if (raw == null) {
            return null;
        }
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        List<Integer> allowed = client != null ? client.getCrewGroupsFilter() : null;
        if (allowed == null || allowed.isEmpty()) {
            return raw;
        }
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : raw.getCrewTypes()) {
            if (type.isJaldaTo() || allowed.contains(type.getCrewTypeId())) {
                result.add(type);
            }
        }
        return withTypes(raw, result);
    }

    /** The stored list without null entries, and without menu entries unless includeMenu. */
    public static ListCrewTypes filterRaw(ListCrewTypes stored, boolean includeMenu) {
        if (stored == null || stored.getCrewTypes() == null) {
            return null;
        }
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : stored.getCrewTypes()) {
            if (type != null && (includeMenu || !type.isFake())) {
                result.add(type);
            }
        }
        return withTypes(stored, result);
    }

    private static ListCrewTypes withTypes(ListCrewTypes original, List<CrewType> types) {
        ListCrewTypes list = new ListCrewTypes(original.getTimestamp(), types);
        list.setCacheType(original.getCacheType());
        return list;
    }

    private static List<CrewType> typesOf(ListCrewTypes list) {
        return list != null ? list.getCrewTypes() : null;
    }

    public static CrewType findById(ListCrewTypes list, int typeId) {
        List<CrewType> types = typesOf(list);
        if (types != null) {
            for (CrewType type : types) {
                if (type != null && type.getCrewTypeId() != null && type.getCrewTypeId() == typeId) {
                    return type;
                }
            }
        }
        return null;
    }

    /** The menu's special-transport entry (made up by the app, never sent). */
    public static CrewType createJaldaToType() {
        JsonObject json = new JsonObject();
        json.addProperty("id", JALDA_TO_TYPE_ID);
        json.addProperty("name", "");
        json.addProperty("is_jalda_to", true);
        CrewType type = gson.fromJson(json, CrewType.class);
        type.setFake(true);
        return type;
    }

    /**
     * The list's type with crewType's id; the list's first type when it has none; crewType itself
     * when the list is null or empty.
     */
    public static CrewType resolve(List<CrewType> types, CrewType crewType) {
        if (types == null || types.isEmpty()) {
            return crewType;
        }
        if (crewType != null) {
            for (CrewType type : types) {
                if (type != null && Objects.equals(type.getCrewTypeId(), crewType.getCrewTypeId())) {
                    return type;
                }
            }
        }
        return types.get(0);
    }

    public static CrewType resolveNonSpecial(List<CrewType> nonSpecialTypes, CrewType crewType) {
        return resolve(nonSpecialTypes, crewType);
    }

    /** Types that are not hidden. */
    public static List<CrewType> filterVisible(List<CrewType> types) {
        if (types == null) {
            return null;
        }
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : types) {
            if (type != null && !type.isHidden()) {
                result.add(type);
            }
        }
        return result;
    }

    /** Types other than special transport. */
    public static List<CrewType> filterNonSpecial(ListCrewTypes list) {
        return bySpecial(typesOf(list), false);
    }

    /** Special-transport types only. */
    public static List<CrewType> filterSpecial(ListCrewTypes list) {
        return bySpecial(typesOf(list), true);
    }

    private static List<CrewType> bySpecial(List<CrewType> types, boolean special) {
        if (types == null) {
            return null;
        }
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : types) {
            if (type != null && type.isJaldaTo() == special) {
                result.add(type);
            }
        }
        return result;
    }

    /** The types a list of orders can be filtered by: real ones (with an id, not made up). */
    public static List<CrewType> filterForFilter(List<CrewType> types) {
        if (types == null) {
            return null;
        }
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : types) {
            if (type != null && type.getCrewTypeId() != null && !type.isFake()) {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * The list's types, special-transport ones first when showSpecialFirst, and without partner
     * (private taxi) types when hidPrivateTaxi.
     */
    public static List<CrewType> filter(ListCrewTypes list, boolean showSpecialFirst, boolean hidPrivateTaxi) {
        List<CrewType> types = typesOf(list);
        if (types == null) {
            return null;
        }
        List<CrewType> special = new ArrayList<>();
        List<CrewType> others = new ArrayList<>();
        for (CrewType type : types) {
            if (type == null || (hidPrivateTaxi && type.isPartnerType())) {
                continue;
            }
            if (showSpecialFirst && type.isJaldaTo()) {
                special.add(type);
            } else {
                others.add(type);
            }
        }
        special.addAll(others);
        return special;
    }

    /** The members of a super group: the types naming parentType as their super group. */
    public static List<CrewType> findSubtypes(List<CrewType> types, CrewType parentType) {
        List<CrewType> result = new ArrayList<>();
        if (types == null || parentType == null || parentType.getName() == null) {
            return result;
        }
        for (CrewType type : types) {
            if (type != null && type != parentType && parentType.getName().equals(type.getSuperGroupName())) {
                result.add(type);
            }
        }
        return result;
    }

    /** The types in the same super group as crewType, itself included; empty when it is in none. */
    public static List<CrewType> findSiblings(ListCrewTypes list, CrewType crewType) {
        List<CrewType> result = new ArrayList<>();
        List<CrewType> types = typesOf(list);
        if (types == null || crewType == null || !crewType.isInSuperGroup()) {
            return result;
        }
        for (CrewType type : types) {
            if (type != null && crewType.getSuperGroupName().equals(type.getSuperGroupName())) {
                result.add(type);
            }
        }
        return result;
    }

    /** The super groups of the list. */
    public static List<CrewType> getGroups(ListCrewTypes list) {
        List<CrewType> result = new ArrayList<>();
        List<CrewType> types = typesOf(list);
        if (types != null) {
            for (CrewType type : types) {
                if (type != null && type.isSuperGroup()) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    public static boolean hasGroups(ListCrewTypes list) {
        List<CrewType> types = typesOf(list);
        if (types != null) {
            for (CrewType type : types) {
                if (type != null && (type.isSuperGroup() || type.isInSuperGroup())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Special transport can be ordered: the list has a special-transport type. */
    public static boolean isSpecialOrderEnabled(ListCrewTypes list) {
        return any(list, type -> type.isJaldaTo());
    }

    /** Some type of the list is ordered without a destination. */
    public static boolean hasSpecialFlag(ListCrewTypes list) {
        return any(list, type -> type.isNoDestinationType());
    }

    public static boolean hasHidden(ListCrewTypes list) {
        return any(list, type -> type.isHidden());
    }

    public static boolean hasVisible(ListCrewTypes list) {
        return any(list, type -> !type.isHidden());
    }

    /** A type that is shown and is (or, with isSpecial false, is not) special transport. */
    public static boolean hasSelectable(ListCrewTypes list, boolean isSpecial) {
        return any(list, type -> !type.isHidden() && type.isJaldaTo() == isSpecial);
    }

    private interface Check {
        boolean test(CrewType type);
    }

    private static boolean any(ListCrewTypes list, Check check) {
        List<CrewType> types = typesOf(list);
        if (types != null) {
            for (CrewType type : types) {
                if (type != null && check.test(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Copies of the types (a change to a copy leaves the original as it was). */
    public static List<CrewType> copyTypes(List<CrewType> types) {
        if (types == null) {
            return null;
        }
        List<CrewType> result = new ArrayList<>();
        for (CrewType type : types) {
            if (type != null) {
                CrewType copy = gson.fromJson(gson.toJson(type), CrewType.class);
                copy.setFake(type.isFake());
                result.add(copy);
            }
        }
        return result;
    }

    /** The types of a list as a new list, without null entries. */
    public static List<CrewType> collectTypes(List<CrewType> types) {
        List<CrewType> result = new ArrayList<>();
        if (types != null) {
            for (CrewType type : types) {
                if (type != null) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    /** Makes the hidden crew type found for the client the current one. */
    public static void applyHidden(CrewType hiddenType) {
        if (hiddenType != null) {
            CrewTypeRepository.getInstance().selectCrewType(hiddenType);
        }
    }

    /** The kinds of crew group this version of the app can show. */
    public static List<CrewType.CrewGroupProperties> getSupportedTypes() {
        return Arrays.asList(CrewType.CrewGroupProperties.values());
    }

    /** Forgets the saved crew types and the chosen one (the store's preferences). */
    public static void clearStorage() {
        TaxophoneApplication.instance().getSharedPreferences("crew_types", Context.MODE_PRIVATE)
                .edit().clear().apply();
        CrewTypesStore.applyLoaded(null);
    }
}
