/*
 * Holds one client record as Gson reads it from the server's "clients" array, with each field's
 * JSON key in its @SerializedName. Most fields are flags and amounts exposed by getters, and id is
 * the only one with a setter. The copy constructor duplicates every field and gives the list
 * fields new list objects. Identity for equals and hashCode is the triple id, employeeId and
 * clientType, which list.contains in ClientInfoUtils relies on.
 */
package com.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import java.util.ArrayList;
import java.util.List;

/**
 * One client the signed-in phone may order for: the individual account, a company (entity) account
 * or a family account, with the payment and feature settings the server sends for it.
 */
@Keep
public class ClientInfo {

    @Keep
    public enum ClientType {
        @SerializedName("individual")
        INDIVIDUAL,
        @SerializedName("entity")
        ENTITY
    }

    /** A member of the client's family or company account. */
    @Keep
    public static class Employee {
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("phone")
        private String phone;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }

    /**
     * id, employeeId and clientType together identify the record in equals and hashCode, while
     * ClientInfoUtils.filter compares id alone.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("employee_id")
    private int employeeId;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("birthday")
    private String birthday;
    /**
     * The "" initialiser survives only when the key is absent; an explicit JSON null replaces it,
     * which getDispatcherPhone maps back to "".
     */
    @SerializedName("dispatcher_phone")
    private String dispatcherPhone = "";
    /**
     * Stays INDIVIDUAL only when the JSON has no client_type, because the initialiser runs in the
     * no-args constructor before Gson sets fields. An explicit null or an unknown string leaves
     * null here.
     */
    @SerializedName("client_type")
    private ClientType clientType = ClientType.INDIVIDUAL;
    @SerializedName("rating")
    private double rating;
    @SerializedName("photo_time")
    private String photoTime;
    @SerializedName("photo_hash")
    private String photoHash;
    @SerializedName("profile_photo_deleted")
    private boolean profilePhotoDeleted;
    @SerializedName("uncreated_user")
    private boolean uncreatedUser;
    /**
     * True unless the JSON gives false, since the initialiser runs before Gson sets fields; the
     * copy constructor keeps the source's value.
     */
    @SerializedName("received")
    private boolean received = true;
    @SerializedName("personal_account")
    private boolean personalAccount;

    @SerializedName("family_account_for_simple_user")
    private boolean familyAccountForSimpleUser;
    @SerializedName("family_account_for_super_user")
    private boolean familyAccountForSuperUser;
    @SerializedName("family_account_use_bonus")
    private boolean familyAccountUseBonus;
    @SerializedName("family_account_use_bank_card")
    private boolean familyAccountUseBankCard;
    @SerializedName("family_account_use_cashless")
    private boolean familyAccountUseCashless;
    @SerializedName("employees")
    private List<Employee> employees;

    /**
     * ClientInfoUtils.findByPaymentGate matches this string with Objects.equals.
     */
    @SerializedName("payment_gate_owner_id")
    private String paymentGateOwnerId;
    @SerializedName("cash_denied")
    private boolean cashDenied;
    @SerializedName("use_cashless_account")
    private boolean useCashlessAccount;
    @SerializedName("use_cashless_by_default")
    private boolean useCashlessByDefault;
    /**
     * Each use_ flag is paired with the amount after it, and both come straight from the JSON. The
     * getters return the amount whatever the flag says, so a reader must check the flag itself.
     */
    @SerializedName("cashless_value")
    private double cashlessValue;
    @SerializedName("use_cashless_min_limit")
    private boolean useCashlessMinLimit;
    @SerializedName("cashless_min_limit")
    private double cashlessMinLimit;
    @SerializedName("use_cashless_left")
    private boolean useCashlessLeft;
    @SerializedName("cashless_left")
    private double cashlessLeft;
    @SerializedName("use_max_cashless_amount")
    private boolean useMaxCashlessAmount;
    @SerializedName("max_cashless_percent")
    private double maxCashlessPercent;
    @SerializedName("use_max_cashless_sum")
    private boolean useMaxCashlessSum;
    @SerializedName("max_cashless_sum")
    private double maxCashlessSum;
    @SerializedName("use_invoice_for_payment")
    private boolean useInvoiceForPayment;
    @SerializedName("taxophone_can_view_balance")
    private boolean taxophoneCanViewBalance;
    @SerializedName("can_refill_balance_by_bank_card")
    private boolean canRefillBalanceByBankCard;
    @SerializedName("use_cashless_account_history")
    private boolean useCashlessAccountHistory;

