/*
 * Sends named user-action events to AppMetrica through static report methods. Each method either
 * passes a fixed event name straight to logEvent, or fills a fresh HashMap with event-specific
 * parameters and passes it to logEventWithParams. All three private log helpers do nothing unless
 * AnalyticsManager reports analytics as enabled; when they do report, they echo the event name to
 * ErrorLogger under this class. Parameterised events also carry the shared parameters held by
 * AnalyticsManager, merged in last. The nested Events class holds the literal names, so the name
 * AppMetrica records comes from there, not from the method name.
 */
package app.analytics2;

import android.app.Activity;
import android.text.TextUtils;

import app.analytics.AnalyticsManager;
import logging.ErrorLogger;

import app.geo.FeatureFlags;
import app.order.OrderFacade;

import io.appmetrica.analytics.AppMetrica;

import java.util.HashMap;
import java.util.Map;

/**
 * Класс для отправки событий в AppMetrica.
 */
public abstract class AnalyticsEvents
{
  /**
   * Like every no-argument report method here, this sends only the event name plus
   * AnalyticsManager's shared parameters through logEvent, and sends nothing while analytics is
   * disabled.
   */
  public static void reportAccelerateOrderClicked()
  {
    logEvent(Events.AccelerateOrderClicked);
  }

  /**
   * The constant is AddBlackList, but the reported name is Add_Driver_To_Black_List, so search
   * dashboards by the string value in Events.
   */
  public static void reportAddDriverToBlackList()
  {
    logEvent(Events.AddBlackList);
  }

  public static void reportAddDriverToFavoriteList()
  {
    logEvent(Events.AddFavorite);
  }

  public static void reportAddFavoriteAddress()
  {
    logEvent(Events.AddFavoriteAddress);
  }

  public static void reportAddStopClicked()
  {
    logEvent(Events.AddStopClicked);
  }

  /**
   * Reports under AddressSearch_Map_Open, whose word order differs from this method's name.
   */
  public static void reportAddressSearchMapOpen()
  {
    logEvent(Events.AddressSearch);
  }

  public static void reportArrivalMarkerClicked()
  {
    logEvent(Events.ArrivalMarkerClicked);
  }

  public static void reportClientIsComingClicked()
  {
    logEvent(Events.ClientIsComingClicked);
  }

  /**
   * Note the lower-case s in Autoselect: the event arrives as CrewSelection_Crew_Autoselect.
   */
  public static void reportCrewAutoselect()
  {
    logEvent(Events.CrewAutoSelection);
  }

  public static void reportCrewGroupOpened()
  {
    logEvent(Events.CrewGroupOpened);
  }

  /**
   * crew_group_changed is stored as a Boolean and crew_group_name as given, so a null name becomes
   * a null map value rather than a missing key.
   */
  public static void reportCrewGroupSelected(boolean crewGroupChanged, String crewGroupName)
  {
    // A fresh map per call is needed because logEventWithParams adds the shared parameters into
    // the map it receives.
    Map<String, Object> params = new HashMap<>();
    params.put("crew_group_changed", crewGroupChanged);
    params.put("crew_group_name", crewGroupName);
    logEventWithParams(Events.CrewGroupSelected, params);
  }

  public static void reportCrewSelect()
  {
    logEvent(Events.CrewSelect);
  }

  public static void reportCrewSelectInList()
  {
    logEvent(Events.CrewSelectInList);
  }

  public static void reportDeleteStopClicked()
  {
    logEvent(Events.DeleteStopClicked);
  }

  public static void reportDepartureMarkerClicked()
  {
    logEvent(Events.DepartureMarkerClicked);
  }

  public static void reportDiscountShow()
  {
    logEvent(Events.DiscountShow);
  }

  /**
   * Unlike the other report methods, this goes through logError, so AppMetrica receives the
   * Throwable as an error report named App_Error rather than as an ordinary event with parameters.
   */
  public static void reportAppError(Throwable error)
  {
    logError(Events.AppErrorEvent, error);
  }

