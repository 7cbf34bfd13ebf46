// Stand-in server (part of the stand-in for the app's servers, see StubServer): the data the operator keeps. Plain data
// in one place: operators (VTMs) and cities, crew types and their tariffs, requirements, crews, route transport, the
// order screens' settings, addresses the geocoders know, achievements, polls, agreements, promo codes, card gates.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class Seed {

    private Seed() {
    }

    /** A fresh copy each time: the server changes what it holds (crews get busy, ...). */
    static JsonObject load() {
        return JsonParser.parseString(DATA).getAsJsonObject();
    }

    private static final String DATA = """
        {
          "vtms": [
            {"key": "city-taxi", "title": "City Taxi", "company_name": "City Taxi", "icons_path": "icons/",
             "crew_groups_timestamp": 1, "taxi_info_timestamp": 1, "cities": [{"name": "Omsk", "lat": 54.9893,
             "lon": 73.3682, "radius": 25000, "geo_object_id": 1, "visible": true}, {"name": "Tara", "lat": 56.9,
             "lon": 74.3667, "radius": 8000, "geo_object_id": 2, "visible": true}]},
            {"key": "river-cab", "title": "River Cab", "company_name": "River Cab", "icons_path": "icons/",
             "crew_groups_timestamp": 1, "taxi_info_timestamp": 1, "cities": [{"name": "Omsk", "lat": 54.9893,
             "lon": 73.3682, "radius": 25000, "geo_object_id": 1, "visible": true}]}
          ],
          "crew_types": [
            {"id": 1, "name": "Economy", "group_properties": "normal", "img_path": "crew/economy.png",
             "map_icon_id": 1, "need_to_show_estimate": true, "min_cost": 150, "min_cost_for_km_format": "from %s",
             "cars": "Lada, Kia", "can_use_auction_orders": true, "auction_min_percent": 80,
             "auction_max_percent": 150, "min_auction_cost": 120, "max_auction_cost": 5000, "auction_cost_step": 10,
             "html_tariff_info": "<p>Boarding 100, 18 per km</p>"},
            {"id": 2, "name": "Comfort", "group_properties": "normal", "img_path": "crew/comfort.png",
             "map_icon_id": 2, "need_to_show_estimate": true, "min_cost": 250, "min_cost_for_km_format": "from %s",
             "cars": "Skoda, Toyota", "html_tariff_info": "<p>Boarding 150, 25 per km</p>"},
            {"id": 3, "name": "Minivan", "group_properties": "normal", "img_path": "crew/minivan.png",
             "map_icon_id": 3, "need_to_show_estimate": true, "min_cost": 350, "min_cost_for_km_format": "from %s",
             "cars": "VW Caravelle", "html_tariff_info": "<p>Boarding 250, 32 per km</p>"},
            {"id": 4, "name": "Special transport", "group_properties": "normal", "img_path": "crew/special.png",
             "map_icon_id": 4, "is_jalda_to": true, "min_cost": 1500, "cars": "Crane, Tow truck",
             "html_tariff_info": "<p>1500 per hour</p>"},
            {"id": 5, "name": "City bus", "group_properties": "buses", "img_path": "crew/bus.png", "map_icon_id": 5,
             "no_destination": true, "min_cost": 30}
          ],
          "tariffs": [
            {"crew_type_id": 1, "base": 100, "per_km": 18, "per_hour": 0},
            {"crew_type_id": 2, "base": 150, "per_km": 25, "per_hour": 0},
            {"crew_type_id": 3, "base": 250, "per_km": 32, "per_hour": 0},
            {"crew_type_id": 4, "base": 0, "per_km": 0, "per_hour": 1500},
            {"crew_type_id": 5, "base": 30, "per_km": 0, "per_hour": 0}
          ],
          "requirements": [
            {"id": 1, "name": "Child seat", "is_requirement": true, "can_use_in_orders": true, "price": 50,
             "crew_groups": [1, 2, 3], "value": {"value_type": "bool", "default_value": false}},
            {"id": 2, "name": "Pet", "is_requirement": true, "can_use_in_orders": true, "price": 100,
             "crew_groups": [1, 2, 3], "value": {"value_type": "bool", "default_value": false}},
            {"id": 3, "name": "Luggage places", "is_requirement": true, "can_use_in_orders": true, "price": 20,
             "crew_groups": [2, 3], "value": {"value_type": "num", "default_value": 0, "num_min_value": 0,
             "num_max_value": 6, "num_increment": 1, "num_frac_len": 0}},
            {"id": 4, "name": "Acceleration", "is_acceleration": true, "can_use_in_orders": true, "price": 1,
             "crew_groups": [1, 2, 3], "value": {"value_type": "num", "default_value": 0, "num_min_value": 0,
             "num_max_value": 500, "num_increment": 50, "num_frac_len": 0}},
            {"id": 5, "name": "Tips", "is_tips": true, "price": 0, "crew_groups": [1, 2, 3],
             "value": {"value_type": "num", "default_value": 0, "num_min_value": 0, "num_max_value": 1000,
             "num_increment": 10, "num_frac_len": 0}},
            {"id": 6, "name": "Clean car", "can_use_for_feedback": true, "use_for_good_rating": true, "price": 0,
             "crew_groups_for_feedback": [1, 2, 3], "value": {"value_type": "bool", "default_value": false}},
            {"id": 7, "name": "Driver was late", "can_use_for_feedback": true, "use_for_bad_rating": true,
             "price": 0, "crew_groups_for_feedback": [1, 2, 3], "value": {"value_type": "bool",
             "default_value": false}},
            {"id": 8, "name": "Lifting height, m", "is_requirement": true, "can_use_in_orders": true, "price": 0,
             "crew_groups": [4], "value": {"value_type": "num", "default_value": 10, "num_min_value": 5,
             "num_max_value": 40, "num_increment": 5, "num_frac_len": 0}}
          ],
          "crews": [
            {"id": 101, "crew_group_id": 1, "driver_id": 11, "driver_name": "Ivan Petrov",
             "driver_phone": "+79990000101", "car_id": 201, "car_number": "A101AA", "car_mark": "Lada",
             "car_model": "Vesta", "rating": 4.8, "lat": 54.992, "lon": 73.37},
            {"id": 102, "crew_group_id": 1, "driver_id": 12, "driver_name": "Oleg Sidorov",
             "driver_phone": "+79990000102", "car_id": 202, "car_number": "A102AA", "car_mark": "Kia",
             "car_model": "Rio", "rating": 4.6, "lat": 54.98, "lon": 73.355},
            {"id": 103, "crew_group_id": 2, "driver_id": 13, "driver_name": "Anna Smirnova",
             "driver_phone": "+79990000103", "car_id": 203, "car_number": "B103BB", "car_mark": "Skoda",
             "car_model": "Octavia", "rating": 4.9, "lat": 54.995, "lon": 73.38},
            {"id": 104, "crew_group_id": 3, "driver_id": 14, "driver_name": "Pavel Orlov",
             "driver_phone": "+79990000104", "car_id": 204, "car_number": "C104CC", "car_mark": "Volkswagen",
             "car_model": "Caravelle", "rating": 4.7, "lat": 54.97, "lon": 73.39},
            {"id": 105, "crew_group_id": 4, "driver_id": 15, "driver_name": "Sergey Volkov",
             "driver_phone": "+79990000105", "car_id": 205, "car_number": "K105KK", "car_mark": "KamAZ",
             "car_model": "Crane 25t", "rating": 4.5, "lat": 55.01, "lon": 73.33},
            {"id": 106, "crew_group_id": 4, "driver_id": 16, "driver_name": "Denis Kozlov",
             "driver_phone": "+79990000106", "car_id": 206, "car_number": "K106KK", "car_mark": "GAZ",
             "car_model": "Tow truck", "rating": 4.4, "lat": 54.96, "lon": 73.4}
          ],
          "crew_settings": {"favorites_enabled": true, "black_list_enabled": true},
          "routes": [
            {"id": 1, "city": "Omsk", "name": "12", "comment": "Station - Centre", "color": "#2E7D32",
             "show_schedule": true, "coordinates": [{"lat": 54.97, "lon": 73.34}, {"lat": 54.9893, "lon": 73.3682}],
             "direct_way_stops": [1, 2], "back_way_stops": [2, 1], "trips": []}
          ],
          "stops": [
            {"id": 1, "name": "Railway station", "lat": 54.97, "lon": 73.34, "city": "Omsk"},
            {"id": 2, "name": "Centre", "lat": 54.9893, "lon": 73.3682, "city": "Omsk"}
          ],
          "route_crew_type_id": 5,
          "order_settings": {"chat_available": true, "destination_enabled": true, "can_add_stops": true,
            "are_shortcuts_enabled": true, "can_calculate_preliminary_cost": true, "max_active_orders": 3,
            "feedback_delay": 0, "cancelable_states": ["new", "crew_assigned", "moving_to_source_address",
            "crew_at_place"], "good_answers": [{"title": "Clean car"}, {"title": "Polite driver"}],
            "bad_answers": [{"title": "Driver was late"}, {"title": "Dirty car"}], "cancel_reasons": [{"id": 1,
            "name": "Plans changed"}, {"id": 2, "name": "Waited too long"}, {"id": 3, "name": "Found another car"}],
            "cancel_cost_after_assign": 50, "dispatcher_phone": "+79990000001"},
          "places": [
            {"city": "Omsk", "street": "Lenina", "house": "1", "lat": 54.9885, "lon": 73.369},
            {"city": "Omsk", "street": "Lenina", "house": "10", "lat": 54.986, "lon": 73.372},
            {"city": "Omsk", "street": "Mira", "house": "5", "lat": 55.018, "lon": 73.295},
            {"city": "Omsk", "street": "Gagarina", "house": "3", "lat": 54.983, "lon": 73.376},
            {"city": "Omsk", "street": "Lermontova", "house": "20", "lat": 54.975, "lon": 73.395},
            {"city": "Omsk", "point": "Railway station", "street": "Privokzalnaya", "house": "1", "lat": 54.97,
             "lon": 73.34},
            {"city": "Omsk", "point": "Airport", "street": "Inzhenernaya", "house": "1", "lat": 54.967,
             "lon": 73.3105},
            {"city": "Tara", "street": "Lenina", "house": "2", "lat": 56.901, "lon": 74.367}
          ],
          "locator_cells": [
            {"cellid": 1001, "mac": "00:11:22:33:44:55", "lat": 54.9893, "lon": 73.3682}
          ],
          "favorites_limit": 10,
          "agreements": [
            {"id": 1, "title": "Terms of use", "url": "docs/terms.html"},
            {"id": 2, "title": "Privacy policy", "url": "docs/privacy.html"}
          ],
          "achievements": [
            {"id": 1, "title": "First ride", "description": "Finish one ride", "category": "rides", "target": 1,
             "reward": "50 bonus", "bonus": 50, "image": "ach/first.png"},
            {"id": 2, "title": "Regular", "description": "Finish five rides", "category": "rides", "target": 5,
             "reward": "200 bonus", "bonus": 200, "image": "ach/regular.png"}
          ],
          "polls": [
            {"poll_id": 1, "poll_type_id": 1, "message": "How do you like the app?", "required": false,
             "variants": [{"code": 1, "text": "Good"}, {"code": 2, "text": "Could be better",
             "enable_comment": true}], "attributes": []}
          ],
          "promo_codes": [
            {"code": "WELCOME", "bonus": 100, "kind": "bonus", "trips": 1, "valid_days": 30},
            {"code": "RIDE10", "bonus": 10, "kind": "discount", "trips": 3, "valid_days": 14}
          ],
          "referral_bonus": 150,
          "work_types": [
            {"id": 1, "name": "Lifting", "default_duration": 120, "can_change_duration": true, "requirements": [8]},
            {"id": 2, "name": "Towing", "default_duration": 60, "can_change_duration": false, "requirements": []}
          ],
          "card_gates": ["card", "sbp"],
          "card_discounts": [
            {"name": "Card payment", "value": 5}
          ],
          "card_confirm_above": 5000
        }
        """;
}
