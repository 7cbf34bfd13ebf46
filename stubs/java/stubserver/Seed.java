// Stand-in server (part of the stand-in for the app's servers, see StubServer): the data the operator keeps. Plain data
// in one place: operators (VTMs), their call-back delays and cities, crew types and their tariffs, requirements, crews,
// route transport, the order screens' settings (the operator's switches the app reads from orders/settings; per operator
// where its own differ), addresses the geocoders know, achievements, polls, news, agreements and the operator's other pages, promo codes, card gates.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Holds the data as one constant JSON text and gives it out only through load, since the private
 * constructor stops any instance from being made; each call parses that text anew with Gson, so
 * every caller gets its own tree, and changing one tree (crews, settings) leaves the text and
 * every other loaded tree as it was. A syntax error in the text would surface only when load runs,
 * as Gson's parse exception.
 */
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
             "crew_groups_timestamp": 1, "taxi_info_timestamp": 1, "settings_timestamp": 1,
             "cities": [{"name": "Omsk", "circle": {"lat": 54.9893,
             "lon": 73.3682, "radius": 25000}, "geo_object_id": 1, "visible": true}, {"name": "Tara", "circle": {"lat": 56.9,
             "lon": 74.3667, "radius": 8000}, "geo_object_id": 2, "visible": true}]},
            {"key": "river-cab", "title": "River Cab", "company_name": "River Cab", "icons_path": "icons/",
             "crew_groups_timestamp": 1, "taxi_info_timestamp": 1, "settings_timestamp": 1,
             "cities": [{"name": "Omsk", "circle": {"lat": 54.9893,
             "lon": 73.3682, "radius": 25000}, "geo_object_id": 1, "visible": true}]}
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
          "partner_crew_types": [
            {"id": 6, "name": "Parcels", "group_properties": "partner", "img_path": "crew/parcels.png", "map_icon_id": 6,
             "min_cost": 200, "partner_info": "<p>Parcels across Omsk by Swift Parcels, from 200</p>"},
            {"id": 7, "name": "Trucks", "group_properties": "frame_partner", "img_path": "crew/trucks.png", "map_icon_id": 7,
             "min_cost": 900, "link_to_partner_frame": "docs/trucks.html"}
          ],
          "tariffs": [
            {"crew_type_id": 1, "base": 100, "per_km": 18, "per_hour": 0},
            {"crew_type_id": 2, "base": 150, "per_km": 25, "per_hour": 0},
            {"crew_type_id": 3, "base": 250, "per_km": 32, "per_hour": 0},
            {"crew_type_id": 4, "base": 0, "per_km": 0, "per_hour": 1500},
            {"crew_type_id": 5, "base": 30, "per_km": 0, "per_hour": 0}
          ],
          "partner_tariffs": [
            {"crew_type_id": 6, "base": 200, "per_km": 10, "per_hour": 0},
            {"crew_type_id": 7, "base": 900, "per_km": 40, "per_hour": 0}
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
          "order_settings": {
            "timestamp": 1,
            "account_refill_enabled": true, "address_names_enabled": true, "allow_add_drivers_to_blacklist": true,
            "allow_add_drivers_to_favorites": true, "allow_choose_crew": true, "bonus_payment_enabled": true,
            "bonus_write_off_enabled": true, "cancel_result_enabled": true, "car_photo_allowed": true,
            "card_payment_enabled": true, "change_available": true, "driver_photo_allowed": true,
            "extended_status": true, "family_invite_enabled": true, "filter_addresses_by_selected_city": true,
            "geocoding_direct_to_tm": true, "geocoding_enabled": true, "invoice_payment_enabled": true,
            "post_payment_enabled": true, "receipt_email_enabled": true, "send_geocoding_preferred_language": true,
            "show_all_crews_on_main_screen": true, "show_cars_on_selection_screen": true, "show_drivers_rating": true,
            "show_history_addresses": true, "show_order_number": true, "tips_enabled": true,
            "tm_address_search": true, "use_entrance_points": true, "bonus_refill_available": false,
            "bonus_write_off_hidden": false, "card_payment_preferred": false, "card_prepayment": false,
            "card_selection_required": false, "collapse_vehicle_list": false, "corporate_invoice_enabled": false,
            "custom_zoom": false, "disable_call_back": false, "disable_dispatcher_call": false,
            "disable_expand_bounds": false, "google_pay_post_payment": false, "hide_call_without_order": false,
            "hide_crews_on_autosearch_screen": false, "implicit_bonus_enabled": false, "new_map_sdk": true,
            "qr_payment_enabled": false, "receipt_print_enabled": false,
            "require_code_or_fingerprint_or_face_id": false, "sber_pay_enabled": false,
            "sber_pay_post_payment": false, "sbp_default": false, "sbp_restricted": false,
            "strict_search_in_google": false, "twogis_show_region": false, "use_yandex_locator": false,
            "bonus_fixed": 0, "bonus_percent": 0, "cashback_fixed": 0, "cashback_percent": 0, "commission_fixed": 0,
            "commission_percent": 0, "discount_fixed": 0, "discount_percent": 0, "card_limit": 5,
            "crew_display_radius": 5, "default_zoom": 13, "detail_zoom": 16, "min_zoom": 3, "max_zoom": 19,
            "gps_accuracy": 100, "gps_timeout": 30, "geoservice_geocoding_radius": 1, "min_searching_meters": 50,
            "max_searching_meters": 500, "pin_search_radius": 200, "entrance_point_radius": 100,
            "min_chars_for_search": 3, "max_searched_items_count": 20, "min_refill_sum": 100, "max_refill_sum": 15000,
            "minimal_cost": 150, "tips_amount": 50, "max_driver_map": 20, "crew_state_filter": 0,
            "crew_class_filter": 0, "update_interval_coordinates_on_main_screen": 10, "min_android_version": 21,
            "max_image_size_mb": 10, "geocoding_source": 2, "twogis_region_id": 0, "twogis_polygon_point1_lat": 0,
            "twogis_polygon_point1_lon": 0, "twogis_polygon_point2_lat": 0, "twogis_polygon_point2_lon": 0,
            "yandex_search_lat_offset": 0, "yandex_search_lon_offset": 0, "map_type": "osm", "custom_map_url": "",
            "map_latitude": "54.9893", "map_longitude": "73.3682", "tm_address": "Omsk",
            "address_city_delimiter": ",", "exclude_languages": "", "refill_text": "Refill from 100 to 15000",
            "twogis_region_name": "", "twogis_search_api_key": "local", "yandex_search_api_key": "local",
            "yandex_locator_api_key": "local", "priority_city_list": ["Omsk"], "video_settings": [],
            "work_status": "ok", "are_shortcuts_enabled": true, "can_add_stops": true,
            "can_calculate_preliminary_cost": true, "can_load_last_address": true, "can_return_to_search": true,
            "can_update_order": true, "adding_stops_allowed": true, "additional_group_allowed": true,
            "arrival_address_enabled": true, "arrival_allowed": true, "auction_enabled": true,
            "auto_search_allowed": true, "auto_search_enabled": true, "back_to_pre_screen_available": true,
            "bonuses_enabled": true, "bottom_allowed": true, "bus_map_icon_enabled": true,
            "call_to_crew_enabled": true, "chat_available": true, "chat_enabled": true, "comment_allowed": true,
            "comment_visible": true, "cost_enabled": true, "crew_info_available": true, "crew_track_enabled": true,
            "crew_type_selection_enabled": true, "crew_visible": true, "currency_format_enabled": true,
            "destination_allowed": true, "destination_enabled": true, "editing_enabled": true,
            "entrance_hint_enabled": true, "feedback_by_requirements": true, "full_mode_available": true,
            "google_pay_allowed": true, "history_enabled": true, "map_icon_enabled": true,
            "map_selection_enabled": true, "map_touch_enabled": true, "my_location_marker_enabled": true,
            "order_allowed": true, "order_available": true, "order_comment_allowed": true, "order_enabled": true,
            "order_flow_allowed": true, "order_flow_enabled": true, "ordering_enabled": true,
            "payment_button_visible": true, "payment_enabled": true, "payment_format_enabled": true,
            "payment_options_enabled": true, "payment_selection_available": true, "phone_allowed": true,
            "photo_feedback_enabled": true, "pin_selection_enabled": true, "pre_order_available": true,
            "pre_order_enabled": true, "pre_order_time_shown": true, "preliminary_allowed": true,
            "price_visible": true, "requirements_enabled": true, "requirements_tab_enabled": true,
            "route_to_source_enabled": true, "share_trip_allowed": true, "should_format_balance": true,
            "should_show_crews_for_active_order": true, "should_show_crews_for_new_order": true,
            "should_show_pin": true, "standard_flow": true, "stops_enabled": true,
            "suggested_addresses_enabled": true, "tariff_selection_enabled": true, "taxi_mode": true,
            "top_allowed": true, "additional_group_visible": false, "advanced_mode": false,
            "arrival_time_enabled": false, "blocking_check_required": false, "bottom_margin_needed": false,
            "bottom_separator_visible": false, "classic_mode": true, "comment_required_for_low_rating": false,
            "compact_mode_enabled": false, "compact_mode_suppressed": false, "compact_panel_forced": false,
            "compact_panel_preferred": false, "compact_panel_required": false, "cost_check_required": false,
            "cost_range_format": false, "crew_flow": false, "crew_selection_enabled": false,
            "crews_check_required": false, "cruising": false, "departure_fixed": false, "destination_required": false,
            "entrance_required": false, "estimate_final": false, "exact_cost_shown": false,
            "extra_bottom_button_available": false, "extra_bottom_button_enabled": false,
            "extra_margin_needed": false, "fast_mode": false, "fast_work_mode": false, "final_price_shown": false,
            "force_departure_focus": false, "full_work_mode": false, "has_additional_options": false,
            "large_base_offset": false, "list_mode": false, "min_cost_hidden": false, "multi_stop": false,
            "offer_available": false, "order_filter_source_visible": false, "other_crews_dimmed": false,
            "partner_site_order": false, "pin_always_visible": false, "pin_mode_enabled": false,
            "plain_amount_mode": false, "pre_screen_allowed": false, "pre_screen_crews_enabled": false,
            "pre_screen_enabled": true, "preliminary_mode": false, "preview_mode": false, "release_flow": false,
            "requirements_flow": false, "route_fixed": false, "should_adjust_camera": false,
            "show_all_addresses": false, "single_address_mode": false, "spacer_enabled": false,
            "statistics_enabled": false, "statistics_mode": false, "step_by_step_mode": false,
            "step_by_step_order": false, "stops_required": false, "strict_address_mode": false,
            "strict_destination_mode": false, "tall_collapsed_menu": false, "tariff_required": false,
            "track_editable": false, "track_hidden": false, "whole_price": false, "wide_pre_order_tab": false,
            "max_active_orders": 3, "feedback_delay": 0, "taxi_company_id": 1, "auto_search_timeout": 10,
            "chat_page_size": 20, "warning_text": "", "accelerations": [{"id": 4, "num_value": 0}],
            "blocked_crew_groups": [], "limited_crew_groups": [], "fixed_estimate_crew_groups": [4],
            "no_price_highlight_crew_groups": [5],
            "cancelable_states": ["new", "crew_assigned", "moving_to_source_address", "crew_at_place"],
            "cancel_reasons": [{"id": 1, "name": "Plans changed"}, {"id": 2, "name": "Waited too long"}, {"id": 3, "name": "Found another car"}],
            "good_answers": [{"title": "Clean car"}, {"title": "Polite driver"}],
            "bad_answers": [{"title": "Driver was late"}, {"title": "Dirty car"}], "cancel_cost_after_assign": 50,
            "dispatcher_phone": "+79990000001", "payment_gate_agreement_url": "gate/agreement",
            "privacy_policy_html": "<p>City Taxi keeps your phone number and trips only to serve your orders.</p>",
            "chats": "{\\"telegram\\": \\"https://t.me/city_taxi\\", \\"whats_app\\": \\"https://wa.me/79990000001\\"}"},
          "primary_delay": 3, "secondary_delay": 10,
          "order_settings_by_vtm": {"river-cab": {"destination_required": true}},
          "places": [
            {"city": "Omsk", "street": "Lenina", "house": "1", "lat": 54.9893, "lon": 73.3682},
            {"city": "Omsk", "street": "Lenina", "house": "10", "lat": 54.986, "lon": 73.372},
            {"city": "Omsk", "street": "Mira", "house": "5", "lat": 55.018, "lon": 73.295},
            {"city": "Omsk", "street": "Gagarina", "house": "3", "lat": 54.983, "lon": 73.376},
            {"city": "Omsk", "street": "Lermontova", "house": "20", "lat": 54.975, "lon": 73.395},
            {"city": "Omsk", "point": "Railway station", "street": "Privokzalnaya", "house": "1", "lat": 54.97,
             "lon": 73.34},
            {"city": "Omsk", "point": "Airport", "street": "Inzhenernaya", "house": "1", "lat": 54.967,
             "lon": 73.3105},
            {"city": "Tara", "street": "Lenina", "house": "2", "lat": 56.901, "lon": 74.367},
            {"city": "Tara", "street": "Sovetskaya", "house": "7", "lat": 56.897, "lon": 74.375}
          ],
          "locator_cells": [
            {"cellid": 1001, "mac": "00:11:22:33:44:55", "lat": 54.9893, "lon": 73.3682}
          ],
          "favorites_limit": 10,
          "agreements": [
            {"id": 1, "title": "Terms of use", "url": "docs/terms.html"},
            {"id": 2, "title": "Privacy policy", "url": "docs/privacy.html"}
          ],
          "pages": [
            {"title": "Drive with City Taxi", "url": "docs/drivers.html"},
            {"title": "Order a truck from Omsk Trucks", "url": "docs/trucks.html"}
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
          "news": [
            {"id": 1, "vtm_key": "city-taxi", "city": "Omsk", "header": "Night rides",
             "body": "Rides after midnight cost 10% less.", "picture_url": "", "create_time": "2026-12-01T10:00:00Z"},
            {"id": 2, "vtm_key": "city-taxi", "city": "Tara", "header": "We are in Tara",
             "body": "Order a taxi in Tara from the app.", "picture_url": "", "create_time": "2026-12-05T10:00:00Z"}
          ],
          "news_settings": {"news_enabled": true, "actions_enabled": true, "show_on_start": true,
            "timeouts_enabled": true, "timeouts": [{"city": "Omsk", "timeout": 30}, {"city": "Tara", "timeout": 60}]},
          "promo_codes": [
            {"code": "WELCOME", "bonus": 100, "kind": "bonus", "trips": 1, "valid_days": 30},
            {"code": "RIDE10", "bonus": 10, "kind": "discount", "trips": 3, "valid_days": 14}
          ],
          "referral_bonus": 150,
          "work_types": [
            {"id": 1, "name": "Lifting", "default_duration": 2, "can_change_duration": true, "requirements": [8]},
            {"id": 2, "name": "Towing", "default_duration": 1, "can_change_duration": false, "requirements": []}
          ],
          "card_gates": ["card", "sbp"],
          "card_discounts": [
            {"name": "Card payment", "value": 5}
          ],
          "card_confirm_above": 400
        }
        """;
}