  public static void reportFavoriteAddressClicked()
  {
    logEvent(Events.FavoriteAddressClicked);
  }

  public static void reportMenuAboutCompanyOpen()
  {
    logEvent(Events.AboutCompanyOpened);
  }

  public static void reportMenuBalanceInfoOpen()
  {
    logEvent(Events.MenuBalanceInfoOpen);
  }

  public static void reportMenuCityVtmSelectionOpen()
  {
    logEvent(Events.CityVTMSelectionOpen);
  }

  /**
   * The constant is FavoritesOpened, but the event name sent is Menu_Favorite_Open.
   */
  public static void reportMenuFavoriteOpen()
  {
    logEvent(Events.FavoritesOpened);
  }

  public static void reportMenuGuideOpen()
  {
    logEvent(Events.GuideOpened);
  }

  public static void reportMenuHistoryOpen()
  {
    logEvent(Events.HistoryOpen);
  }

  public static void reportMenuLanguageSelectionOpen()
  {
    logEvent(Events.MenuLanguageSelectionOpen);
  }

  public static void reportMenuNewsOpen()
  {
    logEvent(Events.MenuNewsOpen);
  }

  public static void reportMenuMyReferralCodeOpen()
  {
    logEvent(Events.MenuMyReferralCodeOpen);
  }

  public static void reportMenuTariffsOpen()
  {
    logEvent(Events.MenuTariffsOpen);
  }

  public static void reportAchievementAvailableOpen()
  {
    logEvent(Events.AchievementAvailableOpen);
  }

  public static void reportAchievementDoneOpen()
  {
    logEvent(Events.AchievementDoneOpen);
  }

  public static void reportAchievementOpen()
  {
    logEvent(Events.AchievementOpen);
  }

  public static void reportBonusActiveDialog()
  {
    logEvent(Events.BonusActiveDialog);
  }

  public static void reportBonusActiveMain()
  {
    logEvent(Events.BonusActiveMain);
  }

  public static void reportBonusActivePayments()
  {
    logEvent(Events.BonusActivePayments);
  }

  /**
   * Sent as Open_Bonus_Main, with the verb first, unlike the other Bonus_ events.
   */
  public static void reportBonusMainOpen()
  {
    logEvent(Events.BonusMainOpen);
  }

  /**
   * Uses the TariffChangeOpen constant, whose value is Tariff_Change_Info_Enter.
   */
  public static void reportTariffChangeInfoEnter()
  {
    logEvent(Events.TariffChangeOpen);
  }

  public static void reportOrderAborted()
  {
    logEvent(Events.OrderProcessingOrderAborted);
  }

