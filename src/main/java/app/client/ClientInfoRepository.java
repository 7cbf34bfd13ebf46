/*
 * Keeps the signed-in phone's client accounts in memory and acts for them: loading them from the
 * server, choosing the current one, and sending profile, photo, family-account and employee
 * changes. Loads call ClientInfoLoader inside Single.fromCallable, so no network work starts until
 * a caller subscribes. A loaded list passes through filterEntityClients, prepareClients and the
 * individual-last sort before it replaces clientInfos. findCurrentClient then picks the current
 * client from the id saved under "client_id", and selectClient saves it and runs the side effects
 * for that choice. Most lookups read clientInfos directly, so until a load succeeds or after
 * clearClients they return null, false or an empty list.
 */
package app.client;

import app.auth.AuthManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest;
import com.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest;
import com.zenrenix.taxophone.provider.client_info_provider.internal.ClientInfoLoader;
import com.zenrenix.taxophone.provider.client_info_provider.internal.ClientInfoState;
import com.zenrenix.taxophone.provider.client_info_provider.internal.ClientInfoUtils;
import com.zenrenix.taxophone.provider.client_info_provider.internal.ClientPrefs;
import com.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientPhoto;
import com.zenrenix.taxophone.provider.client_info_provider.models.Achievement;
import com.zenrenix.taxophone.utils.CollectionUtils;

import app.settings.CrewTypeRepository;
import app.payments.PaymentManager;

import preferences.PrefsStorage;

import rating.AppRatingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import logging.ErrorLogger;

