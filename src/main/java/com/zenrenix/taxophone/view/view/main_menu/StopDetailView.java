/*
 * Shows the detail page for the stop selected in RouteManager: the routes that serve it, the end
 * stops of the selected route in the current direction, its per-day departure times at this stop,
 * and the route's HTML comment. onBindData fills everything from RouteManager's selected stop and
 * route, and each route click or direction flip refreshes the labels, schedule and comment. The
 * schedule is built from the trips of the selected route, then deduplicated, time-sorted and
 * ordered by day. Links tapped in the comment leave the WebView through WebLinkHandler, which
 * sends tel, mailto, intent/market, tg and http URLs to other apps. Scroll limits of the stop list
 * are reported to the listener so the host can react to overscroll.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.routes_provider.models.DayType;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RoutePoint;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.routes_provider.models.Trip;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.PhoneUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.utils.UrlOpener;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.crew.SelectedRouteAdapter;
import app.crew.StopDetailAdapter;
import app.crew.StopDetailAdapter.StopTimeViewModel;

import logging.ErrorLogger;

import routes.RouteManager;

public class StopDetailView extends OverScrollBaseView {
    /**
     * Icons are cached in static fields, so every instance shares the first drawables loaded
     * through the getters below.
     */
    private static Drawable startFlagIcon;
    private static Drawable endFlagIcon;
    private static Drawable backArrowIcon;
    private static Drawable twoArrowsIcon;

    /**
     * Drops the cached icons so the next getter call loads them again from the context it is
     * given.
     */
    public static void clearIconCache(){
        startFlagIcon = null;
        endFlagIcon = null;
        backArrowIcon=null;
        twoArrowsIcon =null;
    }

    /**
     * Used both to join time lists and to split them again, so every schedule string must use
     * exactly this text between times.
     */
    private final String separator = ", ";

    private TextView titleView;
    private RecyclerView routesRecycler;
    private ImageView firstStopIcon;
    private TextView firstStopName;
    private ImageView lastStopIcon;
    private TextView lastStopName;
    private ImageView flipButton;
    private RecyclerView stopsRecycler;
    private WebView commentView;
    private NestedScrollView stopsScroller;
    private View commentBackView;
    /**
     * Null until onBindData sets FORWARD; any value other than FORWARD, null included, selects the
     * back way.
     */
    private StopListFragment.StopDirection direction;

    private StopDetailAdapter stopsAdapter;
    private SelectedRouteAdapter routesAdapter;
    private StopDetailListener listener;

    /**
     * Routes passing through the selected stop; buildSchedule returns null while this is null or
     * empty.
     */
    private List<Route> routes;
    /**
     * The route last clicked or passed to setRoute; only hasComment, updateComment and
     * updateScheduleVisibility read it, while the rest read the selection from RouteManager.
     */
    private Route route;

    public StopDetailView(Context context) {
        super(context);
        init();
    }

    /**
     * Spins the flip arrow half a turn around its centre in 100 ms at constant speed.
     */
    private void startFlipAnimation() {
        RotateAnimation anim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(100);
        anim.setInterpolator(new LinearInterpolator());
        flipButton.startAnimation(anim);
    }

    /**
     * The views must be found before the setup steps, which all use them; at this point routes is
     * still null, so the first schedule set on the adapter is null.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_stop_detail_view, this, true);

        findViews();
        setupRoutesList();
        setupStopsList();
        setupScrollListener();
        setupCommentWebView();
        setupCommentLongClick();
    }

    private List<Route> getFilteredRoutes() {
        return filterRoutesByStop(RouteManager.getInstance().getRoutes());
    }

    /**
     * Route items are laid out in a single horizontal row.
     */
    private void setupRoutesList() {
        routesAdapter = new SelectedRouteAdapter();
        routesAdapter.setOnItemClickListener(this::onRouteSelected);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        routesRecycler.setLayoutManager(layoutManager);
        routesRecycler.setAdapter( routesAdapter );
    }

    private void setupStopsList() {
        stopsAdapter = new StopDetailAdapter();
        stopsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        stopsRecycler.setAdapter( stopsAdapter );
        stopsAdapter.setStopTimes(buildSchedule());
        stopsAdapter.notifyDataSetChanged();
    }

    private void findViews() {
        titleView = findViewById( R.id.stop_detail_title);
        routesRecycler = findViewById( R.id.routes_recycler);
        firstStopIcon = findViewById( R.id.first_stop_icon);
        firstStopName = findViewById( R.id.first_stop_name);
        lastStopIcon = findViewById( R.id.last_stop_icon);
        lastStopName = findViewById( R.id.last_stop_name);

        flipButton = findViewById( R.id.stops_change_dir);
        stopsRecycler = findViewById( R.id.stops_recycler);

        titleView.setMaxWidth(getTitleMaxWidth());

        commentView = findViewById(R.id.stop_comment);
        stopsScroller = findViewById(R.id.stops_list_scroller);
        commentBackView = findViewById( R.id.stop_comment_back);
    }

    /**
     * JavaScript, DOM storage and pinch zoom without on-screen buttons are enabled, pages are laid
     * out to a wide viewport and never cached, and scale 0 leaves the initial zoom to the WebView.
     * Link handling comes from WebLinkHandler with no callbacks, so only the built-in link routing
     * applies.
     */
    private void setupCommentWebView() {
        commentView.getSettings().setJavaScriptEnabled(true);
        commentView.getSettings().setDomStorageEnabled(true);
        commentView.getSettings().setBuiltInZoomControls(true);
        commentView.getSettings().setDisplayZoomControls(false);
        commentView.getSettings().setUseWideViewPort(true);
        commentView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        commentView.setInitialScale(0);
        commentView.setWebChromeClient(new WebChromeClient());
        commentView.setWebViewClient(WebLinkHandler.createWebViewClient(getContext(), null, null, null));
    }

    /**
     * Returning true consumes the long press, so the WebView's own long-press handling, such as
     * text selection, does not start.
     */
    private void setupCommentLongClick() {
        commentView.setOnLongClickListener(view -> true);
    }

    /**
     * Out-of-range indexes and an unset routes list are ignored. RouteManager is updated before
     * the refresh calls because updateRouteInfo and buildSchedule read the selected route from it,
     * while the comment and schedule visibility read the route field set below.
     */
    private void onRouteSelected(int selectedIndex) {
        if (routes == null || selectedIndex < 0 || selectedIndex >= routes.size()) return;

        RouteManager.getInstance().clearSelectedRoute();
        RouteManager.getInstance().setSelectedRoute(routes.get(selectedIndex));
        routesAdapter.notifyDataSetChanged();

        route = routes.get(selectedIndex);
        updateStopsSchedule();
        updateRouteInfo();
        updateComment();
        updateScheduleVisibility();

        if (listener != null) {
            listener.onRouteChanged(route);
        }
    }

    private boolean hasComment() {
        return route!=null && route.getComment()!=null && !route.getComment().isEmpty();
    }

    /**
     * Both stop arrays must be non-empty for the direction flip to be offered.
     */
    private boolean hasBothWays(Route route) {
        return !CollectionUtils.isNullOrEmpty(route.getDirectWayStops()) && !CollectionUtils.isNullOrEmpty(route.getBackWayStops());
    }

    private List<StopTimeViewModel> sortByDate(List<StopTimeViewModel> days){
        Collections.sort(days, getDateComparator());

        return days;
    }

    /**
     * Orders by day number; a null on either side counts as equal.
     */
    private static int compareScheduleItems(StopTimeViewModel one, StopTimeViewModel another) {
        if (one == null || another == null) {
            return 0;
        }

        return Integer.compare(one.getDayNumber(), another.getDayNumber());
    }

    private Comparator<StopTimeViewModel> getDateComparator(){
        return (o1, o2) -> compareScheduleItems(o1, o2);
    }

    /**
     * Rewrites each day's time list into ascending HH:mm order: the text is split on the
     * separator, each piece parsed, the dates sorted and formatted back. For example "14:05,
     * 07:30" becomes "07:30, 14:05". Pieces that fail to parse are logged and dropped, null days
     * are skipped, and empty or null input is returned as is.
     */
    private List<StopTimeViewModel> formatTimes(List<StopTimeViewModel> days){
        if(days==null || days.isEmpty()) return days;

        List<StopTimeViewModel> result = new ArrayList<>();

        List<String> cleanedTimes;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        for(StopTimeViewModel day : days){
            if(day==null) continue;

            // Splitting on the separator assumes the list was joined with it in buildSchedule.
            String[] timesArray = day.getTime().split(separator);
            List<Date> dateList  = new ArrayList<>();
            for (String time : timesArray) {
                try {
                    Date date = sdf.parse(time);
                    dateList.add(date);
                } catch (Exception e) {
                    ErrorLogger.getInstance().logException(e);
                }
            }

            // Parsed values share the same base date, so comparing the Date objects orders them by
            // time of day.
            Collections.sort(dateList, getTimeComparator());

            cleanedTimes  = new ArrayList<>();
            for (Date date : dateList) {
                if(date==null) continue;
                try {
                    String time = sdf.format(date);
                    if (!time.isEmpty()) cleanedTimes.add(time);
                    } catch (Exception e) {
                    ErrorLogger.getInstance().logException(e);
                }
            }

            // The model is updated in place and also collected into the new list.
            day.setTime( StringUtils.join(cleanedTimes, separator) );
            result.add(day);
        }

        return result;
    }

    private Comparator<Date> getTimeComparator(){
        return (o1, o2) -> compareDates(o1, o2);
    }

    private static int compareDates(Date one, Date another) {
        if (one == null || another == null) {
            return 0;
        }

        return one.compareTo(another);
    }

    /**
     * Rebuilds the schedule from the current selection and direction and redraws the list.
     */
    private void updateStopsSchedule() {
        stopsAdapter.setStopTimes(buildSchedule());
        stopsAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the route from RouteManager rather than the route field; with no selection the header
     * views keep whatever they showed before.
     */
    private void updateRouteInfo() {
        Route currRoute = RouteManager.getInstance().getSelectedRoute();
        if (currRoute == null) return;

        boolean hasBothWays = hasBothWays(currRoute);
        setupVisibility(hasBothWays);
        updateStartEndIcons();
        setupFlipButton(hasBothWays);
        updateFirstLastStops();
    }

    /**
     * A null selected stop clears the title.
     */
    private void updateStopTitle() {
        Stop currStop = RouteManager.getInstance().getSelectedStop();
        if (currStop != null) {
            titleView.setText(currStop.getName());
        } else {
            titleView.setText(null);
        }
    }

    private void updateStartEndIcons() {
        Context context = getContext();

        firstStopIcon.setImageDrawable(getStartFlagIcon(context));
        lastStopIcon.setImageDrawable(getEndFlagIcon(context));
    }

    /**
     * True when any trip has a point on its direct or back way whose stop equals the given stop;
     * null trips and points are skipped, and an empty trip array or null stop gives false.
     */
    private boolean hasStopInTrips(Trip[] trips, Stop stopToSearch) {
        if (CollectionUtils.isNullOrEmpty(trips) || stopToSearch == null) return false;

        for (Trip trip : trips) {
            if (trip == null) continue;
            RoutePoint[] points = trip.getDirectWay();
            if(!CollectionUtils.isNullOrEmpty(points))
                for (RoutePoint point : points) {
                    if(point==null) continue;
                    if (point.getStop().equals(stopToSearch)) {
                        return true;
                    }
                }

            points = trip.getBackWay();
            if(!CollectionUtils.isNullOrEmpty(points))
                for (RoutePoint point : points) {
                    if(point==null) continue;
                    if (point.getStop().equals(stopToSearch)) {
                        return true;
                    }
                }
        }

        return false;
    }

    /**
     * Removes repeated times within each day while keeping the order of first appearance, e.g.
     * "08:00, 09:00, 08:00" becomes "08:00, 09:00". Null days are skipped and empty or null input
     * is returned unchanged.
     */
    private List<StopTimeViewModel> mergeDuplicateDays(List<StopTimeViewModel> days){
        if(days==null || days.isEmpty()) return days;

        List<StopTimeViewModel> result = new ArrayList<>();
        for(StopTimeViewModel day : days){
            if(day==null) continue;

            String[] timesArray = day.getTime().split(separator);
            List<String> times  = new ArrayList<>();
            for (String time : timesArray)
                if (!times.contains(time)) times.add(time);

            day.setTime( StringUtils.join(times, separator) );

            result.add(day);
        }

        return result;
    }

    /**
     * Without a second direction the icon, background and click handler are all cleared, so the
     * button neither shows nor reacts.
     */
    private void setupFlipButton(boolean hasBothWays) {
        Context context = getContext();
        if (hasBothWays) {
            flipButton.setImageDrawable(getTwoArrowsIcon(context));
            flipButton.setBackgroundResource(R.drawable.stops_change_dir_background);
            flipButton.setOnClickListener(view -> onFlipClick(view));
        } else {
            flipButton.setImageDrawable(null);
            flipButton.setBackground(null);
            flipButton.setOnClickListener(null);
        }
    }

    /**
     * The comment is loaded as HTML with no base URL; requestLayout makes the WebView be measured
     * again after its content or visibility changes.
     */
    private void updateComment() {
        if (hasComment()) {
            commentView.loadDataWithBaseURL(null, getCommentHtml(route), "text/html", "utf-8", null);
            commentView.setVisibility(VISIBLE);
        } else {
            commentView.setVisibility(GONE);
        }

        commentView.requestLayout();
    }

    /**
     * Refilters RouteManager's routes by the selected stop and hands the result to the routes
     * list.
     */
    private void updateRoutes() {
        routes = getFilteredRoutes();
        routesAdapter.setRoutes(routes);
        routesAdapter.notifyDataSetChanged();
    }

    /**
     * FORWARD shows the first and last direct-way stops, any other direction the back-way ones.
     * When the chosen array is empty the labels keep their previous text.
     */
    private void updateFirstLastStops() {
        Route route = RouteManager.getInstance().getSelectedRoute();
        if (route == null) return;

        if (direction == StopListFragment.StopDirection.FORWARD) {
            if (!CollectionUtils.isNullOrEmpty(route.getDirectWayStops())) {
                firstStopName.setText(route.getDirectWayStops()[0].getName());
                lastStopName.setText(route.getDirectWayStops()[route.getDirectWayStops().length - 1].getName());
            }
        } else if (!CollectionUtils.isNullOrEmpty(route.getBackWayStops())) {
            firstStopName.setText(route.getBackWayStops()[0].getName());
            lastStopName.setText(route.getBackWayStops()[route.getBackWayStops().length - 1].getName());
        }
    }

    /**
     * A route flagged not to show its schedule hides the list; otherwise, including with no route,
     * the list is shown and its data rebuilt.
     */
    private void updateScheduleVisibility() {
        if (route != null && !route.isShowSchedule()) {
            stopsRecycler.setVisibility(GONE);
        } else {
            stopsRecycler.setVisibility(VISIBLE);
            stopsAdapter.setStopTimes(buildSchedule());
            stopsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves room beside the title for the stop icon and a small margin on each side, e.g. 1080 -
     * 48 - 2 × 8 = 1016 pixels.
     */
    private int getTitleMaxWidth() {
        return ScreenUtils.getScreenWidth()
                - (int)getContext().getResources().getDimension(R.dimen.stop_icon_detail_size)
                - 2 * (int)getContext().getResources().getDimension(R.dimen.small_margin);
    }

    /**
     * Null gives an empty string; otherwise the comment text is converted by StringUtils.toHtml.
     */
    private String getCommentHtml(Route route) {
        if (route == null) return "";

        return StringUtils.toHtml(route.getComment());
    }

    /**
     * Every scroll of the stop list reports its new scroll limits to the listener.
     */
    private void setupScrollListener() {
        stopsScroller.getViewTreeObserver().addOnScrollChangedListener(this::notifyScrollChanged);
    }

    /**
     * Loads once and then returns the cached drawable, whatever context is passed later.
     */
    public static Drawable getStartFlagIcon(Context context) {
        if (startFlagIcon == null) {
            startFlagIcon = BitmapUtils.loadDrawable(context, R.drawable.ic_start_icon_flag);
        }

        return startFlagIcon;
    }

    public static Drawable getEndFlagIcon(Context context) {
        if (endFlagIcon == null) {
            endFlagIcon = BitmapUtils.loadDrawable(context, R.drawable.ic_end_icon_flag);
        }

        return endFlagIcon;
    }

    public static Drawable getTwoArrowsIcon(Context context) {
        if (twoArrowsIcon == null) {
            twoArrowsIcon = BitmapUtils.loadDrawable(context, R.drawable.ic_two_arrows);
        }

        return twoArrowsIcon;
    }

    public static Drawable getBackArrowIcon(Context context) {
        if (backArrowIcon == null) {
            backArrowIcon = BitmapUtils.loadDrawable(context, R.drawable.ic_arrow_back);
        }

        return backArrowIcon;
    }


    /**
     * Finds the first entry whose day text matches ignoring case. Both "not found" and empty input
     * give 0, so callers use it only after contains has confirmed the entry is present.
     */
    private int indexOfSchedule(List<StopTimeViewModel> list, StopTimeViewModel item){
        if (list == null || list.isEmpty() || item==null) return 0;

        for(int i = 0; i < list.size(); i++)
            if (list.get(i).getDay().equalsIgnoreCase(item.getDay())){
                return i;
            }

        return 0;
    }


    /**
     * Gathers, in point order, the non-empty times of every point whose stop has the same id as
     * the given stop; a null or empty point array gives an empty list.
     */
    private List<String> collectTimes(RoutePoint[] points, Stop stop){
        List<String> times = new ArrayList<>();
        if (points == null || points.length <= 0) return times;

        for (RoutePoint point : points){
            if (point == null || point.getStop() == null) continue;

            if (point.getStop().getId() == stop.getId()) {
                String time = point.getTime();
                if (time != null && !time.isEmpty()) times.add(time);
            }
        }

        return times;
    }

    /**
     * Builds one entry per weekday number and per custom day type for the selected stop on the
     * selected route, using each trip's direct or back way according to direction. An existing
     * entry for a day gets the new times appended after the separator. For example, trip A on days
     * 1 and 2 at 08:00 and trip B on day 1 at 07:30 give day 1 "08:00, 07:30" and day 2 "08:00".
     * After merging and formatting, day 1 reads "07:30, 08:00", and the entries are ordered by day
     * number. With no selected route or stop, or no filtered routes, it returns null.
     */
    private List<StopTimeViewModel> buildSchedule() {
        Stop currStop = RouteManager.getInstance().getSelectedStop();
        Route currRoute = RouteManager.getInstance().getSelectedRoute();
        if (currRoute == null || currStop==null || routes == null || routes.isEmpty()) return null;

        List<StopTimeViewModel> stopDetails = new ArrayList<>();
        for (Route route : routes) {
            // Only the entry of routes whose id matches the selected route is used, so the data
            // comes from the filtered list.
            if (route.getId() != currRoute.getId()) continue;
            Trip[] trips = route.getTrips();
            if (trips == null || trips.length <= 0) continue;

            for (Trip trip : trips) {
                StopTimeViewModel stopTimeModel;
                int[] days = trip.getDaysOfWeek();
                DayType[] dayTypes = trip.getWorkDayTypes();

                RoutePoint[] points;
                if (direction == StopListFragment.StopDirection.FORWARD) {
                    points = trip.getDirectWay();
                } else {
                    points = trip.getBackWay();
                }

                if (days!=null && days.length > 0)
                    for (int day : days) {
                        stopTimeModel = StopTimeViewModel.ofWeekday(day, "");
                        // When a model for this day is already collected, that instance is reused
                        // so its times can be extended.
                        if (stopDetails.contains(stopTimeModel))
                            stopTimeModel = stopDetails.get(indexOfSchedule(stopDetails, stopTimeModel));

                        if (stopTimeModel==null) continue;

                        List<String> times = collectTimes(points, currStop);
                        String currSchedule = "";
                        if (!times.isEmpty()) currSchedule = StringUtils.join(times, separator);
                        // Days for which this trip has no time at the stop are not added.
                        if( currSchedule.isEmpty() ) continue;

                        if (!stopDetails.contains(stopTimeModel)) {
                            stopTimeModel.setTime(currSchedule);
                            stopDetails.add(stopTimeModel);
                        } else {
                            int index = indexOfSchedule(stopDetails, stopTimeModel);
                            stopTimeModel.setTime(stopTimeModel.getTime() + separator + currSchedule);
                            stopDetails.set(index, stopTimeModel);
                        }
                    }

                if (dayTypes!=null && dayTypes.length > 0)
                    for (DayType dayType : dayTypes){
                        if (dayType==null) continue;

                        // Custom day types are keyed by their name in the same way weekdays are
                        // keyed by number.
                        stopTimeModel = StopTimeViewModel.ofCustom(dayType.getName(), "");
                        if (stopDetails.contains(stopTimeModel))
                            stopTimeModel = stopDetails.get(indexOfSchedule(stopDetails, stopTimeModel));

                        if (stopTimeModel==null) continue;

                        List<String> times = collectTimes(points, currStop);
                        String currSchedule = "";
                        if (!times.isEmpty()) currSchedule = StringUtils.join(times, separator);
                        if( currSchedule.isEmpty() ) continue;

                        if (!stopDetails.contains(stopTimeModel)) {
                            stopTimeModel.setTime(currSchedule);
                            stopDetails.add(stopTimeModel);
                        } else {
                            int index = indexOfSchedule(stopDetails, stopTimeModel);
                            stopTimeModel.setTime(stopTimeModel.getTime() + separator + currSchedule);
                            stopDetails.set(index, stopTimeModel);
                        }
                    }
            }
        }

        // Deduplicate first, then parse and sort, then order the days.
        stopDetails = mergeDuplicateDays(stopDetails);
        stopDetails = formatTimes(stopDetails);

        return sortByDate(stopDetails);
    }

    /**
     * Keeps routes whose direct stops, back stops or trip points include the selected stop, and
     * skips null routes. With no selected stop or an empty list the input list itself is returned.
     */
    private List<Route> filterRoutesByStop(List<Route> routes) {
        Stop stop = RouteManager.getInstance().getSelectedStop();
        if (stop == null || CollectionUtils.isEmpty(routes)) return routes;

        List<Route> currentRoutes = new ArrayList<>();
        for (Route route : routes) {
            if (route == null) continue;
            if ( CollectionUtils.contains(route.getDirectWayStops(), stop)
                || CollectionUtils.contains(route.getBackWayStops(), stop)
                || hasStopInTrips(route.getTrips(), stop)
            )
            currentRoutes.add(route);
        }

        return currentRoutes;
    }

    /**
     * The first argument is true when content can scroll further down, and also when it cannot
     * scroll either way. For example, content that fits gives (true, false), while the bottom of
     * long content gives (false, true).
     */
    private void notifyScrollChanged() {
        boolean canScrollMore = stopsScroller.canScrollVertically(1);
        boolean canReverseMore = stopsScroller.canScrollVertically(-1);
        if (listener != null) {
            listener.onScrollChanged( canScrollMore || canReverseMore ? canScrollMore : true, canReverseMore );
        }
    }

    /**
     * Toggles the direction and redraws the end-stop labels and the schedule for it; the route
     * list and comment do not depend on direction.
     */
    private void onFlipClick(View v) {
        direction = direction == StopListFragment.StopDirection.FORWARD ? StopListFragment.StopDirection.BACKWARD : StopListFragment.StopDirection.FORWARD;
        updateFirstLastStops();
        updateStopsSchedule();
        updateScheduleVisibility();
        startFlipAnimation();
    }
    /**
     * Only the flip button depends on the route having both ways; the end-stop icons and names are
     * always shown.
     */
    private void setupVisibility(boolean isTwoWays) {
        int visibility = isTwoWays ? View.VISIBLE : View.GONE;

        flipButton.setVisibility(visibility);
        firstStopIcon.setVisibility(View.VISIBLE);
        firstStopName.setVisibility(View.VISIBLE);
        lastStopIcon.setVisibility(View.VISIBLE);
        lastStopName.setVisibility(View.VISIBLE);
    }

    public boolean isSwipeEnabled() {
        return true;
    }

    /**
     * Each bind starts in the forward direction. updateRoutes has to run before
     * updateScheduleVisibility because the schedule is built from the routes list it sets.
     */
    @Override
    protected void onBindData() {
        direction = StopListFragment.StopDirection.FORWARD;
        updateStopTitle();
        updateRouteInfo();

        updateRoutes();
        updateScheduleVisibility();
        updateComment();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        stopsScroller.scrollTo(0, 0);
        new Handler().post(this::notifyScrollChanged);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopsScroller.scrollTo(0, 0);
        super.onDetachedFromWindow();
    }

    /**
     * The listener receives scroll-limit reports and route changes made by clicks in the routes
     * list.
     */
    public void setListener( StopDetailListener listener ) {
        this.listener = listener;
    }

    /**
     * Only stores the route; nothing is redrawn until a later update reads it, and a route click
     * replaces it.
     */
    public void setRoute( Route route ) {
        this.route = route;
    }

    /**
     * scrollDown and scrollUp carry the values computed in notifyScrollChanged.
     */
    public interface StopDetailListener {
        void onScrollChanged( boolean scrollDown, boolean scrollUp );
        void onRouteChanged( Route route );
    }

    /**
     * Package-level static helpers that delegate to the private handlers below; each returns true
     * when the URL was handled outside the WebView.
     */
    public static abstract class WebLinkHandler {
        static boolean handleIntentUrl(String url, Context hostContext) {
            return WebLinkHandler.handleIntentOrMarketUrl(url, hostContext);
        }

        static boolean handleMailtoUrl(String url, Context hostContext) {
            return WebLinkHandler.sendMail(url, hostContext);
        }

        static boolean handleTelUrl(String url, Context hostContext) {
            return WebLinkHandler.dialPhone(url, hostContext);
        }

        static boolean handleTgUrl(String url, Context hostContext) {
            return WebLinkHandler.openTelegram(url, hostContext);
        }

        static boolean handleHttpUrl( String url, Context hostContext, Runnable startActivityFailureRunnable ) {
            return WebLinkHandler.handleHttpLink(url, hostContext, startActivityFailureRunnable);
        }

        static boolean isBlankUrl(String url) {
            return WebLinkHandler.isEmptyString(url);
        }

        static void runSafely(Runnable runnable) {
            WebLinkHandler.runRunnable(runnable);
        }

        /**
         * Any of the three runnables may be null; runSafely skips null ones.
         */
        public static android.webkit.WebViewClient createWebViewClient(Context hostContext, Runnable pageLoadStartedRunnable, Runnable pageLoadedRunnable, Runnable startActivityFailureRunnable) {
            return new android.webkit.WebViewClient(){
                @Override
                public void onPageStarted(android.webkit.WebView view, String url, android.graphics.Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    WebLinkHandler.runSafely(pageLoadStartedRunnable);
                }

                @Override
                public void onPageFinished(android.webkit.WebView view, String url) {
                    super.onPageFinished(view, url);
                    WebLinkHandler.runSafely(pageLoadedRunnable);
                    view.post(() -> reportContentSize(view));
                }

                private static void reportContentSize(WebView view) {
                    view.evaluateJavascript("(function() {" +
                            "    var h = document.body.scrollHeight;" +
                            "   AndroidBridge.onSize(h);" +
                            "})();", null
                    );
                }

                @Override
                public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                    if (WebLinkHandler.isBlankUrl(url) || hostContext == null) return false;

                    if (WebLinkHandler.handleTelUrl(url, hostContext)) return true;

                    if (WebLinkHandler.handleMailtoUrl(url, hostContext)) return true;

                    if (WebLinkHandler.handleIntentUrl(url, hostContext)) return true;

                    if (WebLinkHandler.handleTgUrl(url, hostContext)) return true;

                    return WebLinkHandler.handleHttpUrl(url, hostContext, startActivityFailureRunnable);
                }
            };
        }

        /**
         * Takes the text after the first "tel:" and trims it, e.g. "tel: 555 " gives "555".
         */
        private static String extractPhone(String url) {
            return url.substring(4 + url.indexOf("tel:")).trim();
        }

        /**
         * Returns true for any intent or market URL, even when no activity is started, so the
         * WebView never loads such URLs itself.
         */
        private static boolean handleIntentOrMarketUrl(String url, Context hostContext) {
            if (!url.startsWith("intent") && !url.startsWith("market")) return false;

            WebLinkHandler.launchIntent(url, hostContext);

            return true;
        }

        /**
         * BROWSABLE is added and the component and selector are cleared, so only activities that
         * accept browsable links can receive it. The intent is started only when it resolves to an
         * activity and the context is an AppCompatActivity; parse errors are logged.
         */
        private static void launchIntent(String url, Context hostContext) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                }
                if ((intent != null)
                        && (hostContext.getApplicationContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                        && (hostContext instanceof AppCompatActivity)) {
                    hostContext.startActivity(intent);
                }
            } catch (URISyntaxException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        private static boolean sendMail(String url, Context hostContext) {
            if (url.startsWith("mailto")) {
                UrlOpener.sendEmail(hostContext, url);
                return true;
            }

            return false;
        }

        /**
         * Any tel: URL counts as handled, even when the number is empty or the context is not an
         * activity and nothing is dialled.
         */
        private static boolean dialPhone(String url, Context hostContext) {
            if (url.startsWith("tel:")) {
                String phone = WebLinkHandler.extractPhone(url);
                if (!phone.isEmpty() && (hostContext instanceof AppCompatActivity)) {
                    PhoneUtils.callPhone((AppCompatActivity) hostContext, phone);
                }

                return true;
            }

            return false;
        }

        private static boolean openTelegram(String url, Context hostContext) {
            if (url.startsWith("tg:")) {
                UrlOpener.openTelegram(hostContext, url, ErrorLogger.getInstance());
                return true;
            }

            return false;
        }

        private static boolean handleHttpLink(String url, Context hostContext, Runnable startActivityFailureRunnable) {
            if (url.startsWith("http")) {
                return WebLinkHandler.openHttpLink(url, hostContext, startActivityFailureRunnable);
            }

            return false;
        }

        /**
         * When no app resolves the VIEW intent, the failure runnable runs and false is returned.
         * Any exception is logged and also returns false.
         */
        private static boolean openHttpLink(String url, Context hostContext, Runnable startActivityFailureRunnable) {
            try {
                android.net.Uri uri = android.net.Uri.parse(url);
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    if (intent.resolveActivity(hostContext.getApplicationContext().getPackageManager()) != null) {
                        hostContext.startActivity(intent);
                        return true;
                    }

                    WebLinkHandler.runRunnable(startActivityFailureRunnable);
                }
            } catch (Exception e) {
                ErrorLogger.getInstance().logException(e);
            }

            return false;
        }

        private static boolean isEmptyString(String string) {
            return ((string == null) || (string.isEmpty()));
        }

        private static void runRunnable(Runnable runnable) {
            if (runnable != null) runnable.run();
        }
    }

    /** The stop is left: the next one shows its forward direction from the top. */
    public void reset() {
        // Only the state is reset here; the labels and schedule keep their content until the next
        // bind.
        direction = StopListFragment.StopDirection.FORWARD;
        stopsScroller.scrollTo(0, 0);
    }
}