    /**
     * The bonus fields follow the same flag-then-amount pairing as the cashless ones, with no link
     * between a flag and its amount in this class.
     */
    @SerializedName("use_bonus")
    private boolean useBonus;
    @SerializedName("bonus_value")
    private double bonusValue;
    @SerializedName("use_bonus_left")
    private boolean useBonusLeft;
    @SerializedName("bonus_left")
    private double bonusLeft;
    @SerializedName("use_bonus_max")
    private boolean useBonusMax;
    @SerializedName("bonus_max")
    private double bonusMax;
    @SerializedName("use_bonus_max_percent")
    private boolean useBonusMaxPercent;
    @SerializedName("absolute_bonus_max_value")
    private double absoluteBonusMaxValue;
    @SerializedName("use_bonus_account_history")
    private boolean useBonusAccountHistory;

    @SerializedName("can_use_auction_orders")
    private boolean canUseAuctionOrders;
    @SerializedName("can_use_jalda_to")
    private boolean canUseJaldaTo;
    @SerializedName("use_combined_orders")
    private boolean useCombinedOrders;
    @SerializedName("use_route_transport")
    private boolean useRouteTransport;
    @SerializedName("can_use_tips")
    private boolean canUseTips;
    @SerializedName("can_use_promo_codes")
    private boolean canUsePromoCodes;
    @SerializedName("can_use_referral_codes")
    private boolean canUseReferralCodes;
    /**
     * These stay null when absent, with no empty-string default as dispatcherPhone has.
     */
    @SerializedName("ref_code_for_sharing")
    private String refCodeForSharing;
    @SerializedName("ref_code_from_users")
    private String refCodeFromUsers;
    @SerializedName("ref_code_from_users_used")
    private boolean refCodeFromUsersUsed;

    /**
     * All the list fields are null when their keys are absent, and the getters hand out the stored
     * lists themselves, not copies.
     */
    @SerializedName("crew_groups_filter")
    private List<Integer> crewGroupsFilter;
    @SerializedName("crew_order_bundle_type_filter")
    private List<Integer> crewOrderBundleTypeFilter;
    @SerializedName("favourite_addresses")
    private List<AddressBeforeCreating> favourites;
    @SerializedName("use_email_informing")
    private boolean useEmailInforming;
    @SerializedName("disable_sms")
    private boolean disableSms;
    @SerializedName("disable_callback")
    private boolean disableCallback;

    /**
     * Gson uses this constructor, so the initialisers of dispatcherPhone, clientType and received
     * run before the JSON values are set.
     */
    public ClientInfo() {
    }

