package settings;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import animation.AnimationStep;
import com.zenrenix.taxophone.utils.animation_utils.AnimationQueues;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;

import app.favorite.model.FavoriteScreenState;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import config.ConfigStore;

/**
 * How the main screen's bottom panel is laid out: whether the crew types panel and the extra
 * groups take part, whether the screen is tall enough for all of them, the overlays laid over
 * the panel, and the panel's displaying type (set at once, or saved once a transition has
 * finished). The panel builds it with its views; getInstance() answers the one built last.
 */
public class AppSettings {

    /** Below this screen height (dp) the crew types panel leaves the menu. */
    private static final int EXTRA_SPACE_MIN_HEIGHT_DP = 640;

    private static AppSettings instance;

    @Nullable
    private final ViewGroup mainContainer;
    @Nullable
    private final View orderPanel;
    @Nullable
    private final View commentHolder;
    @Nullable
    private final View crewTypesPanel;
    @Nullable
    private final Context context;

    private final List<View> overlays = new ArrayList<>();
    private FavoriteScreenState displayingType = FavoriteScreenState.NOTHING_SELECTED;

    public AppSettings(@Nullable ViewGroup mainContainer, @Nullable View orderPanel, @Nullable View commentHolder,
                       @Nullable View crewTypesPanel, @Nullable Context context) {
        this.mainContainer = mainContainer;
        this.orderPanel = orderPanel;
        this.commentHolder = commentHolder;
        this.crewTypesPanel = crewTypesPanel;
        this.context = context;
        synchronized (AppSettings.class) {
            instance = this;
        }
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(null, null, null, null, null);
        }
        return instance;
    }

    /** The panel is built: it has its main container and order panel. */
    public boolean isEnabled() {
        return mainContainer != null && orderPanel != null;
    }

    /** Crew types are shown: the operator lets the client choose them and there are some. */
    public boolean isCrewTypesEnabled() {
        return OrderFacade.getInstance().isCrewTypeSelectionEnabled() && CrewTypeRepository.getInstance().hasCrewTypes();
    }

    /** The crew types panel exists and there are crew types for it. */
    public boolean isCrewTypeAvailable() {
        return crewTypesPanel != null && isCrewTypesEnabled();
    }

    public boolean isCrewTypesPanelEnabled() {
        return isCrewTypeAvailable() && hasExtraSpace();
    }

    /** The crew filter (the crew type menu) is placed with the crew types. */
    public boolean isCrewFilterEnabled() {
        return isCrewTypeAvailable();
    }

    /** The order panel shows its additional group (options) only when the screen has room. */
    public boolean isAdditionalGroupEnabled() {
        return orderPanel != null && hasExtraSpace();
    }

    /** The comment holder is laid out under the panel. */
    public boolean hasExtraView() {
        return commentHolder != null && commentHolder.getVisibility() == View.VISIBLE;
    }

    /** The screen is tall enough for the crew types container in the menu. */
    public boolean hasExtraSpace() {
        Context ctx = context != null ? context : mainContainer != null ? mainContainer.getContext() : null;
        if (ctx == null) {
            return false;
        }
        Configuration configuration = ctx.getResources().getConfiguration();
        return configuration.screenHeightDp >= EXTRA_SPACE_MIN_HEIGHT_DP;
    }

    /** Crew types are on but the screen is short: their panel is laid out beside the menu. */
    public boolean isCompactLayout() {
        return isCrewTypeAvailable() && !hasExtraSpace();
    }

    /** The super group of the current crew type; null when it stands in none. */
    @Nullable
    public String getSelectedGroup() {
        CrewTypeRepository repository = CrewTypeRepository.getInstance();
        CrewType current = repository.getCurrentCrewType();
        return repository.isInNamedSuperGroup() && current != null ? current.getSuperGroupName() : null;
    }

    public boolean isJaldaToEnabled() {
        return JaldaToFlags.isJaldaToEnabled();
    }

    /** The operator shows the names of saved addresses on the pin. */
    public boolean isAddressNamesEnabled() {
        return ConfigStore.getInstance().getBoolean("address_names_enabled");
    }

    public void setDisplayingType(FavoriteScreenState displayingType) {
        this.displayingType = displayingType;
    }

    /** Kept once the transition to it has finished. */
    public void saveDisplayingType(FavoriteScreenState displayingType) {
        this.displayingType = displayingType;
    }

    /** Lays the overlay over the main container (once). */
    public void attachOverlay(View overlay) {
        if (overlay == null || overlays.contains(overlay)) {
            return;
        }
        overlays.add(overlay);
        if (mainContainer != null && overlay.getParent() == null) {
            mainContainer.addView(overlay);
        }
        overlay.setVisibility(View.VISIBLE);
    }

    public void detachOverlay(View overlay) {
        if (overlay == null || !overlays.remove(overlay)) {
            return;
        }
        if (overlay.getParent() == mainContainer && mainContainer != null) {
            mainContainer.removeView(overlay);
        }
        overlay.setVisibility(View.GONE);
    }

    // ---- The panel's transition queues (played by its AnimationQueueRunner) ----

    private static final int FADE_DURATION = 200;

    @Nullable
    private ViewGroup topContainer;
    private int expandedTop = -1;

    /** Called once the panel is measured: the main container is expanded when it reaches the top container's bottom. */
    public void initWith(@Nullable ViewGroup topContainer) {
        this.topContainer = topContainer;
        this.expandedTop = topContainer != null ? topContainer.getMeasuredHeight() : -1;
    }

    public void setState(FavoriteScreenState state) {
        this.displayingType = state;
    }

    public boolean isExpanded() {
        return mainContainer != null && expandedTop >= 0 && mainContainer.getTop() <= expandedTop;
    }

    public boolean hasCrewTypes() {
        return isCrewTypesEnabled();
    }

    public boolean isCrewTypesAvailable() {
        return isCrewTypeAvailable();
    }

    /** The crew types panel may be put in its container: there are types and room for them. */
    public boolean isCrewTypesAllowed() {
        return isCrewTypesPanelEnabled();
    }

    public boolean isCrewTypesVisible() {
        return crewTypesPanel != null && crewTypesPanel.getVisibility() == View.VISIBLE && isCrewTypeAvailable();
    }

    /** The order has additional options and the order panel has room for their group. */
    public boolean isAdditionalAvailable() {
        return isAdditionalGroupEnabled() && OrderFacade.getInstance().hasAdditionalOptions();
    }

    public boolean isAdditionalVisible() {
        return isAdditionalAvailable() && OrderFacade.getInstance().isAdditionalGroupVisible();
    }

    public boolean isBottomBlockVisible() {
        return hasExtraView();
    }

    public boolean isAddressListVisible() {
        return displayingType == FavoriteScreenState.EDITING_ALL_ADDRESS
                || displayingType == FavoriteScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED
                || displayingType == FavoriteScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED;
    }

    /** The screen being moved to keeps the order panel in the bottom container. */
    public boolean isBottomViewRequired() {
        return showsPanel(displayingType);
    }

    public boolean isPartnerActive() {
        return displayingType == FavoriteScreenState.PARTNER || displayingType == FavoriteScreenState.FRAME_PARTNER
                || CrewTypeRepository.getInstance().isPartnerGroup();
    }

    /** The order panel (and the crew types) are on screen only in the main and bus states. */
    private static boolean showsPanel(FavoriteScreenState state) {
        return state == FavoriteScreenState.NOTHING_SELECTED || state == FavoriteScreenState.PRE_SCREEN
                || state == FavoriteScreenState.BUS_SELECTED;
    }

    private List<View> panelViews() {
        List<View> views = new ArrayList<>();
        if (orderPanel != null) {
            views.add(orderPanel);
        }
        if (crewTypesPanel != null && isCrewTypeAvailable()) {
            views.add(crewTypesPanel);
        }
        return views;
    }

    /** Two steps: the views become visible (when shown), then they fade; end runs after the fade. */
    private void addFade(Queue<AnimationStep> queue, List<View> views, boolean show,
                         @Nullable PropertyAnimator.EndListener end) {
        if (show) {
            queue.offer(new AnimationStep(null, () -> {
                for (View view : views) {
                    view.setVisibility(View.VISIBLE);
                }
            }));
        }
        List<PropertyAnimator> fades = new ArrayList<>();
        for (View view : views) {
            if (show ? view.getAlpha() < 1 : view.getAlpha() > 0) {
                fades.add(ViewLayoutUtils.createAnimation(view, ViewLayoutUtils.AnimatedProperty.ALPHA,
                        show ? 0 : 1, show ? 1 : 0, FADE_DURATION));
            }
        }
        queue.offer(new AnimationStep(fades, end));
    }

    public Queue createEmptyQueue() {
        return AnimationQueues.emptyQueue();
    }

    /** Shows or hides the order panel and the crew types. */
    public Queue createQueue(boolean show, @Nullable PropertyAnimator.EndListener end) {
        Queue<AnimationStep> queue = new LinkedList<>();
        addFade(queue, panelViews(), show, end);
        return queue;
    }

    /** Hides the panel, faded when animate is set, at once otherwise. */
    public Queue queueHide(boolean animate, @Nullable PropertyAnimator.EndListener end) {
        if (animate) {
            return createQueue(false, end);
        }
        Queue<AnimationStep> queue = new LinkedList<>();
        List<View> views = panelViews();
        queue.offer(new AnimationStep(null, () -> {
            for (View view : views) {
                view.setAlpha(0);
            }
            if (end != null) {
                end.onFinished();
            }
        }));
        return queue;
    }

    /** The panel as the current displaying type has it. */
    public Queue getCurrentQueue() {
        return createQueue(showsPanel(displayingType), null);
    }

    public Queue queueCurrent() {
        return getCurrentQueue();
    }

    /** Moves to state: start runs first, then the panel is shown or hidden for it, then finish. */
    public Queue buildQueue(FavoriteScreenState state, @Nullable PropertyAnimator.EndListener start,
                            @Nullable PropertyAnimator.EndListener finish) {
        setState(state);
        Queue<AnimationStep> queue = new LinkedList<>();
        queue.offer(new AnimationStep(null, start));
        addFade(queue, panelViews(), showsPanel(state), finish);
        return queue;
    }

    /**
     * Moves to state: the first listener runs first, then the panel is shown or hidden for it,
     * then the other listeners one after another (the last one ends the queue).
     */
    public Queue createStateQueue(FavoriteScreenState state, PropertyAnimator.EndListener... listeners) {
        setState(state);
        Queue<AnimationStep> queue = new LinkedList<>();
        queue.offer(new AnimationStep(null, listeners.length > 0 ? listeners[0] : null));
        addFade(queue, panelViews(), showsPanel(state), null);
        for (int i = 1; i < listeners.length; i++) {
            queue.offer(new AnimationStep(null, listeners[i]));
        }
        return queue;
    }

    public Queue buildShowQueue(FavoriteScreenState state, PropertyAnimator.EndListener... listeners) {
        return createStateQueue(state, listeners);
    }

    /** The current screen leaves: the main container fades out. */
    public Queue buildHideQueue() {
        return createMainContainerQueue(false, null);
    }

    /** The whole panel leaves. */
    public Queue buildHideAllQueue(boolean animate, @Nullable PropertyAnimator.EndListener end) {
        return queueHide(animate, end);
    }

    /** Like buildQueue; the first listener starts it and the second ends it. */
    public Queue queueForState(FavoriteScreenState state, PropertyAnimator.EndListener... listeners) {
        List<PropertyAnimator.EndListener> list = Arrays.asList(listeners);
        return buildQueue(state, list.size() > 0 ? list.get(0) : null, list.size() > 1 ? list.get(1) : null);
    }

    /** Moves to state; after the panel's fade the listeners run one after another, each as a step. */
    public Queue buildTransition(FavoriteScreenState state, PropertyAnimator.EndListener... listeners) {
        setState(state);
        Queue<AnimationStep> queue = new LinkedList<>();
        addFade(queue, panelViews(), showsPanel(state), null);
        for (PropertyAnimator.EndListener listener : listeners) {
            queue.offer(new AnimationStep(null, listener));
        }
        return queue;
    }

    /** The main container enters (enter set) or leaves. */
    public Queue buildReverseTransition(boolean enter, @Nullable PropertyAnimator.EndListener end) {
        return createMainContainerQueue(enter, end);
    }

    public Queue buildDefaultTransition() {
        return getCurrentQueue();
    }

    /** Shows or hides the main container. */
    public Queue createMainContainerQueue(boolean show, @Nullable PropertyAnimator.EndListener end) {
        Queue<AnimationStep> queue = new LinkedList<>();
        List<View> views = new ArrayList<>();
        if (mainContainer != null) {
            views.add(mainContainer);
        }
        addFade(queue, views, show, end);
        return queue;
    }
}
