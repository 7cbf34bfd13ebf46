/*
 * A pager of crew types that records which JaldaTo crew type the user left it on. updateView saves
 * the pager's current page and reloads the types from CrewTypeRepository into the adapter.
 * resetSelection later maps that saved page back to a type and, when it is a JaldaTo type, adds
 * its id to JaldaToOrderManager and flags an order as created. currentPage links the two calls and
 * is set to -1 after each reset.
 */
package app.jaldato;

import android.content.Context;

import app.favorite.model.OrderStep;
import app.settings.CrewTypeRepository;
import app.melmeza.JaldaToOrderManager;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;

import java.util.List;

public class JaldaToView extends CrewGroupPagerView {

    public JaldaToView(Context context) {
        super(context);

        initPager();
    }

    /**
     * Обновить выбранный тип авто по текущей странице
     */
    private void updateSelectedCrewType() {
        List<CrewType> crewTypes = CrewTypeRepository.getInstance().getRawCrewTypes (false);
        // Example: with three types and currentPage 2 the third type is checked; with currentPage
        // 3 nothing matches and the selection ends up null.
        if (crewTypes != null && currentPage < crewTypes.size()) {
            CrewType foundCrewType = crewTypes.get(currentPage);
            if (foundCrewType != null && foundCrewType.isJaldaTo()) {
                selectedCrewType = foundCrewType;
                return;
            }
        }
        selectedCrewType = null;
    }

    /**
     * Перезагрузить список имеющихся типов авто
     */
    private void loadCrewTypes() {
        List<CrewType> crewTypes = CrewTypeRepository.getInstance().getRawCrewTypes (false);
        // On null the adapter, indicator and tab styling keep whatever the previous load gave
        // them.
        if (crewTypes == null) {
            // список типов авто еще не получен
            return;
        }
        adapter.setCrewTypes(crewTypes);

        if (indicator != null && crewTypes.size() > 0) {
            indicator.setupWithViewPager(pager, true);
        }
        adapter.notifyDataSetChanged();
        styleIndicatorTabs();        
    }

    /**
     * Сохранить выбранный тип авто и сбросить выбор
     */
    public void resetSelection() {
        if (currentPage >= 0) {
            updateSelectedCrewType();

            // сохраняем выбор в репозиторий
            if (selectedCrewType != null) {
                JaldaToOrderManager.getInstance().addTransportItem(selectedCrewType.getCrewTypeId());
                JaldaToOrderManager.getInstance().setOrderCreated(true);
            }
        }

        selectedCrewType = null;
        // With -1 a repeated call skips the lookup, so the same type is not added twice until
        // updateView reads the pager again.
        currentPage = -1;
    }

    @Override
    public void updateView() {
        currentPage = pager.getCurrentItem();
        selectedCrewType = null;

        loadCrewTypes();
    }

    public boolean trySelectJaldaTo() {
        // Returns true only when a listener was told to move to the special-transport step.
        if (listener != null && isActive()) {
            listener.onRequestSelected(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        }
        return false;
    }

}
