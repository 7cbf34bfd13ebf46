package settings;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.JaldaToFlags;

import java.util.ArrayList;
import java.util.List;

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
}
