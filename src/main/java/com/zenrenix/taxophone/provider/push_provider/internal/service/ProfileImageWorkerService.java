/*
 * Reconciles the profile picture stored as profile.jpg in the app's files directory with the photo
 * times and hashes reported for the user's client records. start serializes the client list to
 * JSON under the "clients" extra, and onStartCommand passes the intent to syncProfilePhoto.
 * syncProfilePhoto compares the local file, the repository's saved time and hash, and the clients'
 * times and hashes, then picks at most one action: upload the local file, download the server
 * photo, upload an empty photo, or delete the local file. Each Rx chain is added to disposables,
 * and its success and error handlers end with stopSelf.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientPhoto;
import com.zenrenix.taxophone.utils.CollectionUtils;

import app.client.ClientInfoRepository;

import imagecache.ImageCache;

import logging.ErrorLogger;

import time.TimeProvider;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ProfileImageWorkerService extends Service {

    /**
     * Collects every chain started by the upload and download methods so that onDestroy can
     * dispose of all of them at once.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by uploadFromFile's chain once the photo is built, and read later by
     * finishWithPhotoTime; nothing clears it afterwards.
     */
    private ClientPhoto pendingPhoto;
    /**
     * Timestamps are 14 digits running from year down to second with no separators. Parsing and
     * formatting use the same pattern, so stored times and server times stay directly comparable.
     */
    private final String dateFormatPattern = "yyyyMMddHHmmss";
    /**
     * Scratch file in the files directory, used only while hashing the resized bitmap.
     */
    private final String tempFileName = "profileTemp.jpg";

    /**
     * Success handler of uploadEmptyPhoto: once the empty photo is accepted, it clears the
     * repository session and settings before stopping. The boolean result is not inspected.
     */
    private void resetAndStop(ClientInfoRepository clientRepository, Boolean aBoolean) {
        clientRepository.clearSession();
        clientRepository.resetSettings();
        stopSelf();
    }

    private void stopOnError(Throwable e) {
        ErrorLogger.getInstance().log(e);
        stopSelf();
    }

    private ClientPhoto createClientPhoto(File profileFile) {
        return buildPhotoFromFile(profileFile);
    }

    private void setPendingPhoto(ClientPhoto photo) {
        pendingPhoto = photo;
    }

    private static SingleSource<Boolean> requestPhotoUpload(ClientInfoRepository clientInfoRepository, ClientPhoto photo) {
        return clientInfoRepository.uploadPhotoAsync(photo, false);
    }

    /**
     * Success handler of uploadFromFile. It records the time of the photo just uploaded, taken
     * from pendingPhoto, and falls back to the current local time if that is null. The upload
     * result boolean is ignored.
     */
    private void finishWithPhotoTime(ClientInfoRepository clientRepository, Boolean aBoolean) {
        String defaultTime = TimeProvider.getInstance().formatDate(new Date(), dateFormatPattern);
        String loginTime = pendingPhoto != null ? pendingPhoto.getClientPhotoTime() : defaultTime;
        clientRepository.setUserPhone(loginTime);
        stopSelf();
    }

    /**
     * Error handler of uploadFromFile: a failure while building or uploading the photo clears the
     * repository session, logs the error and stops the service.
     */
    private void reportUploadError(ClientInfoRepository clientRepository, Throwable e) {
        clientRepository.clearSession();
        ErrorLogger.getInstance().log(e);
        stopSelf();
    }

    /**
     * Runs inside uploadClientInfoPhoto's chain before the result moves to the main thread, so the
     * file write happens off the main thread. Null or invalid photos are skipped without error.
     */
    private void saveIfValid(ClientPhoto clientPhoto) {
        if (clientPhoto != null && clientPhoto.isValid()) {
            savePhotoToFile(clientPhoto);
        }
    }

    /**
     * Stores the photo time and hash taken from clientInfo, not from the loaded photo. With a null
     * clientInfo it stores the current time and an empty hash. It runs whether or not saveIfValid
     * wrote a file.
     */
    private void applyClientInfoPhoto(ClientInfoRepository clientRepository, ClientInfo clientInfo, ClientPhoto unused) {
        String loginTime = TimeProvider.getInstance().formatDate(new Date(), dateFormatPattern);
        clientRepository.setUserPhone(clientInfo != null ? clientInfo.getPhotoTime() : loginTime);
        clientRepository.setUserEmail(clientInfo != null ? clientInfo.getPhotoHash() : "");
        stopSelf();
    }

    /**
     * Same cleanup as reportUploadError, used when loading the server photo fails.
     */
    private void reportInfoError(ClientInfoRepository clientRepository, Throwable e) {
        clientRepository.clearSession();
        ErrorLogger.getInstance().log(e);
        stopSelf();
    }

    /**
     * Only loadedPhoto, the photo fetched after the upload in uploadWithTime, is checked and
     * saved; the first parameter is never read.
     */
    private void saveWhenValid(ClientPhoto clientPhoto, ClientPhoto loadedPhoto) {
        if (loadedPhoto != null && loadedPhoto.isValid()) {
            savePhotoToFile(loadedPhoto);
        }
    }

    /**
     * Stores the hash and time captured in uploadWithTime before the upload, not values from the
     * loaded photo.
     */
    private void applyPhotoTimeAndHash(ClientInfoRepository clientRepository, String photoTimeHash, String photoTime, ClientPhoto unused) {
        clientRepository.setUserPhone(photoTime);
        clientRepository.setUserEmail(photoTimeHash);
        stopSelf();
    }

    /**
     * Error handler of uploadWithTime; unlike the upload and download error handlers, it leaves
     * the session in place.
     */
    private void stopOnSaveError(Throwable e) {
        ErrorLogger.getInstance().log(e);
        stopSelf();
    }

    /**
     * Second step of uploadWithTime. It ignores the upload result and loads the photo for photo's
     * client id, so the saved file comes from what the repository returns after the upload.
     */
    private static SingleSource<ClientPhoto> requestClientIdUpload(ClientInfoRepository clientInfoRepository, ClientPhoto photo, Boolean isSuccess) {
        return clientInfoRepository.loadPhoto(photo.getClientId());
    }

    /**
     * Parses with Locale.US so digits are read the same way under any device locale. With isUtc
     * true, the parsed value goes through fromServerZone, which is how server times become
     * comparable with locally saved ones. Null, empty or unparseable input, and a null parse
     * result, all fall back to the current time, so such a value compares as "now" in the callers'
     * before/after checks.
     */
    private Date parsePhotoDate(String photoTime, boolean isUtc) {
        if (photoTime != null && !photoTime.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat(dateFormatPattern, Locale.US);
            try {
                Date parsed = format.parse(photoTime);
                if (parsed != null) {
                    return isUtc ? TimeProvider.getInstance().fromServerZone(parsed) : parsed;
                }
            } catch (ParseException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        return new Date();
    }

    /**
     * Writes the photo into profile.jpg and verifies it. Any old file is removed first, the image
     * cache produces the file at that path from the photo value, and the file contents read back
     * by readFileAsString act as the hash that is compared with the expected one.
     */
    private void savePhotoToFile(ClientPhoto clientPhoto) {
        if (clientPhoto != null) {
            ClientInfoRepository repository = ClientInfoRepository.getInstance();
            ImageCache imageCache = ImageCache.getInstance();
            String photoValue = clientPhoto.getClientPhoto();

            if (photoValue != null && !photoValue.isEmpty()) {
                File profileFile = new File(TaxophoneApplication.getApplication().getFilesDir(), "profile.jpg");
                if (profileFile.exists()) {
                    profileFile.delete();
                }

                imageCache.getCacheFile(photoValue, profileFile.getAbsolutePath());
                String profileHash = imageCache.readFileAsString(profileFile);

                // The time and hash are stored before the check, so they are kept even when a
                // mismatching file is deleted below.
                repository.setUserPhone(clientPhoto.getClientPhotoTime());
                repository.setUserEmail(clientPhoto.getClientPhotoHash());

                // The comparison ignores case. A null read-back value leaves the file in place,
                // while any other mismatch deletes the file and logs a warning.
                if (profileHash != null && !profileHash.equalsIgnoreCase(clientPhoto.getClientPhotoHash())) {
                    profileFile.delete();
                    ErrorLogger.getInstance().logWarning(getClass(), "profile image hash error");
                }
            }
        }
    }

    /**
     * Uploads the local profile.jpg: the photo is built from the file, remembered in pendingPhoto,
     * sent with uploadPhotoAsync(photo, false), and the result is handled on the main thread.
     */
    private void uploadFromFile(File profileFile) {
        ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();

        // doOnSuccess comes before flatMap, so pendingPhoto is set before finishWithPhotoTime can
        // read it. subscribeOn(io) makes buildPhotoFromFile's bitmap and file work run on the io
        // scheduler.
        Disposable d = createPhotoSource(profileFile)
                .doOnSuccess(photo -> setPendingPhoto(photo))
                .flatMap(photo -> requestPhotoUpload(clientInfoRepository, photo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isSuccess ->
                                finishWithPhotoTime(clientInfoRepository, isSuccess),
                        error -> reportUploadError(clientInfoRepository, error)
                );

        disposables.add(d);
    }

    /**
     * Downloads the server photo for the given client, using id 0 when clientInfo is null. It
     * saves the photo to profile.jpg when valid, then records clientInfo's photo time and hash.
     */
    private void uploadClientInfoPhoto(ClientInfo clientInfo) {
        ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();

        // doOnSuccess sits between subscribeOn(io) and observeOn(main), so saveIfValid runs on the
        // io thread and only the final handlers run on the main thread.
        Disposable clientsDisposable = clientInfoRepository.loadPhoto(clientInfo != null ? clientInfo.getId() : 0)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(photoData -> saveIfValid(photoData))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        photoData -> applyClientInfoPhoto(clientInfoRepository, clientInfo, photoData),
                        error -> reportInfoError(clientInfoRepository, error)
                );

        disposables.add(clientsDisposable);
    }

    /**
     * Entry point for callers. The list travels as JSON under the "clients" key, which
     * readClientsFromIntent parses back.
     */
    public static void start(Context ctx, List<ClientInfo> clients) {
        Intent intent = new Intent(ctx, ProfileImageWorkerService.class);
        intent.putExtra("clients", new Gson().toJson(clients));
        ctx.startService(intent);
    }

    /**
     * Sends the chosen server photo's metadata back with uploadPhotoAsync(…, true), then reloads
     * and saves the photo for its client id. The hash and time are captured before the chain
     * starts, so the final handler stores them unchanged.
     */
    private void uploadWithTime(ClientPhoto serverPhoto) {
        String photoHash = serverPhoto.getClientPhotoHash();
        String photoTimeDefault;

        // A missing time is replaced by the current time converted to the server zone, matching
        // the zone of server times that are parsed with isUtc true.
        if (serverPhoto.getClientPhotoTime() != null && !serverPhoto.getClientPhotoTime().isEmpty()) {
            photoTimeDefault = serverPhoto.getClientPhotoTime();
        } else {
            photoTimeDefault = TimeProvider.getInstance().formatDate(toServerTime(new Date()), dateFormatPattern);
        }

        // The photo content is cleared, so this upload carries only the hash, the time and the
        // client id.
        serverPhoto.setClientPhoto("");
        serverPhoto.setClientPhotoTime(photoTimeDefault);

        ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        // observeOn(main) comes before flatMap, so requestClientIdUpload is called on the main
        // thread. subscribeOn only chooses where the source is subscribed, and the one nearest the
        // source applies, so later steps run wherever loadPhoto emits.
        Disposable clientsDisposable = clientInfoRepository.uploadPhotoAsync(serverPhoto, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(uploaded -> requestClientIdUpload(clientInfoRepository, serverPhoto, uploaded))
                .subscribeOn(Schedulers.io())
                .doOnSuccess(loadedPhoto -> saveWhenValid(serverPhoto, loadedPhoto))
                .subscribe(
                        finalPhoto -> applyPhotoTimeAndHash(clientInfoRepository, photoHash, photoTimeDefault, finalPhoto),
                        error -> stopOnSaveError(error)
                );

        disposables.add(clientsDisposable);
    }

    /**
     * Reinterprets a photo time written in local time as server time: parse it as local, convert
     * with toServerZone, then reformat with the same pattern. Photos without a time are returned
     * unchanged; otherwise the same object is modified and returned.
     */
    private ClientPhoto normalizePhotoTime(ClientPhoto clientPhoto) {
        if (clientPhoto != null && clientPhoto.getClientPhotoTime() != null && !clientPhoto.getClientPhotoTime().isEmpty()) {
            Date clientDate = parsePhotoDate(clientPhoto.getClientPhotoTime(), false);
            Date serverDate = TimeProvider.getInstance().toServerZone(clientDate);
            clientPhoto.setClientPhotoTime(TimeProvider.getInstance().formatDate(serverDate, dateFormatPattern));
        }
        return clientPhoto;
    }

    /**
     * Converts to the server zone, using the current time when date is null.
     */
    private Date toServerTime(Date date) {
        if (date != null) {
            return TimeProvider.getInstance().toServerZone(date);
        }
        return TimeProvider.getInstance().toServerZone(new Date());
    }

    /**
     * Sends a photo with empty content and an empty hash, stamped with the current time converted
     * to the server zone. On success the repository session and settings are reset.
     */
    private void uploadEmptyPhoto() {
        ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        ClientPhoto serverPhoto = new ClientPhoto();
        serverPhoto.setClientPhotoHash("");
        serverPhoto.setClientPhoto("");
        serverPhoto.setClientPhotoTime(TimeProvider.getInstance().formatDate(new Date(), dateFormatPattern));

        serverPhoto = normalizePhotoTime(serverPhoto);
        Disposable clientsDisposable = clientInfoRepository.uploadPhotoAsync(serverPhoto, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        aBoolean -> resetAndStop(clientInfoRepository, aBoolean),
                        error -> stopOnError(error)
                );

        disposables.add(clientsDisposable);
    }

    /**
     * Chooses among four disjoint cases, tested in order: (1) a local file exists but no client
     * has both a time and a hash; (2) there is no local file and all clients share one photo; (3)
     * the clients disagree on the photo; (4) a local file exists and all clients agree. A null or
     * empty client list matches none of them, and so does having no file while the clients lack
     * photo data.
     */
    private void syncProfilePhoto(Intent intent) {

        ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        File profileFile = getProfileFile();
        List<ClientInfo> clients = readClientsFromIntent(intent);
        ClientInfo currentClient = clientInfoRepository.getCurrentClient();

        // The server reports no photo data while a local file exists.
        if (!CollectionUtils.isEmpty(clients) && profileFile != null && !hasPhotoData(clients)) {
            // When every client is flagged as having its photo deleted, the later of two times
            // wins. The server time is the current client's photo time, parsed in the server zone;
            // the local time is the value from getUserLogin. A newer server time deletes the local
            // file and resets; a newer local time re-uploads the file; equal times take neither
            // branch.
            if (allPhotoDeleted(clients)) {
                String loginTimeStr = clientInfoRepository.getUserLogin();
                String infoPhotoStr = currentClient != null ? currentClient.getPhotoTime() : null;

                Date localLoginTime = parsePhotoDate(loginTimeStr, false);
                Date localInfoTime = parsePhotoDate(infoPhotoStr, true);

                if (localInfoTime.after(localLoginTime)) {
                    profileFile.delete();
                    clientInfoRepository.clearSession();
                    clientInfoRepository.resetSettings();
                    clientInfoRepository.setUserPhone(infoPhotoStr);
                    stopSelf();
                } else if (localInfoTime.before(localLoginTime)) {
                    uploadFromFile(profileFile);
                }
            } else {
                // Unless every client carries the deleted flag, the local file is treated as the
                // photo to keep and is uploaded.
                uploadFromFile(profileFile);
            }
        } else {
            // There is no local file and all clients agree on a single photo.
            if (!CollectionUtils.isEmpty(clients) && profileFile == null && hasPhotoData(clients) && allSamePhoto(clients)) {
                // When the repository reports no pending upload, the server photo is downloaded;
                // otherwise an empty photo is uploaded.
                if (!clientInfoRepository.needsPhotoUpload()) {
                    uploadClientInfoPhoto(currentClient);
                } else {
                    uploadEmptyPhoto();
                }
            } else {
                // The clients carry different photos. pickLatestPhoto chooses the newest one, and
                // if it has a time, it is weighed against the saved time and hash.
                if (!CollectionUtils.isEmpty(clients) && hasPhotoData(clients) && !allSamePhoto(clients)) {
                    String savedPhotoTime = clientInfoRepository.getUserLogin();
                    ClientPhoto serverPhoto = pickLatestPhoto(clients);

                    if (serverPhoto != null && serverPhoto.getClientPhotoTime() != null && !serverPhoto.getClientPhotoTime().isEmpty()) {
                        // With no saved time yet, the server photo is taken as it is.
                        if (savedPhotoTime == null || savedPhotoTime.isEmpty()) {
                            uploadWithTime(serverPhoto);
                        } else {
                            String loadedPhotoHash = currentClient != null ? currentClient.getPhotoHash() : "";
                            String storedPhotoHash = clientInfoRepository.getUserPassword();

                            // If the stored hash differs from the current client's hash, time
                            // decides. A newer server time takes the server photo; a newer saved
                            // time re-uploads the local file if one exists; equal times do
                            // nothing. Matching hashes take the server photo.
                            if (!storedPhotoHash.equalsIgnoreCase(loadedPhotoHash)) {
                                Date localLoginTime = parsePhotoDate(savedPhotoTime, false);
                                Date serverTime = parsePhotoDate(serverPhoto.getClientPhotoTime(), true);

                                if (serverTime.after(localLoginTime)) {
                                    uploadWithTime(serverPhoto);
                                } else if (serverTime.before(localLoginTime) && profileFile != null) {
                                    uploadFromFile(profileFile);
                                }
                            } else {
                                uploadWithTime(serverPhoto);
                            }
                        }
                    }
                } else {
                    // A local file exists and all clients agree on one photo. Nothing happens when
                    // the stored hash equals the current client's hash, ignoring case. Otherwise
                    // the newer side wins, and equal times do nothing.
                    if (!CollectionUtils.isEmpty(clients) && profileFile != null && hasPhotoData(clients) && allSamePhoto(clients)) {
                        String loadedPhotoHash = currentClient != null ? currentClient.getPhotoHash() : "";
                        String storedPhotoHash = clientInfoRepository.getUserPassword();

                        if (!storedPhotoHash.equalsIgnoreCase(loadedPhotoHash)) {
                            String photoTime = currentClient != null ? currentClient.getPhotoTime() : null;
                            String savedPhotoTime = clientInfoRepository.getUserLogin();

                            Date serverTime = parsePhotoDate(photoTime, true);
                            Date localLoginTime = parsePhotoDate(savedPhotoTime, false);

                            if (serverTime.after(localLoginTime)) {
                                uploadClientInfoPhoto(currentClient);
                            } else if (serverTime.before(localLoginTime)) {
                                uploadFromFile(profileFile);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reverses start's JSON encoding. It returns null when the intent, its extras, or the
     * "clients" string is missing or empty.
     */
    private List<ClientInfo> readClientsFromIntent(Intent intent) {
        if (intent != null) {
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                String json = extras.getString("clients");
                if (json != null && !json.isEmpty()) {
                    // The anonymous TypeToken subclass keeps the generic type
                    // ArrayList<ClientInfo> available at runtime, so Gson builds ClientInfo
                    // objects rather than generic maps.
                    Type type = new TypeToken<ArrayList<ClientInfo>>() {
                    }.getType();
                    return new Gson().fromJson(json, type);
                }
            }
        }
        return null;
    }

    /**
     * Returns a new ClientPhoto holding the id, hash and time of the client with the latest photo
     * time, or null if the list is empty or contains only nulls. Both times are parsed as server
     * times, and a missing or unparseable time compares as the current time.
     */
    private ClientPhoto pickLatestPhoto(List<ClientInfo> clients) {
        ClientPhoto serverPhoto = null;

        if (!CollectionUtils.isEmpty(clients)) {
            for (ClientInfo clientInfo : clients) {
                if (clientInfo != null) {
                    if (serverPhoto == null) {
                        serverPhoto = new ClientPhoto();
                        serverPhoto.setClientId(clientInfo.getId());
                        serverPhoto.setClientPhotoHash(clientInfo.getPhotoHash());
                        serverPhoto.setClientPhotoTime(clientInfo.getPhotoTime());
                    } else {
                        String existingPhotoTime = serverPhoto.getClientPhotoTime();
                        String candidatePhotoTime = clientInfo.getPhotoTime();

                        Date existingDate = parsePhotoDate(existingPhotoTime, true);
                        Date candidateDate = parsePhotoDate(candidatePhotoTime, true);

                        // The test is strictly after, so on equal times the earlier client in the
                        // list is kept; for example, three clients with identical times yield the
                        // first one.
                        if (candidateDate.after(existingDate)) {
                            serverPhoto = new ClientPhoto();
                            serverPhoto.setClientId(clientInfo.getId());
                            serverPhoto.setClientPhotoHash(clientInfo.getPhotoHash());
                            serverPhoto.setClientPhotoTime(clientInfo.getPhotoTime());
                        }
                    }
                }
            }
        }
        return serverPhoto;
    }

    /**
     * Returns null when profile.jpg is missing or is not a regular file, so callers can treat null
     * as "no local photo".
     */
    private File getProfileFile() {
        File profileFile = new File(TaxophoneApplication.getApplication().getFilesDir(), "profile.jpg");
        if (!profileFile.exists() || !profileFile.isFile()) {
            profileFile = null;
        }
        return profileFile;
    }

    /**
     * Turns profile.jpg into an uploadable photo. It loads the bitmap, resizes it to fit a limit
     * taken from getBalance, and encodes it as a string. The hash comes from writing the resized
     * bitmap to a temporary file and reading it back, and it is also stored with setUserEmail. The
     * time is toLocalZone(now), formatted and then passed through normalizePhotoTime.
     */
    private ClientPhoto buildPhotoFromFile(File profileFile) {
        ImageCache imageCache = ImageCache.getInstance();
        ClientInfoRepository repository = ClientInfoRepository.getInstance();
        TimeProvider timeProvider = TimeProvider.getInstance();

        Bitmap photoFrame = imageCache.loadBitmapFromPath(profileFile.getPath());

        if (photoFrame != null) {
            double originalSize = imageCache.getBitmapSize(profileFile.getPath());
            double balance = repository.getBalance();

            // The allowed size is given in megabytes
            if (originalSize > balance * 1024 * 1024) {
                // For example, a limit of 2 gives 2 * 1024 * 1024 = 2097152, so a size of 3000000
                // is resized with a target of 2097152. The int cast drops any fraction.
                int targetSize = (int) (balance * 1024 * 1024);
                Bitmap resizedBitmap = imageCache.resizeBitmap(photoFrame, targetSize);
                String encoded = imageCache.encodeBitmapToString(resizedBitmap);

                File tempFile = new File(TaxophoneApplication.getApplication().getFilesDir(), tempFileName);
                // Any leftover temp file is removed first and removed again after hashing, so the
                // file exists only while the hash is read.
                imageCache.deleteCachedFile(tempFile);
                imageCache.storeBitmap(tempFile.getAbsolutePath(), resizedBitmap);

                String hash = imageCache.readFileAsString(tempFile);
                repository.setUserEmail(hash);
                imageCache.deleteCachedFile(tempFile);

                ClientPhoto photo = new ClientPhoto();
                photo.setClientPhoto(encoded);
                photo.setClientPhotoHash(hash);
                photo.setClientPhotoTime(timeProvider.formatDate(timeProvider.toLocalZone(new Date()), dateFormatPattern));

                return normalizePhotoTime(photo);
            } else {
                // Within the limit, the bitmap still goes through resizeBitmap, with its own size
                // as the target, and the same encode, hash and time steps follow.
                Bitmap resizedBitmap = imageCache.resizeBitmap(photoFrame, (int) originalSize);
                String encoded = imageCache.encodeBitmapToString(resizedBitmap);

                File tempFile = new File(TaxophoneApplication.getApplication().getFilesDir(), tempFileName);
                imageCache.deleteCachedFile(tempFile);
                imageCache.storeBitmap(tempFile.getAbsolutePath(), resizedBitmap);

                String hash = imageCache.readFileAsString(tempFile);
                repository.setUserEmail(hash);
                imageCache.deleteCachedFile(tempFile);

                ClientPhoto photo = new ClientPhoto();
                photo.setClientPhoto(encoded);
                photo.setClientPhotoHash(hash);
                photo.setClientPhotoTime(timeProvider.formatDate(timeProvider.toLocalZone(new Date()), dateFormatPattern));

                return normalizePhotoTime(photo);
            }
        } else {
            // An unreadable bitmap yields an empty ClientPhoto, which uploadFromFile still passes
            // to uploadPhotoAsync.
            return new ClientPhoto();
        }
    }

    /**
     * fromCallable defers buildPhotoFromFile until subscription, so it runs on the scheduler
     * chosen by subscribeOn. An exception thrown there reaches the chain's error handler.
     */
    private Single<ClientPhoto> createPhotoSource(File profileFile) {
        return Single.fromCallable(() -> createClientPhoto(profileFile));
    }

    /**
     * Returns true as soon as any non-null client has both a non-empty photo time and a non-empty
     * hash.
     */
    private boolean hasPhotoData(List<ClientInfo> clients) {
        if (!CollectionUtils.isEmpty(clients)) {
            for (ClientInfo clientInfo : clients) {
                if (clientInfo != null &&
                        clientInfo.getPhotoTime() != null && !clientInfo.getPhotoTime().isEmpty() &&
                        clientInfo.getPhotoHash() != null && !clientInfo.getPhotoHash().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks that all non-null clients share one time and one hash, compared ignoring case; an
     * empty list gives false.
     */
    private boolean allSamePhoto(List<ClientInfo> clients) {
        String photoTime = null, photoHash = null;

        if (!CollectionUtils.isEmpty(clients)) {
            // A single client counts as one photo only if it has both a time and a hash.
            if (clients.size() == 1) {
                ClientInfo clientInfo = clients.get(0);
                if (clientInfo != null && clientInfo.getPhotoTime() != null && !clientInfo.getPhotoTime().isEmpty() &&
                        clientInfo.getPhotoHash() != null && !clientInfo.getPhotoHash().isEmpty()) {
                    return true;
                }
                return false;
            }

            // With several clients, the first values seen become the references, and a null
            // reference is replaced by the next client's value. For example, times null, "a", "a"
            // pass, and a list of only null elements returns true.
            for (ClientInfo clientInfo : clients) {
                if (clientInfo != null) {
                    if (photoTime == null) {
                        photoTime = clientInfo.getPhotoTime();
                    } else if (!photoTime.equalsIgnoreCase(clientInfo.getPhotoTime())) {
                        return false;
                    }
                    if (photoHash == null) {
                        photoHash = clientInfo.getPhotoHash();
                    } else if (!photoHash.equalsIgnoreCase(clientInfo.getPhotoHash())) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only when every non-null client has the same deleted flag as the first element
     * and that flag is true; mixed flags, or all flags false, give false.
     */
    private boolean allPhotoDeleted(List<ClientInfo> clients) {
        if (!CollectionUtils.isEmpty(clients)) {
            boolean firstClientProfilePhotoDeleted = clients.get(0).isProfilePhotoDeleted();
            for (ClientInfo clientInfo : clients) {
                if (clientInfo != null && firstClientProfilePhotoDeleted != clientInfo.isProfilePhotoDeleted()) {
                    return false;
                }
            }
            return firstClientProfilePhotoDeleted;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cancels every pending chain so that no handler touches the repository after destruction;
        // the field is then set to null.
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        syncProfilePhoto(intent);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start call arrives.
        return START_NOT_STICKY;
    }
}
