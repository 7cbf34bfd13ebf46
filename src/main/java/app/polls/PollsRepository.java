/*
 * A process-wide singleton holding the fetched polls and the poll currently being answered. Polls
 * come either from loadStoredPolls, a one-shot fetch that drops expired polls before caching, or
 * from start, which fetches every 10 s on the io scheduler and replaces the cache on each tick
 * without the expiry filter. Both paths attach requirements looked up in RequirementsManager by
 * attribute id. getPollsForClients reads the cache. sendPollResult builds the answer JSON, posts
 * it and, on success, clears currentPoll and the stored coming status.
 */
package app.polls;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.polls_provider.internal.ComingStatusStorage;
import com.zenrenix.taxophone.provider.polls_provider.internal.PollsManager;
import com.zenrenix.taxophone.provider.polls_provider.models.Poll;
import com.zenrenix.taxophone.provider.polls_provider.models.Variant;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import requirements.RequirementsManager;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import time.TimeProvider;

public class PollsRepository {

    private Poll currentPoll;

    private boolean pollsLoading;
    private boolean pollsLoaded;

    private volatile List<Poll> polls;

    private long pushPollId;
    private boolean pollOpened;
    private io.reactivex.rxjava3.disposables.Disposable pollingDisposable;

    private static volatile PollsRepository instance;
    private final PollsManager pollsManager = new PollsManager();
    private PollsRepository() {}

    /**
     * Double-checked locking: the volatile instance field makes the object built inside the lock
     * visible to threads that skip the lock.
     */
    public static PollsRepository getInstance(){
        if (instance == null) {
            synchronized (PollsRepository.class) {
                if (instance == null)
                    instance = new PollsRepository();
            }
        }
        return instance;
    }

    /**
     * The identity is pollId when positive, otherwise poll_type_id. Example: pollId 5 with typeId
     * 3 sends only poll_id 5, while pollId 0 with typeId 3 sends poll_type_id 3. A success reports
     * the code of the first selected variant and its trimmed comment, if enabled and not blank. If
     * variants exist but none is selected, no result_code is added.
     */
    private JsonObject buildResultJson(final Poll poll, final boolean isFailed) {
        if (poll == null) {
            throw new IllegalArgumentException("poll empty error");
        }

        if (poll.getPollId() == 0 && poll.getPollTypeId() == 0) {
            throw new IllegalArgumentException("no identity error");
        }

        JsonObject msg = new JsonObject();

        if (poll.getPollId() > 0) {
            msg.addProperty("poll_id", poll.getPollId());
        } else if (poll.getPollTypeId() > 0) {
            msg.addProperty("poll_type_id", poll.getPollTypeId());
        }

        msg.addProperty("client_id", poll.getClientId());

        if(isFailed) {
            msg.addProperty("success", false);
            msg.addProperty("result_code", 0);
        } else {
            msg.addProperty("success", true);

            if(!CollectionUtils.isEmpty(poll.getVariants())) {
                for(Variant v : poll.getVariants()) {
                    if(v != null && v.isSelected()) {
                        msg.addProperty("result_code", v.getCode());
                        if(v.isEnableComment() && v.getComment() != null && !v.getComment().trim().isEmpty()) {
                            msg.addProperty("result_comment", v.getComment().trim());
                        }
                        break;
                    }
                }
            } else {
                msg.addProperty("result_code", 0);
            }

            if (!CollectionUtils.isEmpty(poll.getRequirements())) {
                msg = pollsManager.addRequirementsToJson(msg, CollectionUtils.toList(poll.getRequirements()), "attribute_values", null, false, true);
            }

        }
        return msg;
    }

