package com.zenrenix.taxophone;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user would: runs what is queued on the main thread, then opens the screen the last one started. */
public final class AppDriver {

    /** The controller of each screen launch() and next() opened, so that a finished screen can be closed. */
    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers =
            new java.util.WeakHashMap<>();
    /** The screen each screen was opened from: it comes back when the one on top is closed. */
    private static final java.util.Map<Activity, Activity> below = new java.util.WeakHashMap<>();

    private AppDriver() {
    }

    /**
     * Opens the screen as the system does (create, start, resume) and keeps its controller; the screen it was opened from
     * (if any, and not finishing) is paused before and stopped after, as on a device.
     */
    public static Activity open(org.robolectric.android.controller.ActivityController<? extends Activity> controller, Activity from) {
        org.robolectric.android.controller.ActivityController<? extends Activity> left =
                from == null || from.isFinishing() ? null : controllers.get(from);
        if (left != null) {
            left.pause();
        }
        Activity activity = controller.setup().get();
        controllers.put(activity, controller);
        if (left != null) {
            left.stop();
            below.put(activity, from);
        } else if (from != null && below.containsKey(from)) {
            below.put(activity, below.remove(from));
        }
        return activity;
    }

    /**
     * Takes a screen that finished through pause, stop and destroy, as the system does, and gives the screen below it (the
     * one it was opened from) its restart, start and resume; then settles.
     */
    public static void close(Activity screen) {
        if (screen.isFinishing() && controllers.containsKey(screen)) {
            controllers.remove(screen).pause().stop().destroy();
            Activity under = below.remove(screen);
            if (under != null && !under.isFinishing() && controllers.containsKey(under)) {
                controllers.get(under).restart().resume();
            }
            settle();
        }
    }

