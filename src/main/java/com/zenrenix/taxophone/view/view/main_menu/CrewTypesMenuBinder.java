package com.zenrenix.taxophone.view.view.main_menu;

import android.view.View;

import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;

import app.settings.CrewTypeRepository;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import logging.ErrorLogger;

/**
 * Keeps the main menu's crew type menu in step with the crew types: each binding follows the
 * repository's crew types and redraws one aspect of the menu (its selection, whether it is shown,
 * its height, and the panels laid out around it). Every subscription goes into the bag given, so
 * disposing the bag ends them all. A missing menu binds nothing.
 */
public class CrewTypesMenuBinder {

    private final CompositeDisposable subscriptions;

    public CrewTypesMenuBinder(CompositeDisposable subscriptions) {
        this.subscriptions = subscriptions;
    }

    private void onCrewTypes(Runnable update) {
        subscriptions.add(CrewTypeRepository.getInstance().getPrimaryCache()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crewTypes -> update.run(), error -> ErrorLogger.getInstance().logError((Throwable) error)));
    }

    /** The current crew type stays in view. */
    public static void bindSelection(CrewTypesMenuBinder binder, CrewTypeSelectView menu) {
        if (menu != null) {
            binder.onCrewTypes(menu::scrollToCurrentCrewType);
        }
    }

    /** Shown only while there are crew types. */
    public static void bindVisibility(CrewTypesMenuBinder binder, CrewTypeSelectView menu) {
        if (menu != null) {
            binder.onCrewTypes(() -> menu.setVisibility(
                    CrewTypeRepository.getInstance().hasCrewTypes() ? View.VISIBLE : View.GONE));
        }
    }

    /** Its height follows its content. */
    public static void bindHeight(CrewTypesMenuBinder binder, CrewTypeSelectView menu) {
        if (menu != null) {
            binder.onCrewTypes(() -> ViewLayoutUtils.setWrapContentHeight(menu));
        }
    }

    /** The order panel, the crew type list and the comment holder are drawn again with it. */
    public static void bindPanels(CrewTypesMenuBinder binder, CrewTypeSelectView menu, MenuTabsAndButtonView orderPanel,
                                  CrewTypeSelectView crewTypesPanel, CommentHolderView commentHolder) {
        if (menu != null) {
            binder.onCrewTypes(() -> {
                if (orderPanel != null) orderPanel.refreshState();
                if (crewTypesPanel != null) crewTypesPanel.refreshLists();
                if (commentHolder != null) commentHolder.updateView();
            });
        }
    }
}