    /**
     * A null or empty input is returned as it is, and null polls are dropped. A poll without a
     * timeout is kept. Otherwise the timeout is converted to server time and the poll is kept only
     * if that moment is still in the future; a timeout 1 ms in the past drops the poll.
     */
    private List<Poll> filterExpired(List<Poll> fetchedPolls) {

        if (CollectionUtils.isEmpty(fetchedPolls)) {
            return fetchedPolls;
        }

        List<Poll> activePolls = new ArrayList<>();

        for (Poll poll : fetchedPolls) {

            if (poll == null) continue;

            //validate timeout

            if (poll.getTimeoutTime() == null || poll.getTimeoutTime().isEmpty()) {
                activePolls.add(poll);
                continue;
            }

            Date timeoutTime = DateUtils.parseDate(poll.getTimeoutTime());
            Date timeoutMoscowTime = TimeProvider.getInstance().toServerTime(timeoutTime);

            Calendar timeout = Calendar.getInstance();
            timeout.setTime(timeoutMoscowTime);

            long delta = timeout.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();

            if (delta > 0) {
                activePolls.add(poll);
            }
        }

        return activePolls;
    }

    public void setPollsLoading(boolean pollsLoading) {
        this.pollsLoading = pollsLoading;
    }

    public void setPollsLoaded(boolean pollsLoaded) {
        this.pollsLoaded = pollsLoaded;
    }

    /**
     * The cache gets the filtered list, but callers get the unfiltered fetched list.
     * applyRequirements has already set requirements on the same Poll objects that appear in both
     * lists.
     */
    private List<Poll> cacheFiltered(List<Poll> fetchedPolls) {
        polls = applyRequirements(filterExpired(fetchedPolls));
        return fetchedPolls;
    }

    /**
     * Records the id through setComingStatus, the opposite of markPollAnswered, which clears it.
     */
    public void deletePollById(Long pollId) {
        ComingStatusStorage.setComingStatus(pollId);
    }

    /**
     * Unlike cacheFiltered, this path keeps expired polls in the cache.
     */
    private List<Poll> cacheWithRequirements(List<Poll> fetchedPolls){
        fetchedPolls = applyRequirements(fetchedPolls);
        this.polls = fetchedPolls;
        return fetchedPolls;
    }

    /**
     * Changes each poll in place and returns the same list. Attribute ids unknown to
     * RequirementsManager are skipped. If none of a poll's ids resolve, its existing requirements
     * are left as they were. The found ones are wrapped in new Requirement objects and sorted by
     * the manager's comparator.
     */
    public List<Poll> applyRequirements(final List<Poll> polls) {
        if (!CollectionUtils.isEmpty(polls)) {
            for (Poll poll : polls) {

                if (poll == null) {
                    continue;
                }

                if (poll.getAttributes() != null && poll.getAttributes().length > 0) {
                    List<Requirement> pollRequirements = new ArrayList<>();
                    for (int attributeId : poll.getAttributes()) {
                        Requirement requirement = RequirementsManager.getInstance().getRequirement(attributeId);
                        if (requirement != null) {
                            pollRequirements.add(new Requirement(requirement));
                        }
                    }
                    if (!CollectionUtils.isEmpty(pollRequirements)) {
                        Collections.sort(pollRequirements, RequirementsManager.getInstance().getComparator());
                        poll.setRequirements(CollectionUtils.toArray(Requirement.class, pollRequirements));
                    }
                }
            }
        }
        return polls;
    }

    /**
     * Does not stop the polling started by start, so the next tick fills polls again. pushPollId
     * and pollOpened also keep their values.
     */
    public void reset() {
        polls = null;
        pollsLoading = false;
        pollsLoaded = false;
        currentPoll = null;
    }

    public void clear() {
        reset();
    }

    public Poll getCurrentPoll() {
        return currentPoll;
    }

    /** A poll waits to be answered. */
    public boolean hasPendingPolls() {
        return currentPoll != null || (polls != null && !polls.isEmpty());
    }

    /** The polls are being asked for again and again. */
    public boolean isStarted() {
        return pollingDisposable != null && !pollingDisposable.isDisposed();
    }

    /** Starts asking for polls after the delay (ms), then every 10 s; the last list is kept. */
    public void start(long delayMs) {
        if (isStarted()) {
            return;
        }
        pollingDisposable = io.reactivex.rxjava3.core.Completable.timer(delayMs, TimeUnit.MILLISECONDS)
                .andThen(buildPollingFlow())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .subscribe(list -> polls = list, error -> logging.ErrorLogger.getInstance().log(error));
    }