    /** The app's process ends (its Runtime.exit after a restart): every screen still open goes with it, as on a device. */
    public static void endProcess() {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> controller : controllers.values()) {
            controller.pause().stop().destroy();
        }
        controllers.clear();
        below.clear();
        settle();
    }

    /** Threads that are busy whatever the app does (JVM, test harness, the stand-in server's dispatcher). */
    private static final String[] NOT_THE_APP = {"Reference Handler", "Finalizer", "Signal Dispatcher", "Common-Cleaner",
            "Attach Listener", "Notification Thread", "process reaper", "surefire", "HTTP-Dispatcher"};

    /**
     * Lets the app's background work answer (the stand-in server is local), running the main looper, until the app is quiet
     * twice in a row (nothing due on the main looper, no app thread running); at most about a second.
     */
    public static void settle() {
        int quiet = 0;
        for (int i = 0; i < 100 && quiet < 2; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            quiet = isQuiet() ? quiet + 1 : 0;
        }
        ShadowLooper.idleMainLooper();
    }

    /** Nothing is due on the main looper and no thread of the app runs (a thread waiting for the server's answer runs). */
    private static boolean isQuiet() {
        if (!Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
            return false;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && thread.getState() == Thread.State.RUNNABLE
                    && java.util.Arrays.stream(NOT_THE_APP).noneMatch(thread.getName()::startsWith)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the launcher (the manifest's MAIN activity) and settles; what the screens of an earlier start had started and
     * nobody opened is gone, as on a device, and none of those screens takes a later start.
     */
    public static Activity launch() {
        while (Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        controllers.clear();
        below.clear();
        Activity activity = open(Robolectric.buildActivity(com.zenrenix.taxophone.view.activities.load.InitialActivity.class), null);
        settle();
        return activity;
    }

    /** Opens the screen that the given one started last (null when it started none), and settles. */
    public static Activity next(Activity from) {
        grantPermissions(from);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        return start(intent, from);
    }

    /**
     * Opens the screen of the intent from the given one and settles. A screen the manifest launches singleTask that stands
     * already takes the intent (onNewIntent) once the screens above it are closed, as the platform does.
     */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent, Activity from) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity standing = null;
            if (from.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
                standing = controllers.keySet().stream().filter(screen -> screen.getClass() == type && !screen.isFinishing()
                        && screen.getApplication() == org.robolectric.RuntimeEnvironment.getApplication())
                        .findFirst().orElse(null);
            }
            if (standing == null) {
                Activity activity = open(Robolectric.buildActivity(type, intent), from);
                settle();
                return activity;
            }
            org.robolectric.android.controller.ActivityController<? extends Activity> controller = controllers.get(standing);
            if (from == standing) {
                controller.pause().newIntent(intent).resume();
            } else {
                for (Activity above = from, top = from; above != null && above != standing; above = below.remove(above)) {
                    above.finish();
                    if (controllers.containsKey(above)) {
                        (above == top ? controllers.remove(above).pause().stop() : controllers.remove(above)).destroy();
                    }
                }
                controller.newIntent(intent).restart().resume();
            }
            settle();
            return standing;
        } catch (ClassNotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user allows what the screen asked for last: the host grants it and hands the answer back to the screen. */
    public static void grantPermissions(Activity screen) {
        Intent request = Shadows.shadowOf(screen).peekNextStartedActivity();
        while (request != null && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
            String[] names = request.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            Shadows.shadowOf(screen).getNextStartedActivity();
            Shadows.shadowOf(screen.getApplication()).grantPermissions(names);
            Intent answer = new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]);
            Shadows.shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
            settle();
            request = Shadows.shadowOf(screen).peekNextStartedActivity();
        }
    }

    /**
     * The given time passes: what the app posted for later (up to then) runs, and as much real time goes by for what
     * counts real time (timers on the app's threads, the stand-in server's clock); then settles.
     */
    public static void wait(int millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        settle();
    }

    /** Taps the item at the given position of a list on screen. */
    public static void tapItem(android.view.View list, int position) {
        androidx.recyclerview.widget.RecyclerView recycler = (androidx.recyclerview.widget.RecyclerView) list;
        recycler.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        tap(clickable(recycler.findViewHolderForAdapterPosition(position).itemView));
    }

    /** A finger's tap on the view: a touch down, then up, on its middle (a view not shown or not enabled fails the test). */
    public static void tap(android.view.View view) {
        if (!view.isShown() || !view.isEnabled()) {
            throw new AssertionError("a finger can't tap " + view + (view.isShown() ? ": not enabled" : ": not shown"));
        }
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent touch = android.view.MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(touch);
            touch.recycle();
        }
        settle();
    }

    /** The view a tap on the row reaches: the row itself when it takes clicks, else its first child that does. */
    private static android.view.View clickable(android.view.View view) {
        if (view.hasOnClickListeners() || !(view instanceof android.view.ViewGroup)) {
            return view;
        }
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View child = clickable(((android.view.ViewGroup) view).getChildAt(i));
            if (child.hasOnClickListeners()) {
                return child;
            }
        }
        return view;
    }

    /**
     * From the launch, chooses the first city and then the first taxi service the server offers, on the app's own
     * screens, and walks the guides (or news) a first start shows over the main screen; answers the screen that opens
     * after the loading (normally the main screen).
     */
    public static Activity chooseCity() {
        return walkGuides(chooseCityBeforeGuides());
    }

    /** As chooseCity(), but leaves the guides or news (if the start shows them) to come: next() on the answer opens them. */
    public static Activity chooseCityBeforeGuides() {
        Activity screen = launch();
        for (int step = 0; step < 8 && isStartScreen(screen); step++) {
            if (!(screen instanceof com.zenrenix.taxophone.view.activities.load.InitialActivity)) {
                tapItem(screen.findViewById(com.zenrenix.taxophone.R.id.select_city_recycler), 0);
                wait(300);
                if (!screen.isFinishing()) {
                    screen.findViewById(com.zenrenix.taxophone.R.id.select_city_button).performClick();
                    settle();
                }
            }
            screen = next(screen);
        }
        return screen;
    }

    /**
     * Goes through what the main screen opens over itself at a start, as a user does: the guides (their OK) and the news
     * (back); answers the screen.
     */
    public static Activity walkGuides(Activity screen) {
        if (screen != null && isNext(screen, com.zenrenix.taxophone.ui.guides.GuidesActivity.class)) {
            Activity guides = next(screen);
            tapText(guides, guides.getString(com.zenrenix.taxophone.R.string.app_ok));
            close(guides);
        }
        if (screen != null && isNext(screen, com.zenrenix.taxophone.ui.news.NewsActivity.class)) {
            Activity news = next(screen);
            news.onBackPressed();
            close(news);
        }
        return screen;
    }

    /** The next screen the given one started (after the permissions it asked for, granted) is of the type. */
    private static boolean isNext(Activity screen, Class<? extends Activity> type) {
        grantPermissions(screen);
        Intent intent = Shadows.shadowOf(screen).peekNextStartedActivity();
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(type.getName());
    }

    private static boolean isStartScreen(Activity screen) {
        return screen instanceof com.zenrenix.taxophone.view.activities.load.InitialActivity
                || screen instanceof com.zenrenix.taxophone.view.activities.SelectCityActivity
                || screen instanceof com.zenrenix.taxophone.view.activities.SelectVtmActivity;
    }

    /**
     * Chooses the city, then signs in from the main menu: opens the drawer (the logo), taps its header, types the phone,
     * asks for the code and types the code the stand-in server sent, and goes through the news the main screen then shows;
     * answers the screen that shows after the sign-in.
     */
    public static Activity signIn(String phone) {
        Activity main = chooseCity();
        Activity auth = openSignIn(main);
        askCode(auth, phone);
        typeCode(auth, stubserver.StubServer.codeFor(phone));
        for (int i = 0; i < 10 && !auth.isFinishing(); i++) {
            wait(500); // a busy machine answers the code later
        }
        grantPermissions(main);
        close(auth);
        return auth.isFinishing() ? walkGuides(main) : auth;
    }

    /** Opens the sign-in screen from the main menu's header (the drawer opened first); answers it. */
    public static Activity openSignIn(Activity main) {
        openDrawer(main);
        main.findViewById(com.zenrenix.taxophone.R.id.menu_header_clickable).performClick();
        frames(main);
        return next(main);
    }

    /** On the sign-in screen: types the phone, accepts the policy when asked and taps the button that asks for the code. */
    public static void askCode(Activity auth, String phone) {
        ((android.widget.TextView) auth.findViewById(com.zenrenix.taxophone.R.id.user_phone)).setText(phone);
        android.widget.CompoundButton accept = auth.findViewById(com.zenrenix.taxophone.R.id.auth_view_privacy_accept);
        if (accept != null && accept.isShown() && !accept.isChecked()) {
            accept.performClick();
        }
        auth.findViewById(com.zenrenix.taxophone.R.id.auth_view_start_auth).performClick();
        settle();
    }

    /** On the code step: types the code and lets the sign-in answer. */
    public static void typeCode(Activity auth, String code) {
        ((android.widget.TextView) auth.findViewById(com.zenrenix.taxophone.R.id.auth_view_code_input)).setText(code);
        wait(600);
    }

    /** After a sign-in at a later start the pre-screen shows: its button, while it shows, opens the main screen. */
    public static void leavePreScreen(Activity main) {
        android.view.View button = main.findViewById(com.zenrenix.taxophone.R.id.pre_screen_open_main_screen);
        if (button != null && button.isShown()) {
            button.performClick();
            wait(1000);
        }
    }

    /** Opens the main menu as a user does, with a tap on the logo, and lets the drawer slide in. */
    public static void openDrawer(Activity screen) {
        screen.findViewById(com.zenrenix.taxophone.R.id.taxi_company_logo_clickable).performClick();
        frames(screen);
    }

    /** Half a second of the screen as the host shows it: the time passes and frames are drawn, so what slides settles. */
    public static void frames(Activity screen) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 10; frame++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            screen.getWindow().getDecorView().draw(canvas);
        }
        settle();
    }

    /** The shown text view (under root) whose text is the given one, or null. */
    public static android.widget.TextView findText(android.view.View root, String text) {
        if (root.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView found = findText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text (the nearest view around it that takes taps) and settles; false when no such text shows. */
    public static boolean tapText(Activity screen, String text) {
        android.view.View view = findText(screen.getWindow().getDecorView(), text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof android.view.View ? (android.view.View) view.getParent() : null;
        }
        if (view == null) {
            return false;
        }
        tap(view);
        return true;
    }

    /** What the stand-in server answers to a GET of the path (with its query) for the signed-in phone (null: none): its "data". */
    public static com.google.gson.JsonElement server(String pathAndQuery, String phone) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                    new java.net.URL(stubserver.StubServer.baseUrl() + pathAndQuery).openConnection();
            if (phone != null) {
                connection.setRequestProperty("X-Auth-Token", phone);
            }
            try (java.io.InputStream in = connection.getInputStream()) {
                com.google.gson.JsonObject answer = com.google.gson.JsonParser.parseString(
                        new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                if (answer.get("code").getAsInt() != 0) {
                    throw new AssertionError("server: " + answer);
                }
                return answer.get("data");
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