    /** A copy of other; the lists are new lists holding the same items. */
    public ClientInfo(ClientInfo other) {
        // other must not be null, since its fields are read directly.
        id = other.id;
        employeeId = other.employeeId;
        name = other.name;
        email = other.email;
        clientType = other.clientType;
        birthday = other.birthday;
        dispatcherPhone = other.dispatcherPhone;
        rating = other.rating;
        photoTime = other.photoTime;
        photoHash = other.photoHash;
        profilePhotoDeleted = other.profilePhotoDeleted;
        uncreatedUser = other.uncreatedUser;
        received = other.received;
        personalAccount = other.personalAccount;
        familyAccountForSimpleUser = other.familyAccountForSimpleUser;
        familyAccountForSuperUser = other.familyAccountForSuperUser;
        familyAccountUseBonus = other.familyAccountUseBonus;
        familyAccountUseBankCard = other.familyAccountUseBankCard;
        familyAccountUseCashless = other.familyAccountUseCashless;
        // Only the list is new; the Employee objects in it are shared with other.
        employees = other.employees == null ? null : new ArrayList<>(other.employees);
        paymentGateOwnerId = other.paymentGateOwnerId;
        cashDenied = other.cashDenied;
        useCashlessAccount = other.useCashlessAccount;
        useCashlessByDefault = other.useCashlessByDefault;
        cashlessValue = other.cashlessValue;
        useCashlessMinLimit = other.useCashlessMinLimit;
        cashlessMinLimit = other.cashlessMinLimit;
        useCashlessLeft = other.useCashlessLeft;
        cashlessLeft = other.cashlessLeft;
        useMaxCashlessAmount = other.useMaxCashlessAmount;
        maxCashlessPercent = other.maxCashlessPercent;
        useMaxCashlessSum = other.useMaxCashlessSum;
        maxCashlessSum = other.maxCashlessSum;
        useInvoiceForPayment = other.useInvoiceForPayment;
        taxophoneCanViewBalance = other.taxophoneCanViewBalance;
        canRefillBalanceByBankCard = other.canRefillBalanceByBankCard;
        useCashlessAccountHistory = other.useCashlessAccountHistory;
        useBonus = other.useBonus;
        bonusValue = other.bonusValue;
        useBonusLeft = other.useBonusLeft;
        bonusLeft = other.bonusLeft;
        useBonusMax = other.useBonusMax;
        bonusMax = other.bonusMax;
        useBonusMaxPercent = other.useBonusMaxPercent;
        absoluteBonusMaxValue = other.absoluteBonusMaxValue;
        useBonusAccountHistory = other.useBonusAccountHistory;
        canUseAuctionOrders = other.canUseAuctionOrders;
        canUseJaldaTo = other.canUseJaldaTo;
        useCombinedOrders = other.useCombinedOrders;
        useRouteTransport = other.useRouteTransport;
        canUseTips = other.canUseTips;
        canUsePromoCodes = other.canUsePromoCodes;
        canUseReferralCodes = other.canUseReferralCodes;
        refCodeForSharing = other.refCodeForSharing;
        refCodeFromUsers = other.refCodeFromUsers;
        refCodeFromUsersUsed = other.refCodeFromUsersUsed;
        // A null list stays null rather than becoming empty, so the copy's getters return null
        // exactly where the source's did.
        crewGroupsFilter = other.crewGroupsFilter == null ? null : new ArrayList<>(other.crewGroupsFilter);
        crewOrderBundleTypeFilter = other.crewOrderBundleTypeFilter == null ? null : new ArrayList<>(other.crewOrderBundleTypeFilter);
        favourites = other.favourites == null ? null : new ArrayList<>(other.favourites);
        useEmailInforming = other.useEmailInforming;
        disableSms = other.disableSms;
        disableCallback = other.disableCallback;
    }

    public boolean isUseEmailInforming() {
        return useEmailInforming;
    }

    public boolean isSmsDisabled() {
        return disableSms;
    }