import storage.ClientInfoStorage;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.subjects.PublishSubject;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import location.LocationProvider;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ClientInfoRepository {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile ClientInfoRepository instance;

    /**
     * Set by markNeedsRefresh and cleared by the next non-null applySelectedClient, which then
     * updates the payment options once.
     */
    private boolean needsRefresh;
    /**
     * The filtered, prepared and sorted clients from the last load; null before the first load and
     * after clearClients.
     */
    private List clientInfos;
    /**
     * Replaced by each loadEmployeePage result; setOtherClients keeps a separate list, so later
     * changes to the returned list do not reach this field.
     */
    private List otherClients;
    /**
     * Replaced by each loadHistoryPageAsync result, the same way otherClients is replaced.
     */
    private List searchResults;

    /**
     * onComplete is called on it after a load; a completed PublishSubject stays completed, so
     * subscribers that join later get only the completion signal.
     */
    private final PublishSubject loadSubject;
    private final ClientInfoStorage<ClientInfo> store;
    private final CompositeDisposable disposables;

    public ClientInfoRepository() {
        loadSubject = PublishSubject.create();
        store = ClientInfoStorage.getInstance();
        disposables = new CompositeDisposable();
    }

    /**
     * With a promo available, only ENTITY clients are kept if any exist. For example, [INDIVIDUAL
     * a, ENTITY b] gives [b], while [INDIVIDUAL a] alone is kept whole. Every path returns a new
     * list, so the caller may sort the result without touching its input.
     */
    private List filterEntityClients(List list) {
        if (PaymentManager.getInstance().isPromoAvailable() && !list.isEmpty()) {
            ArrayList entityList = new ArrayList();
            // Null entries are skipped here but kept by the fallback copies below.
            for (ClientInfo clientInfo : (List<ClientInfo>) list) {
                if (clientInfo != null && clientInfo.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                    entityList.add(clientInfo);
                }
            }
            if (!entityList.isEmpty()) {
                return entityList;
            }
            return new ArrayList(list);
        }
        return new ArrayList(list);
    }

    private List prepareClients(List list) {
        return ClientInfoUtils.prepare(list);
    }

    /**
     * Side effects of choosing a client. The rating prompt is counted, the pending payment-options
     * update runs, and crew types are either applied or reset. A null client runs only the pending
     * payment update.
     */
    private void applySelectedClient(ClientInfo clientInfo) {
        if (clientInfo != null) {
            AppRatingManager.getInstance().onActionDone();
            AppRatingManager.getInstance().showIfNeeded();
        }
        if (needsRefresh) {
            needsRefresh = false;
            PaymentManager.getInstance().getPaymentOptions().update();
        }
        // While the authorized flag is set, choosing a client clears it, saves the client to the
        // store and applies crew types. Otherwise the current crew types are reset, so the store
        // is written only on the first choice after the flag is set.
        AuthManager authManager = AuthManager.getInstance();
        if (clientInfo != null) {
            if (authManager.isAuthorized()) {
                authManager.setAuthorized(false);
                store.save(clientInfo);
                CrewTypeRepository.getInstance().applyCrewTypes();
                return;
            }
            CrewTypeRepository.getInstance().resetCurrentCrewTypes();
        }
    }

    /**
     * Builds the request body for the profile updates. The three include flags decide whether
     * email, birthday and favourite_addresses are written at all. The other fields are written
     * only when they are non-null.
     */
    private JsonObject buildProfileJson(String name, String email, String birthday, Boolean useEmailInforming, String paymentGateOwnerId, List favourites, Boolean disableSms, Boolean disableCallback, boolean includeFavourites, boolean includeEmail, boolean includeBirthday) {
        // Empty strings are turned into null first. An included email or birthday that was empty
        // is therefore written as a JSON null, not as "".
        if (name == null || name.isEmpty()) {
            name = null;
        }
        if (email == null || email.isEmpty()) {
            email = null;
        }
        if (birthday == null || birthday.isEmpty()) {
            birthday = null;
        }
        JsonObject jsonObject = new JsonObject();
        if (name != null) {
            jsonObject.addProperty("name", name);
        }
        // addProperty with a null String writes JsonNull, so includeEmail with no email sends
        // "email": null.
        if (includeEmail) {
            jsonObject.addProperty("email", email);
        }
        if (useEmailInforming != null) {
            jsonObject.addProperty("use_email_informing", useEmailInforming);
        }
        if (includeBirthday) {
            jsonObject.addProperty("birthday", birthday);
        }
        if (disableSms != null) {
            jsonObject.addProperty("disable_sms", disableSms);
        }
        if (disableCallback != null) {
            jsonObject.addProperty("disable_callback", disableCallback);
        }
        if (includeFavourites) {
            // A null list means "keep what the server has", so the current client's favourites are
            // sent back. If there are none, an empty array is sent.
            if (favourites == null) {
                favourites = getFavourites();
            }
            if (favourites == null || favourites.isEmpty()) {
                jsonObject.add("favourite_addresses", new JsonArray());
            } else {
                // final, transient and static fields are left out of the JSON
                jsonObject.add("favourite_addresses", JsonParser.parseString(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create().toJson(favourites)));
            }
        }
        if (paymentGateOwnerId != null) {
            jsonObject.addProperty("payment_gate_owner_id", paymentGateOwnerId);
        }
        return jsonObject;
    }

    /**
     * Lazy double-checked singleton: the lock is taken only while the instance is still null.
     */
    public static ClientInfoRepository getInstance() {
        if (instance == null) {
            synchronized (ClientInfoRepository.class) {
                if (instance == null) {
                    instance = new ClientInfoRepository();
                }
            }
        }
        return instance;
    }

    /**
     * The photo is kept as profile.jpg in the app's files directory. A directory with that name
     * counts as no photo.
     */
    private File getProfilePhotoFile() {
        File file = new File(TaxophoneApplication.getApplication().getFilesDir(), "profile.jpg");
        if (file.exists() && file.isFile()) {
            return file;
        }
        return null;
    }

    private static Integer updateClientInfo(String phone, JsonObject jsonObject) throws IOException {
        return ClientInfoLoader.changeEmployee(phone, jsonObject);
    }

    // Individual clients are sorted after all other client types.
    private static int compareClients(ClientInfo clientInfo, ClientInfo otherClientInfo) {
        // A comparator for Collections.sort, which is stable. Non-individual clients keep their
        // relative order, and only INDIVIDUAL ones move back: [INDIVIDUAL a, ENTITY b, ENTITY c]
        // sorts to [b, c, a]. A null on either side compares as equal.
        if (clientInfo != null && otherClientInfo != null) {
            if (clientInfo.getClientType() == ClientInfo.ClientType.INDIVIDUAL && otherClientInfo.getClientType() != ClientInfo.ClientType.INDIVIDUAL) {
                return 1;
            }
            if (otherClientInfo.getClientType() == ClientInfo.ClientType.INDIVIDUAL && clientInfo.getClientType() != ClientInfo.ClientType.INDIVIDUAL) {
                return -1;
            }
        }
        return 0;
    }

    private static List loadAccountHistory(AccountHistoryItem.AccountKind accountKind, int clientId, int page, int pageSize) throws IOException {
        return ClientInfoLoader.loadAccountHistory(accountKind, clientId, page, pageSize);
    }

    private static ClientPhoto loadClientPhoto(int clientId) throws Exception {
        return ClientInfoLoader.loadPhoto(clientId);
    }

    private static List loadHistoryPage(String phone, int clientId, int page, int pageSize) throws IOException {
        return ClientInfoLoader.loadHistoryPage(phone, clientId, page, pageSize);
    }

    /**
     * Copies the page into the field but returns the list it was given, so the Single in
     * loadHistoryPageAsync emits the loaded page itself.
     */
    private List setSearchResults(List list) {
        if (searchResults == null) {
            searchResults = new ArrayList();
        }
        searchResults.clear();
        searchResults.addAll(list);
        return list;
    }

    private static List loadClientsPage(String phone, int page) throws IOException {
        return ClientInfoLoader.loadClientsPage(phone, page);
    }

    private List setOtherClients(List list) {
        if (otherClients == null) {
            otherClients = new ArrayList();
        }
        otherClients.clear();
        otherClients.addAll(list);
        return list;
    }

    private static List loadClients(String phone) throws IOException {
        return ClientInfoLoader.loadClients(phone);
    }

    /**
     * Filters before preparing, then sorts, then stores. The current client is picked only after
     * clientInfos holds the new list, because findCurrentClient reads that field.
     */
    private void onClientsLoaded(List list) {
        List sorted = prepareClients(filterEntityClients(list));
        Collections.sort(sorted, clientComparator());
        clientInfos = sorted;
        ClientInfo findCurrentClient = findCurrentClient();
        if (findCurrentClient != null) {
            selectClient(findCurrentClient);
        }
        // Signals subscribers of getLoadSubject that a load finished, after the selection side
        // effects have run.
        loadSubject.onComplete();
    }

    /**
     * Ignores the list. It only completes the load subject again; refreshClients runs it after
     * onClientsLoaded.
     */
    private void onSearchDone(List list) {
        loadSubject.onComplete();
    }

    private static void ignoreResult(List list) {
    }

    private static Boolean uploadClientPhoto(ClientPhoto clientPhoto, boolean replace) throws Exception {
        return ClientInfoLoader.uploadPhoto(clientPhoto, replace);
    }

    private static Boolean updateFamilyAccount(String phone, JsonObject jsonObject) throws IOException {
        return ClientInfoLoader.changeFamilyAccount(phone, jsonObject);
    }

    private static List loadAccountHistoryList(String phone) throws IOException {
        return ClientInfoLoader.loadAllClients(phone);
    }

    private static Boolean updateProfileWithFavourites(String phone, String deviceId, JsonObject jsonObject) throws IOException {
        return ClientInfoLoader.updateProfile(phone, deviceId, jsonObject);
    }

    private static Boolean updateProfileEmail(String phone, String deviceId, JsonObject jsonObject) throws IOException {
        return ClientInfoLoader.updateProfile(phone, deviceId, jsonObject);
    }

    /**
     * Wraps compareClients for the raw-typed lists this class sorts.
     */
    private Comparator clientComparator() {
        return (clientInfo, otherClientInfo) -> compareClients((ClientInfo) clientInfo, (ClientInfo) otherClientInfo);
    }

    private static Boolean updateProfileFull(String phone, String deviceId, JsonObject jsonObject) throws IOException {
        return ClientInfoLoader.updateProfile(phone, deviceId, jsonObject);
    }

    /**
     * After this, getClients returns null, lookups return null, and the has* checks and the menu's
     * features (the settings sent with the list) return false until the next load.
     */
    public void clearClients() {
        // The saved "client_id" preference is left alone, so the next load chooses the same client
        // again.
        clientInfos = null;
        ClientPrefs.resetSettings();
    }

    @SuppressWarnings("unchecked")
    public Single<List<Achievement>> loadEmployeePage(int page) {
        String phone = AuthManager.getInstance().getPhone();
        // The cast drops the element type. Subscribers get whatever the clients-page loader
        // returns, and otherClients is replaced first.
        return (Single) Single.fromCallable(() -> loadClientsPage(phone, page)).map(list -> setOtherClients((List) list));
    }

    public boolean isRestricted() {
        return !ClientInfoState.isUnrestricted();
    }

    public Single<List> loadClientsFromServer() {
        ErrorLogger.getInstance().log(ClientInfoRepository.class, "LOADING", "I started");
        // Without a phone, it fails at once with an IOException instead of calling the server.
        if (!AuthManager.getInstance().hasPhone()) {
            return Single.error(new IOException("UNAUTHORIZED"));
        }
        String phone = AuthManager.getInstance().getPhone();
        // doOnSuccess runs onClientsLoaded on the thread that runs the call, before subscribers
        // see the list.
        return Single.fromCallable(() -> loadClients(phone)).doOnSuccess(list -> onClientsLoaded((List) list));
    }

    public void loadClientsCached() throws IOException {
        // Blocking load on the calling thread. The list is filtered, but unlike onClientsLoaded it
        // is not prepared or sorted, and the load subject is not completed.
        clientInfos = filterEntityClients(loadClients(AuthManager.getInstance().getPhone()));
        int clientId = getSelectedClientId();
        // The current client is chosen only when nothing was saved yet (-1) or the saved id is in
        // the new list. Otherwise the old choice is left as it is.
        if (clientId == -1 || containsClientId(clientId)) {
            selectClient(findCurrentClient());
        }
    }

    public void refreshClients() {
        Single loadClientsFromServer = loadClientsFromServer();
        // Fire-and-forget: the load and its callbacks run on the io scheduler, the result is
        // dropped, and errors go to the error log.
        Disposable subscribe = loadClientsFromServer.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).doOnSuccess(list -> onSearchDone((List) list))
                .subscribe(list -> ignoreResult((List) list), throwable -> ErrorLogger.getInstance().logError((Throwable) throwable));
        // Kept so that disposeLoads can cancel a refresh still in flight.
        disposables.add(subscribe);
    }

    public Single loadAccountHistoryPage(AccountHistoryItem.AccountKind accountKind, int clientId, int page, int pageSize) {
        return Single.fromCallable(() -> loadAccountHistory(accountKind, clientId, page, pageSize));
    }

    public boolean hasCorporateClient() {
        return ClientInfoUtils.hasCorporate(getClients());
    }

    public List getOtherClients() {
        return otherClients;
    }

    public String getEmail() {
        ClientInfo currentClient = getCurrentClient();
        if (currentClient == null) {
            return null;
        }
        return currentClient.getEmail();
    }

    public void resetSettings() {
        ClientPrefs.resetSettings();
    }

    public ClientInfo getCurrentClient() {
        return findCurrentClient();
    }

    public void updatePaymentGate() {
        ClientInfo findCurrentClient = findCurrentClient();
        if (findCurrentClient != null) {
            String paymentGateOwnerId = findCurrentClient.getPaymentGateOwnerId();
            // Marks, in the loaded list, the client whose payment gate owner id matches the
            // current client's. Nothing happens when no current client exists.
            ClientInfoUtils.setPaymentGate(clientInfos, findClientByPaymentGateId(paymentGateOwnerId));
        }
    }

    /**
     * Returns the first non-null client with this id, or null when none is loaded or none matches.
     */
    public ClientInfo findClientById(int id) {
        try {
            if (clientInfos == null) {
                return null;
            }
            // Iterates a copy, so a load that replaces or changes clientInfos during the scan
            // cannot break the iteration.
            ArrayList arrayList = new ArrayList(clientInfos);
            if (arrayList.isEmpty()) {
                return null;
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ClientInfo clientInfo = (ClientInfo) it.next();
                if (clientInfo != null && clientInfo.getId() == id) {
                    return clientInfo;
                }
            }
            return null;
        } catch (Throwable throwable) {
            ErrorLogger.getInstance().logError(throwable);
            return null;
        }
    }

    public Single<Boolean> uploadPhotoAsync(ClientPhoto clientPhoto, boolean replace) {
        return Single.fromCallable(() -> uploadClientPhoto(clientPhoto, replace));
    }

    public Comparator getComparator() {
        return ClientInfoUtils.comparator();
    }

    /**
     * Checks are made in order: phone present, then request non-null. Each failure becomes a
     * failed Single rather than a thrown exception.
     */
    public Single changeFamilyAccount(ChangeFamilyAccountRequest changeFamilyAccountRequest) {
        if (!AuthManager.getInstance().hasPhone()) {
            return Single.error(new IOException("unauthorized access"));
        }
        String phone = AuthManager.getInstance().getPhone();
        if (!AuthManager.getInstance().hasPhone()) {
            return Single.error(new IOException("auth token cannot be empty"));
        }
        if (changeFamilyAccountRequest == null) {
            return Single.error(new IOException("request param cannot be empty"));
        }
        JsonObject buildFamilyJson = ClientInfoUtils.buildFamilyJson(changeFamilyAccountRequest);
        return Single.fromCallable(() -> updateFamilyAccount(phone, buildFamilyJson));
    }

    public List<ClientInfo> getClients() {
        return clientInfos;
    }

    public void markNeedsRefresh() {
        needsRefresh = true;
    }

    public Single<ClientPhoto> loadPhoto(int clientId) {
        return Single.fromCallable(() -> loadClientPhoto(clientId));
    }

    public void setUserPhone(String phone) {
        if (phone != null && !phone.isEmpty()) {
            ClientPrefs.setUserPhone(phone);
        }
    }

    public double getBalance() {
        return ClientInfoState.getBalance();
    }

    public void setUserEmail(String email) {
        if (email != null && !email.isEmpty()) {
            ClientPrefs.setUserEmail(email);
        }
    }

    /**
     * A null client is ignored. Otherwise the id is saved first, so findCurrentClient, called from
     * inside the side effects, already sees the new choice.
     */
    public void selectClient(ClientInfo clientInfo) {
        if (clientInfo != null) {
            PrefsStorage.putInt("client_id", clientInfo.getId());
            // Adds to the device's list of employee ids, read back by getSavedEmployeeIds.
            ClientPrefs.addEmployeeId(clientInfo.getEmployeeId());
            applySelectedClient(clientInfo);
        }
    }

    /**
     * Null entries are skipped. The result is empty before a load and is a new list each call.
     */
    public List getEmployeeIds() {
        ArrayList arrayList = new ArrayList();
        if (!CollectionUtils.isEmpty(clientInfos)) {
            Iterator it = clientInfos.iterator();
            while (it.hasNext()) {
                ClientInfo clientInfo = (ClientInfo) it.next();
                if (clientInfo != null) {
                    arrayList.add(Integer.valueOf(clientInfo.getEmployeeId()));
                }
            }
        }
        return arrayList;
    }

    public boolean isLoaded() {
        return ClientInfoState.isLoaded();
    }

    /**
     * Built like getEmployeeIds, but from the client ids.
     */
    public List getClientIds() {
        ArrayList arrayList = new ArrayList();
        if (!CollectionUtils.isEmpty(clientInfos)) {
            Iterator it = clientInfos.iterator();
            while (it.hasNext()) {
                ClientInfo clientInfo = (ClientInfo) it.next();
                if (clientInfo != null) {
                    arrayList.add(Integer.valueOf(clientInfo.getId()));
                }
            }
        }
        return arrayList;
    }

    /**
     * Same flow as loadClientsFromServer but uses the all-clients loader, and the error carries no
     * message. Success runs onClientsReceived, which repeats the onClientsLoaded steps.
     */
    public Single loadClientsWithSync() {
        ErrorLogger.getInstance().log(ClientInfoRepository.class, "LOADING", "I started");
        if (!AuthManager.getInstance().hasPhone()) {
            return Single.error(new IOException());
        }
        String phone = AuthManager.getInstance().getPhone();
        return Single.fromCallable(() -> loadAccountHistoryList(phone)).doOnSuccess(list -> onClientsReceived((List) list));
    }

    public ClientInfo getSelectedClient() {
        return ClientInfoUtils.getSelected(getClients());
    }

    /**
     * Sends the profile without favourite_addresses. The two flags say whether email and birthday
     * are written, even as null.
     */
    public Single<Boolean> updateClientInfo(String name, String email, String birthday, Boolean useEmailInforming, String paymentGateOwnerId, Boolean disableSms, Boolean disableCallback, boolean includeEmail, boolean includeBirthday) {
        return updateClientData(name, email, birthday, useEmailInforming, paymentGateOwnerId, disableSms, disableCallback, includeEmail, includeBirthday);
    }

    public Single<Boolean> updateClientData(String name, String email, String birthday, Boolean useEmailInforming, String paymentGateOwnerId, Boolean disableSms, Boolean disableCallback, boolean includeEmail, boolean includeBirthday) {
        String phone = AuthManager.getInstance().getPhone();
        String deviceId = LocationProvider.getInstance().getDeviceId();
        JsonObject buildProfileJson = buildProfileJson(name, email, birthday, useEmailInforming, paymentGateOwnerId, null, disableSms, disableCallback, false, includeEmail, includeBirthday);
        return Single.fromCallable(() -> updateProfileEmail(phone, deviceId, buildProfileJson));
    }

    public ClientInfo findClientByPaymentGateId(String paymentGateOwnerId) {
        return ClientInfoUtils.findByPaymentGate(getClients(), paymentGateOwnerId);
    }

    /**
     * Sends every field, with email and birthday always present (null when empty) and
     * favourite_addresses always included.
     */
    public Single updateFavourites(String name, String email, String birthday, Boolean useEmailInforming, String paymentGateOwnerId, List favourites) {
        String phone = AuthManager.getInstance().getPhone();
        String deviceId = LocationProvider.getInstance().getDeviceId();
        JsonObject buildProfileJson = buildProfileJson(name, email, birthday, useEmailInforming, paymentGateOwnerId, favourites, null, null, true, true, true);
        return Single.fromCallable(() -> updateProfileWithFavourites(phone, deviceId, buildProfileJson));
    }

    public List getFavouriteAddresses() {
        return ClientInfoUtils.favouritesOf(findCurrentClient());
    }

    /**
     * This and updateFavourites send favourite_addresses. Null favourites send the current
     * client's list.
     */
    public Single updateFullProfile(String name, String email, String birthday, Boolean useEmailInforming, String paymentGateOwnerId, List favourites) {
        String phone = AuthManager.getInstance().getPhone();
        String deviceId = LocationProvider.getInstance().getDeviceId();
        JsonObject buildProfileJson = buildProfileJson(name, email, birthday, useEmailInforming, paymentGateOwnerId, favourites, null, null, true, true, true);
        return Single.fromCallable(() -> updateProfileFull(phone, deviceId, buildProfileJson));
    }

    public List getFavourites() {
        ClientInfo findCurrentClient = findCurrentClient();
        if (findCurrentClient != null) {
            return findCurrentClient.getFavourites();
        }
        return null;
    }

    /**
     * Package-private twin of onClientsLoaded, used as the success step of loadClientsWithSync.
     */
    void onClientsReceived(List list) {
        List sorted = prepareClients(filterEntityClients(list));
        Collections.sort(sorted, clientComparator());
        clientInfos = sorted;
        ClientInfo findCurrentClient = findCurrentClient();
        if (findCurrentClient != null) {
            selectClient(findCurrentClient);
        }
        loadSubject.onComplete();
    }

    public List getCurrentClients() {
        return ClientInfoUtils.getCurrent(getClients());
    }

    public PublishSubject getLoadSubject() {
        return loadSubject;
    }

    public String getUserLogin() {
        return ClientPrefs.getUserLogin();
    }

    public String getUserPassword() {
        return ClientPrefs.getUserPassword();
    }

    /**
     * -1 means no client was ever chosen on this device.
     */
    public int getSelectedClientId() {
        return PrefsStorage.getInt("client_id", -1);
    }

    /**
     * Picks the current client from the clients that getCurrentClients returns for the loaded
     * list, guided by the saved id.
     */
    ClientInfo findCurrentClient() {
        ClientInfo clientInfo;
        List currentClients = getCurrentClients();
        int selectedClientId = getSelectedClientId();
        // With no saved id: the first ENTITY client, else the first client. For example,
        // [INDIVIDUAL a, ENTITY b] gives b.
        if (selectedClientId == -1) {
            if (currentClients == null || currentClients.size() <= 0) {
                return null;
            }
            // Nothing selected yet: prefer the first corporate (entity) client.
            Iterator it = currentClients.iterator();
            while (true) {
                if (it.hasNext()) {
                    ClientInfo next = (ClientInfo) it.next();
                    if (next.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                        clientInfo = next;
                        break;
                    }
                } else {
                    clientInfo = null;
                    break;
                }
            }
            if (clientInfo != null) {
                return clientInfo;
            }
            return (ClientInfo) currentClients.get(0);
        }
        // A saved id is used only while that client is both loaded and among the current clients.
        // Otherwise the choice falls back below.
        ClientInfo findClientById = findClientById(selectedClientId);
        if (findClientById != null && currentClients.contains(findClientById)) {
            return findClientById;
        }
        if (currentClients == null || currentClients.size() <= 0) {
            return null;
        }
        // A saved id of 0 means the individual client was chosen.
        if (selectedClientId == 0) {
            // Takes the first INDIVIDUAL in the current list. If there is none, the first current
            // client is used.
            Iterator iterator = currentClients.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    ClientInfo individualClient = (ClientInfo) iterator.next();
                    if (individualClient.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL)) {
                        clientInfo = individualClient;
                        break;
                    }
                } else {
                    clientInfo = null;
                    break;
                }
            }
            if (clientInfo != null) {
                return clientInfo;
            }
        }
        // Any other saved id that is not found falls back to the first current client.
        return (ClientInfo) currentClients.get(0);
    }

    public ClientInfoStorage<ClientInfo> getClientStore() {
        return store;
    }

    /**
     * Matches either the client id or the employee id, so a number that serves as both kinds of id
     * counts once.
     */
    public boolean hasClientOrEmployee(int id) {
        if (!CollectionUtils.isEmpty(clientInfos)) {
            Iterator it = clientInfos.iterator();
            while (it.hasNext()) {
                ClientInfo clientInfo = (ClientInfo) it.next();
                if (clientInfo != null && (clientInfo.getId() == id || clientInfo.getEmployeeId() == id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches only client ids, and null entries are skipped; false before a load.
     */
    public boolean containsClientId(int id) {
        if (clientInfos != null) {
            Iterator<ClientInfo> it = clientInfos.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ClientInfo next = it.next();
                if (next != null && next.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs a phone, a non-empty loaded list and a current client that can be resolved.
     */
    public boolean hasAvailableClients() {
        return AuthManager.getInstance().hasPhone() && clientInfos != null && clientInfos.size() > 0 && findCurrentClient() != null;
    }

    /**
     * True only when a login is stored and no profile.jpg exists on the device yet.
     */
    public boolean needsPhotoUpload() {
        String login = ClientPrefs.getUserLogin();
        return (login == null || login.isEmpty() || getProfilePhotoFile() != null) ? false : true;
    }

    public boolean isSyncEnabled() {
        return ClientInfoState.isSyncEnabled();
    }

    public boolean hasOtherClients() {
        return !CollectionUtils.isEmpty(otherClients);
    }

    /**
     * Like changeFamilyAccount, plus the request's own isCorrect check. The invalid request's text
     * goes into the error message.
     */
    public Single changeEmployee(ChangeEmployeeRequest changeEmployeeRequest) {
        if (!AuthManager.getInstance().hasPhone()) {
            return Single.error(new IOException("unauthorized access"));
        }
        String phone = AuthManager.getInstance().getPhone();
        if (!AuthManager.getInstance().hasPhone()) {
            return Single.error(new IOException("auth token cannot be empty"));
        }
        if (changeEmployeeRequest == null) {
            return Single.error(new IOException("request param cannot be empty"));
        }
        if (!changeEmployeeRequest.isCorrect()) {
            return Single.error(new IOException(String.format("request param is invalid %s", changeEmployeeRequest.toString())));
        }
        JsonObject buildEmployeeJson = ClientInfoUtils.buildEmployeeJson(changeEmployeeRequest);
        return Single.fromCallable(() -> updateClientInfo(phone, buildEmployeeJson));
    }

    public void clearSession() {
        ClientPrefs.clearSession();
    }

    /**
     * clear disposes in-flight refreshes but keeps the container usable for later ones.
     */
    public void disposeLoads() {
        disposables.clear();
    }

    public boolean hasMultipleClients() {
        // Counts through a copy of the list; true only with two or more clients.
        return clientInfos != null && new ArrayList(clientInfos).size() > 1;
    }

    public List filterClients(List list) {
        return ClientInfoUtils.filter(list);
    }

    @SuppressWarnings("unchecked")
    public Single<List<Achievement>> loadHistoryPageAsync(int clientId, int page, int pageSize) {
        String phone = AuthManager.getInstance().getPhone();
        // Replaces searchResults with the page before emitting it.
        return (Single) Single.fromCallable(() -> loadHistoryPage(phone, clientId, page, pageSize)).map(list -> setSearchResults((List) list));
    }

    // ---- the client info the screens read (members joined from the callers of ClientInfoRepository) ----

    private boolean multiOrder;
    /**
     * Replaced by each successful loadAchievements; getAchievements returns an empty list until
     * then.
     */
    private List achievements;

    public ClientInfo getClientInfo() {
        return getCurrentClient();
    }

    public ClientInfo getClientInfo(int clientId) {
        return findClientById(clientId);
    }

    public ClientInfo getClient(int clientId) {
        return findClientById(clientId);
    }

    public ClientInfo getClientByPaymentGateOwnerId(String paymentGateOwnerId) {
        return findClientByPaymentGateId(paymentGateOwnerId);
    }

    public List<ClientInfo> getClientInfoList() {
        return getClients();
    }

    public void setCurrentClient(ClientInfo clientInfo) {
        selectClient(clientInfo);
    }

    /** Employee ids of every client selected on this device. */
    public List<Integer> getSavedEmployeeIds() {
        return ClientPrefs.getEmployeeIds();
    }

    /**
     * Needs both the in-memory list and the loaded state kept by ClientInfoState, so clearClients
     * alone makes this false.
     */
    public boolean isClientInfoLoaded() {
        return clientInfos != null && isLoaded();
    }

    public boolean isMultiOrder() {
        return multiOrder;
    }

    public void setMultiOrder(boolean multiOrder) {
        this.multiOrder = multiOrder;
    }

    public boolean isAchievementsEnabled() {
        return ClientInfoState.isFeatureEnabled("achievements");
    }

    public boolean isQrCodeEnabled() {
        return ClientInfoState.isFeatureEnabled("qr_code");
    }

    public boolean isPaymentMethodsEnabled() {
        return ClientInfoState.isFeatureEnabled("payment_methods");
    }

    public boolean isOrderFiltersEnabled() {
        return ClientInfoState.isFeatureEnabled("order_filters");
    }

    public boolean isProfilePhotoAvailable() {
        return ClientInfoState.isFeatureEnabled("profile_photo");
    }

    /** The text the operator asks to show for the destination field; null when none. */
    public String getDestinationText() {
        return ClientInfoState.getString("destination_text");
    }

    /** The achievements last loaded by loadAchievements; empty before. */
    public List getAchievements() {
        return achievements != null ? achievements : new ArrayList();
    }

    /**
     * Calls the clients-page loader with the client id as the page number. On success a copy of
     * the result becomes the stored achievements.
     */
    public io.reactivex.rxjava3.core.Single<List> loadAchievements(int clientId) {
        String phone = AuthManager.getInstance().getPhone();
        return io.reactivex.rxjava3.core.Single.fromCallable(() -> loadClientsPage(phone, clientId))
                .doOnSuccess(list -> achievements = new ArrayList(list));
    }

    /** Loads the signed-in phone's clients and selects the current one. */
    public io.reactivex.rxjava3.core.Single<List<ClientInfo>> loadClientInfo() {
        // Fails at once without a phone. On success, onClientsLoaded filters, sorts and stores the
        // list, and picks the current client.
        if (!AuthManager.getInstance().hasPhone()) {
            return io.reactivex.rxjava3.core.Single.error(new IOException("UNAUTHORIZED"));
        }
        String phone = AuthManager.getInstance().getPhone();
        return io.reactivex.rxjava3.core.Single.fromCallable(() -> (List<ClientInfo>) loadClients(phone))
                .doOnSuccess(list -> onClientsLoaded(list));
    }

    /**
     * Same Single as loadClientInfo; each subscription loads again.
     */
    public io.reactivex.rxjava3.core.Single<List<ClientInfo>> loadClients() {
        return loadClientInfo();
    }

    public io.reactivex.rxjava3.core.Single<List<ClientInfo>> requestClientInfo() {
        return loadClientInfo();
    }

    /** True when the profile photo is stored on the device. */
    public boolean hasProfilePhoto() {
        return getProfilePhotoFile() != null;
    }

    /**
     * Held in memory only until saveSettings stores it.
     */
    private String photoTimestamp;

    /** The time the profile photo was changed; kept by saveSettings. */
    public void setPhotoTimestamp(String photoTimestamp) {
        this.photoTimestamp = photoTimestamp;
    }

    /** The profile photo, Base64-encoded as the server takes it; stored with its time. */
    public void setPhoto(String photo) {
        ClientPrefs.setPhoto(photo);
    }

    /**
     * Stores the photo time only if one was set; a null timestamp leaves the stored value
     * unchanged.
     */
    public void saveSettings() {
        if (photoTimestamp != null) {
            ClientPrefs.setPhotoTime(photoTimestamp);
        }
    }

    /**
     * Sends the profile the user entered. Email and birthday are sent when given; the new phone only
     * when it changed.
     */
    public io.reactivex.rxjava3.core.Single<Boolean> updateClientInfo(String name, String email, String birthday,
                                                                    Boolean useEmailInforming, String paymentGateOwnerId,
                                                                    Boolean disableSms, Boolean disableCallback,
                                                                    String newPhone, boolean phoneChanged) {
        String phone = AuthManager.getInstance().getPhone();
        String deviceId = LocationProvider.getInstance().getDeviceId();
        // The include flags come from the raw arguments, before empty strings become null. An
        // email of "" therefore sends "email": null, and a null email leaves the key out.
        JsonObject profile = buildProfileJson(name, email, birthday, useEmailInforming, paymentGateOwnerId, null,
                disableSms, disableCallback, false, email != null, birthday != null);
        // The phone is added only when both the flag and a value are given. A changed flag with a
        // null phone sends nothing.
        if (phoneChanged && newPhone != null) {
            profile.addProperty("phone", newPhone);
        }
        return io.reactivex.rxjava3.core.Single.fromCallable(() -> updateProfileEmail(phone, deviceId, profile));
    }

    /**
     * Same singleton as getInstance.
     */
    public static ClientInfoRepository repository() {
        return getInstance();
    }
}
