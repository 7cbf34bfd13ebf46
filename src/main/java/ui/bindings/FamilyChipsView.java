/*
 * Declares what the family-chips screen's view must offer. It shows members and chip items, sets
 * chips with a listener, sets up a pager with a starting page and a page listener, and sets a top
 * bar with a back callback. It also toggles progress indicators, shows messages and reports the
 * selected chip as an int.
 */
package ui.bindings;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.backpress.Callback;

import com.zenrenix.taxophone.ui.family.views.CustomChips;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.List;

public interface FamilyChipsView {
    /**
     * The raw List and ArrayList parameters in this interface carry no element type, so the
     * compiler cannot check what callers pass or what implementations cast to.
     */
    void showItems(
            List members,
            boolean animateNow
    );

    void setChips(
            List chipsList,
            CustomChips.ChipListener chipListener
    );

    void setChipsVisible(
            boolean visible
    );

    void showMessage(
            String message
    );

    void setProgressVisible(
            boolean inProgress
    );

    void setupPager(
            ArrayList fragmentList,
            int defaultPagePosition,
            ViewPager.OnPageChangeListener pageChangeListener
    );

    void showChipItems(
            List verifiedMembers,
            RecyclerView.RecycledViewPool viewPool
    );

    void setTopBar(
            TopBarView topBarView,
            Callback onBackListener
    );

    void setCommonLoadProgress(
            boolean visible
    );

    int getSelectedChip();
}