  /**
   * orderState is passed through unchecked under order_state, the same key reportOrderStateChanged
   * uses, so the two events differ only by name.
   */
  public static void reportOrderCanceled(String orderState)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("order_state", orderState);
    logEventWithParams(Events.OrderProcessingOrderCanceled, params);
  }

  /**
   * All flag arguments are ints, and the promo and referral pairs are added only when their flag
   * is non-zero. For example, promoCodeUsed = 0 sends neither promo key, while promoCodeUsed = 1
   * sends promo_code_used = 1 together with promo_code_value. The first five values are sent
   * whatever they are.
   */
  public static void reportOrderCreate(int isTimeNow, int addressesCount, int requirementsCount, int isCrewGroupSet, int isCommentSet, int promoCodeUsed, String promoCodeValue, int referralCodeUsed, String referralCodeValue)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("is_time_now", isTimeNow);
    params.put("addresses_count", addressesCount);
    params.put("requirements_count", requirementsCount);
    params.put("is_crew_group_set", isCrewGroupSet);
    params.put("is_comment_set", isCommentSet);
    if (promoCodeUsed != 0)
    {
      params.put("promo_code_used", promoCodeUsed);
      params.put("promo_code_value", promoCodeValue);
    }
    if (referralCodeUsed != 0)
    {
      params.put("referral_code_used", referralCodeUsed);
      params.put("referral_code_value", referralCodeValue);
    }
    // Computed at report time from the current order phone and the user phone in FeatureFlags, so
    // it reflects state when this method runs.
    params.put("friend_number_used", friendNumberUsed());
    logEventWithParams(Events.OrderCreate, params);
  }

  public static void reportOrderRouteClicked()
  {
    logEvent(Events.OrderRouteClicked);
  }

  /**
   * Shares its first ten keys with reportPaymentCompletion and reportPartnerOrderFinished and adds
   * star_count. The map holds the sums as Double and the flags as Boolean, not as strings.
   */
  public static void reportOrderStarred(String vtm, double bankCardSum, double bonusSum, double cashSum, boolean cashless, double cashlessSum, String city, boolean clientUseBonus, boolean clientUseCard, String crewGroupName, int starCount)
  {
    Map<String, Object> params = new HashMap<>();
    // The VTM key is upper case, unlike the snake_case keys around it.
    params.put("VTM", vtm);
    params.put("bank_card_sum", bankCardSum);
    params.put("bonus_sum", bonusSum);
    params.put("cash_sum", cashSum);
    params.put("cashless", cashless);
    params.put("cashless_sum", cashlessSum);
    params.put("city", city);
    params.put("client_use_bonus", clientUseBonus);
    params.put("client_use_card", clientUseCard);
    params.put("crew_group_name", crewGroupName);
    params.put("star_count", starCount);
    logEventWithParams(Events.OrderFinishOrderStarred, params);
  }

  public static void reportOrderStateChanged(String orderState)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("order_state", orderState);
    logEventWithParams(Events.OrderProcessingStateChanged, params);
  }

  /**
   * Uses the camelCase key groupId, unlike the snake_case keys elsewhere; all three Partner_
   * events that take a group id share this key.
   */
  public static void reportPartnerFrameOpened(int groupId)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("groupId", groupId);
    logEventWithParams(Events.PartnerFrameOpened, params);
  }

  /**
   * Same ten payment keys as reportPaymentCompletion, plus partner_type where reportOrderStarred
   * has star_count.
   */
  public static void reportPartnerOrderFinished(String vtm, double bankCardSum, double bonusSum, double cashSum, boolean cashless, double cashlessSum, String city, boolean clientUseBonus, boolean clientUseCard, String crewGroupName, String partnerType)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("VTM", vtm);
    params.put("bank_card_sum", bankCardSum);
    params.put("bonus_sum", bonusSum);
    params.put("cash_sum", cashSum);
    params.put("cashless", cashless);
    params.put("cashless_sum", cashlessSum);
    params.put("city", city);
    params.put("client_use_bonus", clientUseBonus);
    params.put("client_use_card", clientUseCard);
    params.put("crew_group_name", crewGroupName);
    params.put("partner_type", partnerType);
    logEventWithParams(Events.PartnerOrderFinished, params);
  }

  public static void reportPartnerScreenOpened(int groupId)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("groupId", groupId);
    logEventWithParams(Events.PartnerScreenOpened, params);
  }

  public static void reportPartnerSiteOpened(int groupId)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("groupId", groupId);
    logEventWithParams(Events.PartnerSiteOpened, params);
  }

  /**
   * The base set of ten payment keys that reportOrderStarred and reportPartnerOrderFinished each
   * extend by one key.
   */
  public static void reportPaymentCompletion(String vtm, double bankCardSum, double bonusSum, double cashSum, boolean cashless, double cashlessSum, String city, boolean clientUseBonus, boolean clientUseCard, String crewGroupName)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("VTM", vtm);
    params.put("bank_card_sum", bankCardSum);
    params.put("bonus_sum", bonusSum);
    params.put("cash_sum", cashSum);
    params.put("cashless", cashless);
    params.put("cashless_sum", cashlessSum);
    params.put("city", city);
    params.put("client_use_bonus", clientUseBonus);
    params.put("client_use_card", clientUseCard);
    params.put("crew_group_name", crewGroupName);
    logEventWithParams(Events.PaymentCompletion, params);
  }

  public static void reportPaymentConfirmationClicked()
  {
    logEvent(Events.PaymentConfirmationClicked);
  }

  public static void reportPaymentDistributeShow()
  {
    logEvent(Events.PaymentDistributeShow);
  }

  /**
   * Both flags are stored as Booleans under payment_method_changed and payment_method_have_order.
   */
  public static void reportPaymentMethodChanged(boolean paymentMethodChanged, boolean paymentMethodHaveOrder)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("payment_method_changed", paymentMethodChanged);
    params.put("payment_method_have_order", paymentMethodHaveOrder);
    logEventWithParams(Events.OrderDetailsPaymentMethodChanged, params);
  }

  public static void reportPaymentMethodShow()
  {
    logEvent(Events.PaymentMethodShow);
  }

  public static void reportPreScreenFavoriteClicked()
  {
    logEvent(Events.PreScreenFavoriteClicked);
  }

  public static void reportPreScreenWhereClicked()
  {
    logEvent(Events.PreScreenWhereClicked);
  }

  /**
   * action is sent as given; reportShareReferralCode and reportSetCrewClicked use the same action
   * key for their own events.
   */
  public static void reportRateAppDialog(String action)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("action", action);
    logEventWithParams(Events.RateAppDialog, params);
  }

  public static void reportMyReferralCodeShow()
  {
    logEvent(Events.MyReferralCodeShow);
  }

  public static void reportShareReferralCode(String action)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("action", action);
    logEventWithParams(Events.ShareReferralCode, params);
  }

  /**
   * Bypasses logEvent: it checks the enabled flag itself and calls AppMetrica.reportAppOpen with
   * the activity, so no shared parameters are attached and nothing is echoed to ErrorLogger.
   */
  public static void reportAppOpen(Activity activity)
  {
    if (AnalyticsManager.getInstance().isEnabled())
    {
      AppMetrica.reportAppOpen(activity);
    }
  }

  public static void reportRequirementsChanged()
  {
    logEvent(Events.OrderDetailsRequirementsChanged);
  }

  public static void reportAddressDestination(String type, String obtainedFrom)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("type", type);
    params.put("obtained_from", obtainedFrom);
    logEventWithParams(Events.AddressDestination, params);
  }

  /**
   * Same type and obtained_from keys as reportAddressDestination, plus entrance_set as a Boolean.
   */
  public static void reportAddressSource(String type, String obtainedFrom, boolean entranceSet)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("type", type);
    params.put("obtained_from", obtainedFrom);
    params.put("entrance_set", entranceSet);
    logEventWithParams(Events.AddressSource, params);
  }

  public static void reportSetCrewClicked(String action)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("action", action);
    logEventWithParams(Events.SetCrewClicked, params);
  }

  /**
   * Sends VTM and city under the same keys the payment events use.
   */
  public static void reportAppStart(String vtm, String city)
  {
    Map<String, Object> params = new HashMap<>();
    params.put("VTM", vtm);
    params.put("city", city);
    logEventWithParams(Events.AppStart, params);
  }

  public static void reportStopMarkerClicked()
  {
    logEvent(Events.StopMarkerClicked);
  }

  public static void reportStopScreenAddAddressClicked()
  {
    logEvent(Events.StopScreenAddAddressClicked);
  }

  public static void reportStopScreenDoneClicked()
  {
    logEvent(Events.StopScreenDoneBtnClicked);
  }

  public static void reportStopScreenEntered()
  {
    logEvent(Events.StopScreenEntered);
  }

  public static void reportStopScreenAddressMoved()
  {
    logEvent(Events.StopScreenAddressMoved);
  }

  public static void reportStopScreenRemoveClicked()
  {
    logEvent(Events.StopScreenRemoveBtnClicked);
  }

  public static void reportStopsChanged()
  {
    logEvent(Events.OrderDetailsStopsChanged);
  }

  public static void reportTimeChanged()
  {
    logEvent(Events.OrderDetailsTimeChanged);
  }

  /**
   * Passes AnalyticsManager's shared parameter map directly as the event attributes. The TextUtils
   * check guards only the ErrorLogger echo, so an empty or null name still reaches AppMetrica.
   */
  private static void logEvent(String event)
  {
    // Read on every call, and any event reported while it is off is dropped here, not held back.
    // AppMetricaHelper.activate sets it to true once the SDK has been activated.
    if (AnalyticsManager.getInstance().isEnabled())
    {
      AppMetrica.reportEvent(event, AnalyticsManager.getInstance().getParams());
      if (!TextUtils.isEmpty(event))
      {
        ErrorLogger.getInstance().log(AnalyticsEvents.class, event);
      }
    }
  }

  /**
   * Adds entries to the caller's map, so each report method builds a new one.
   */
  private static void logEventWithParams(String event, Map<String, Object> params)
  {
    if (AnalyticsManager.getInstance().isEnabled())
    {
      // Shared parameters are copied in after the event's own, so on a clash the shared value
      // replaces the event value; if both maps hold city, the shared city is sent.
      params.putAll(AnalyticsManager.getInstance().getParams());
      AppMetrica.reportEvent(event, params);
      if (!TextUtils.isEmpty(event))
      {
        ErrorLogger.getInstance().log(AnalyticsEvents.class, event);
      }
    }
  }

  /**
   * Same gating and ErrorLogger echo as the other helpers, but it attaches no shared parameters
   * and sends the Throwable through AppMetrica.reportError.
   */
  private static void logError(String event, Throwable error)
  {
    if (AnalyticsManager.getInstance().isEnabled())
    {
      AppMetrica.reportError(event, error);
      if (!TextUtils.isEmpty(event))
      {
        ErrorLogger.getInstance().log(AnalyticsEvents.class, event);
      }
    }
  }

  // 1 when both phone numbers are set and differ, otherwise 0.
  private static int friendNumberUsed()
  {
    // For example, an order phone of 111 with a user phone of 222 yields 1, while the same number
    // in both yields 0.
    String fromPhone = OrderFacade.getInstance().getOrderPhone();
    String fromFlag = FeatureFlags.getInstance().getUserPhone();
    // TextUtils.isEmpty treats null as empty, so these checks also keep equalsIgnoreCase from
    // running on a null fromPhone; the comparison ignores letter case.
    if (!TextUtils.isEmpty(fromPhone) && !TextUtils.isEmpty(fromFlag) && !fromPhone.equalsIgnoreCase(fromFlag))
    {
      return 1;
    }
    return 0;
  }

  /**
   * Private, so these names are reachable only through the report methods above. The string value,
   * not the field name, is what AppMetrica records.
   */
  private static class Events
  {
    private static final String ClientIsComingClicked = "Client_Is_Coming_Clicked";
    private static final String CrewAutoSelection = "CrewSelection_Crew_Autoselect";
    private static final String CrewGroupOpened = "Crew_group_opened";
    private static final String CrewGroupSelected = "Crew_group_selected";
    private static final String CrewSelect = "CrewSelection_Crew_Select";
    private static final String CrewSelectInList = "CrewSelection_Crew_Select_InList";
    private static final String AccelerateOrderClicked = "Accelerate_Order_Clicked";
    private static final String AddBlackList = "Add_Driver_To_Black_List";
    private static final String AddFavorite = "Add_Driver_To_Favorite_List";
    private static final String AddFavoriteAddress = "Add_Favorite_Address";
    private static final String AddStopClicked = "Add_Stop_Clicked";
    private static final String AddressSearch = "AddressSearch_Map_Open";
    private static final String ArrivalMarkerClicked = "Arrival_Marker_Clicked";
    private static final String DepartureMarkerClicked = "Departure_Marker_Clicked";
    private static final String DeleteStopClicked = "Delete_Stop_Clicked";
    /**
     * Used only by logError, so it names an error report rather than an ordinary event.
     */
    private static final String AppErrorEvent = "App_Error";
    private static final String DiscountShow = "Discount_Show";
    private static final String FavoriteAddressClicked = "Favorite_Address_Clicked";
    private static final String AboutCompanyOpened = "Menu_AboutCompany_Open";
    private static final String MenuBalanceInfoOpen = "Menu_BalanceInfo_Open";
    private static final String CityVTMSelectionOpen = "Menu_CityVTMSelection_Open";
    private static final String FavoritesOpened = "Menu_Favorite_Open";
    private static final String GuideOpened = "Menu_Guide_Open";
    private static final String HistoryOpen = "Menu_History_Open";
    private static final String MenuNewsOpen = "Menu_News_Open";
    private static final String MenuLanguageSelectionOpen = "Menu_LanguageSelection_Open";
    private static final String MenuMyReferralCodeOpen = "Menu_My_Referral_Code_Open";
    private static final String MenuTariffsOpen = "Menu_Tariffs_Open";
    private static final String AchievementAvailableOpen = "Achievement_Available_Open";
    private static final String AchievementDoneOpen = "Achievement_Done_Open";
    private static final String AchievementOpen = "Achievement_Open";
    private static final String OrderProcessingOrderAborted = "OrderProcessing_Order_Aborted";
    private static final String OrderProcessingOrderCanceled = "OrderProcessing_Order_Canceled";
    private static final String OrderProcessingStateChanged = "OrderProcessing_State_Changed";
    private static final String OrderCreate = "Order_Create";
    private static final String OrderFinishOrderStarred = "OrderFinish_Order_Starred";
    private static final String OrderDetailsPaymentMethodChanged = "OrderDetails_Payment_Method_Changed";
    private static final String OrderRouteClicked = "Order_Route_Clicked";
    private static final String PartnerFrameOpened = "Partner_Frame_Opened";
    private static final String PartnerOrderFinished = "Partner_Order_Finished";
    private static final String PartnerScreenOpened = "Partner_Screen_Opened";
    private static final String PartnerSiteOpened = "Partner_Site_Opened";
    private static final String PaymentCompletion = "Payment_Completion";
    private static final String BonusActiveDialog = "Bonus_Active_Dialog";
    private static final String BonusActiveMain = "Bonus_Active_Main";
    private static final String BonusActivePayments = "Bonus_Active_Payments";
    private static final String BonusMainOpen = "Open_Bonus_Main";
    private static final String TariffChangeOpen = "Tariff_Change_Info_Enter";
    private static final String PaymentConfirmationClicked = "Payment_Confirmation_Clicked";
    private static final String PaymentDistributeShow = "Payment_Distribute_Show";
    private static final String PaymentMethodShow = "Payment_Method_Show";
    private static final String AppStart = "App_Start";
    private static final String PreScreenFavoriteClicked = "PreScreen_Favorite_Clicked";
    private static final String PreScreenWhereClicked = "PreScreen_Where_Clicked";
    private static final String RateAppDialog = "Rate_App_Dialog";
    private static final String MyReferralCodeShow = "My_Referral_Code_Show";
    private static final String ShareReferralCode = "Share_Referral_Code";
    private static final String StopMarkerClicked = "Stop_Marker_Clicked";
    private static final String StopScreenAddAddressClicked = "Stop_Screen_Add_Address_Clicked";
    private static final String StopScreenDoneBtnClicked = "Stop_Screen_Done_Btn_Clicked";
    private static final String StopScreenEntered = "Stop_Screen_Entered";
    private static final String StopScreenAddressMoved = "Stop_Screen_Address_Moved";
    private static final String StopScreenRemoveBtnClicked = "Stop_Screen_Remove_Btn_Clicked";
    private static final String OrderDetailsStopsChanged = "OrderDetails_Stops_Changed";
    private static final String OrderDetailsTimeChanged = "OrderDetails_Time_Changed";
    private static final String OrderDetailsRequirementsChanged = "OrderDetails_Requirements_Changed";
    private static final String AddressDestination = "Address_Destination";
    private static final String AddressSource = "Address_Source";
    private static final String SetCrewClicked = "Set_Crew_Clicked";
  }
}