    /** The polls meant for the given employees, who are clients of the taxi service. */
    public List<Poll> getPollsForEmployees(List<Integer> employeeIds) {
        return getPollsForClients(employeeIds);
    }

    /**
     * Returns null when no ids are given or the cache is empty, and an empty list when nothing
     * matches. clientId is cast to int so that contains compares Integers; a boxed long would
     * never equal an Integer.
     */
    public List<Poll> getPollsForClients(List<Integer> clientIds) {

        if (clientIds == null || clientIds.isEmpty()) {
            return null;
        }

        if (polls == null || polls.isEmpty()) {
            return null;
        }

        List<Poll> filteredPolls = new ArrayList<>();

        for (Poll poll : polls) {
            if (clientIds.contains((int) poll.getClientId())) {
                filteredPolls.add(poll);
            }
        }

        return filteredPolls;
    }

    public long getLastPollTime() {
        return ComingStatusStorage.getComingStatus();
    }

    public boolean isPollsLoading() {return pollsLoading;}
    public boolean isPollsLoaded() {return pollsLoaded;}

    private List<Poll> loadPolls(Long time) throws IOException {
        return pollsManager.fetchPolls();
    }

    /**
     * On success, currentPoll is cleared whichever poll it held, and the sent poll's stored coming
     * status is removed.
     */
    private Boolean onPollSent(final Poll poll, final Boolean isSent) {
        if (isSent) {
            currentPoll = null;
            markPollAnswered((long) poll.getPollId());
        }
        return isSent;
    }

    /** The name the start and the push screen use for loadStoredPolls. */
    public Single<List<Poll>> loadPolls() {
        return loadStoredPolls();
    }

    /**
     * The fetch runs on subscription. See cacheFiltered for why the emitted list may still contain
     * expired polls.
     */
    public Single<List<Poll>> loadStoredPolls() {
        return Single.fromCallable(pollsManager::fetchPolls)
                .map(list -> cacheFiltered((List<Poll>) list));
    }

    private Boolean sendResult(JsonObject data) throws IOException {
        return pollsManager.submitPollAnswers(data);
    }

    private Single sendResultObservable(JsonObject jsonObject){
        return Single.fromCallable(() -> sendResult(jsonObject));
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * A failed fetch is logged and completed empty, so that tick emits nothing and the interval
     * keeps running. Each successful list is cached before it is emitted.
     */
    public Flowable<List<Poll>> buildPollingFlow() {
        return Flowable.interval(10000L, 10000L, TimeUnit.MILLISECONDS)
                .flatMapMaybe(l -> Maybe.fromCallable(() -> this.loadPolls((Long) l))
                        .doOnError(error -> logging.ErrorLogger.getInstance().log(error))
                        .onErrorComplete())
                .map(list -> this.cacheWithRequirements((List<Poll>) list));
    }

    public void markPollAnswered(final Long pollId) {
        ComingStatusStorage.clearComingStatus(String.valueOf(pollId));
    }

    /**
     * buildResultJson runs at call time, so its IllegalArgumentException is thrown by this method
     * itself, not through the returned Single.
     */
    public Single<Boolean> sendPollResult(Poll poll, boolean isFailed) {
        return sendResultObservable(buildResultJson(poll, isFailed))
                .map(isSent -> onPollSent(poll, (Boolean) isSent));
    }

    public void setCurrentPoll(Poll poll) {
        this.currentPoll = poll;
    }

    /** The poll a push message asked to open. */
    public void setPollId(long pollId) {
        this.pushPollId = pollId;
    }

    /** Set while the polls screen a push opened is shown. */
    public void setPollOpened(boolean pollOpened) {
        this.pollOpened = pollOpened;
    }

    /** A pushed poll is handled while its screen is open: a second push does not open it again. */
    public boolean isPollHandled() {
        return pollOpened;
    }

}
