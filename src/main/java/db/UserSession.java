package db;

import java.util.UUID;

import profile.ProfileResponse;

/**
 * The signed-in user's session while the app runs: its state, id and token, the user's name,
 * e-mail and id, and the loaded profile. Nothing here is stored; a new process starts with an
 * empty, stopped session.
 */
public class UserSession {

    /** Told of the session's callback holder; the session keeps the one set last. */
    public interface AnimatorFactory {
    }

    private static final int STATE_STOPPED = 0;
    private static final int STATE_STARTED = 1;
    private static final int STATE_CANCELLED = 2;

    private int state = STATE_STOPPED;
    private String sessionId;
    private String token;
    private boolean confirmed;
    private String userName;
    private String userEmail;
    private String userId;
    private ProfileResponse profile;
    private AnimatorFactory callback;

    /** Starts the session; a session that has no id yet gets a new one. */
    public synchronized void start() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        state = STATE_STARTED;
    }

    public synchronized void stop() {
        state = STATE_STOPPED;
    }

    public synchronized void cancel() {
        state = STATE_CANCELLED;
    }

    /** A cancelled session goes on; a stopped one stays stopped. */
    public synchronized void resume() {
        if (state == STATE_CANCELLED) {
            state = STATE_STARTED;
        }
    }

    /** Drops the token of an unfinished sign-in, so the session is no longer confirmed. */
    public synchronized void cancelAuth() {
        token = null;
        confirmed = false;
    }

    /** Ends the session: a new id is made at the next start. */
    public synchronized void reset() {
        cancelAuth();
        sessionId = null;
        state = STATE_STOPPED;
    }

    public synchronized void restart() {
        reset();
        start();
    }

    /** A started session gets a new id; the token and user are kept. */
    public synchronized void refresh() {
        if (state == STATE_STARTED) {
            sessionId = UUID.randomUUID().toString();
        }
    }

    public synchronized void logout() {
        reset();
        userName = null;
        userEmail = null;
        userId = null;
        profile = null;
    }

    public synchronized void clear() {
        logout();
        callback = null;
    }

    public synchronized void setToken(String token) {
        this.token = token;
        this.confirmed = token != null;
    }

    public synchronized void setUserName(String userName) {
        this.userName = userName;
    }

    public synchronized void setCallback(AnimatorFactory callback) {
        this.callback = callback;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized boolean isActive() {
        return state == STATE_STARTED;
    }

    public synchronized boolean isConfirmed() {
        return confirmed;
    }

    public synchronized boolean isLoggedIn() {
        return token != null;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    /** The session's token, null until the sign-in confirmed it. */
    public synchronized Object getSessionData() {
        return token;
    }

    public synchronized String getUserName() {
        return userName;
    }

    public synchronized String getUserEmail() {
        return userEmail;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized ProfileResponse getProfile() {
        return profile;
    }

    public synchronized boolean isProfileLoaded() {
        return profile != null;
    }

    /** The profile is loaded and the user has a name. */
    public synchronized boolean isProfileReady() {
        return profile != null && userName != null && !userName.isEmpty();
    }
}