    public boolean isCallbackDisabled() {
        return disableCallback;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * Never returns null, even when the JSON held an explicit null.
     */
    public String getDispatcherPhone() {
        return dispatcherPhone != null ? dispatcherPhone : "";
    }

    public ClientType getClientType() {
        return clientType;
    }

    /**
     * With clientType null, both isEntityClientType and isIndividualClientType return false.
     */
    public boolean isEntityClientType() {
        return clientType == ClientType.ENTITY;
    }

    public boolean isIndividualClientType() {
        return clientType == ClientType.INDIVIDUAL;
    }

    public double getRating() {
        return rating;
    }

    public String getPhotoTime() {
        return photoTime;
    }

    public String getPhotoHash() {
        return photoHash;
    }

    public boolean isProfilePhotoDeleted() {
        return profilePhotoDeleted;
    }

    public boolean isUncreatedUser() {
        return uncreatedUser;
    }

    public boolean isReceived() {
        return received;
    }

    public boolean isPersonalAccount() {
        return personalAccount;
    }

    public boolean isFamilyAccountForSimpleUser() {
        return familyAccountForSimpleUser;
    }

    public boolean isFamilyAccountForSuperUser() {
        return familyAccountForSuperUser;
    }

    public boolean isFamilyAccountUseBonus() {
        return familyAccountUseBonus;
    }

    public boolean isFamilyAccountUseBankCard() {
        return familyAccountUseBankCard;
    }

    public boolean isFamilyAccountUseCashless() {
        return familyAccountUseCashless;
    }

    public List<Employee> getEmployees() {
        return employees;
    }

    /**
     * Treats null and empty alike, so a missing employees key and an empty array both give false.
     */
    public boolean hasEmployees() {
        return employees != null && !employees.isEmpty();
    }

    public String getPaymentGateOwnerId() {
        return paymentGateOwnerId;
    }

    public boolean isCashDenied() {
        return cashDenied;
    }

    public boolean isUseCashlessAccount() {
        return useCashlessAccount;
    }

    public boolean useCashlessByDefault() {
        return useCashlessByDefault;
    }

    public double getCashlessValue() {
        return cashlessValue;
    }

    public boolean useCashlessMinLimit() {
        return useCashlessMinLimit;
    }

    public double getCashlessMinLimit() {
        return cashlessMinLimit;
    }

    public boolean useCashlessLeft() {
        return useCashlessLeft;
    }

    public double getCashlessLeft() {
        return cashlessLeft;
    }

    public boolean isUseMaxCashlessAmount() {
        return useMaxCashlessAmount;
    }

    public double getMaxCashlessPercent() {
        return maxCashlessPercent;
    }

    public boolean isUseMaxCashlessSum() {
        return useMaxCashlessSum;
    }

    public double getMaxCashlessSum() {
        return maxCashlessSum;
    }

    public boolean isUseInvoiceForPayment() {
        return useInvoiceForPayment;
    }

    public boolean isTaxophoneCanViewBalance() {
        return taxophoneCanViewBalance;
    }

    public boolean isCanRefillBalanceByBankCard() {
        return canRefillBalanceByBankCard;
    }

    public boolean isUseCashlessAccountHistory() {
        return useCashlessAccountHistory;
    }

    public boolean useBonus() {
        return useBonus;
    }

    public double getBonusValue() {
        return bonusValue;
    }

    public boolean useBonusLeft() {
        return useBonusLeft;
    }

    public double getBonusLeft() {
        return bonusLeft;
    }

    public boolean useBonusMax() {
        return useBonusMax;
    }

    public double getBonusMax() {
        return bonusMax;
    }

    public boolean isUseBonusMaxPercent() {
        return useBonusMaxPercent;
    }

    public double getAbsoluteBonusMaxValue() {
        return absoluteBonusMaxValue;
    }

    public boolean isUseBonusAccountHistory() {
        return useBonusAccountHistory;
    }

    public boolean canUseAuctionOrders() {
        return canUseAuctionOrders;
    }

    public boolean isCanUseJaldaTo() {
        return canUseJaldaTo;
    }

    public boolean isUseCombinedOrders() {
        return useCombinedOrders;
    }

    public boolean isUseRouteTransport() {
        return useRouteTransport;
    }

    public boolean isCanUseTips() {
        return canUseTips;
    }

    public boolean isCanUsePromoCodes() {
        return canUsePromoCodes;
    }

    public boolean isCanUseReferralCodes() {
        return canUseReferralCodes;
    }

    public String getRefCodeForSharing() {
        return refCodeForSharing;
    }

    public String getRefCodeFromUsers() {
        return refCodeFromUsers;
    }

    public boolean isRefCodeFromUsersUsed() {
        return refCodeFromUsersUsed;
    }

    public List<Integer> getCrewGroupsFilter() {
        return crewGroupsFilter;
    }

    public List<Integer> getCrewOrderBundleTypeFilter() {
        return crewOrderBundleTypeFilter;
    }

    public List<AddressBeforeCreating> getFavourites() {
        return favourites;
    }

    /**
     * The getClass comparison means an instance of a subclass never equals a ClientInfo. Name,
     * balances, flags and lists are ignored, so a record that differs only in those equals its
     * earlier copy, and list.contains finds either one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClientInfo that = (ClientInfo) o;
        return id == that.id && employeeId == that.employeeId && clientType == that.clientType;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal records hash alike. For id 2 and
        // employeeId 5, the value is 31 * (62 + 5) = 2077 plus the type's hashCode, and a null
        // type adds 0. An enum's hashCode is the identity hash, so the result can differ between
        // runs, and int overflow wraps silently for large ids.
        return 31 * (31 * id + employeeId) + (clientType != null ? clientType.hashCode() : 0);
    }
}
