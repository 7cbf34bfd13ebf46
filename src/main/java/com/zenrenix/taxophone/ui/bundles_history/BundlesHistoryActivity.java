/*
 * Shows the client's bundle history in a list view built in code and driven by a presenter.
 * onCreate wires pull-to-refresh to a forced reload and item taps to selection, then starts a
 * normal load. Each load turns the refresh spinner on, and either result callback turns it off
 * again. A tap stores the chosen item through the presenter and opens the simple history screen.
 * Destroying the activity disposes the presenter's pending loads.
 */
package com.zenrenix.taxophone.ui.bundles_history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import java.util.List;

import kotlin.Unit;
import pelrifen.BundlesHistoryListView;

/**
 * The history of the client's special-transport bundles; pull to reload, tap a bundle to open it.
 */
public class BundlesHistoryActivity extends BaseActivity {

    /**
     * Created with the activity, and its constructor runs the injection, so its dependencies are
     * ready before onCreate's first load.
     */
    private final BundlesHistoryPresenter presenter = new BundlesHistoryPresenter();
    private BundlesHistoryListView listView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, BundlesHistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bundles_history_menu_title);
        listView = new BundlesHistoryListView(this);
        setContentView(listView);

        // A pull passes true so the presenter does not answer from the list it already holds; the
        // first load below passes false.
        listView.setListener(() -> load(true));
        listView.setItemSelectionListener(this::onBundleSelected);
        load(false);
    }

    private void load(boolean forceReload) {
        listView.swipeRefreshLayout.setRefreshing(true);
        presenter.load(forceReload, this::onLoaded, this::onLoadFailed);
    }

    /**
     * Hands the adapter the new items and redraws every row; an empty result still clears the rows
     * and adds a short notice.
     */
    private Unit onLoaded(List<BundlesHistoryItem> items) {
        listView.swipeRefreshLayout.setRefreshing(false);
        listView.getAdapter().setItems(items);
        listView.getAdapter().notifyDataSetChanged();
        if (items.isEmpty()) {
            Toast.makeText(this, R.string.bundles_history_empty, Toast.LENGTH_SHORT).show();
        }
        return Unit.INSTANCE;
    }

    /**
     * Any failure is shown to the client as a missing connection, whatever its cause; the adapter
     * keeps the rows it had.
     */
    private Unit onLoadFailed(Throwable error) {
        listView.swipeRefreshLayout.setRefreshing(false);
        Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }

    /**
     * The position is checked against the adapter's current items, so a null, negative or stale
     * index is ignored. Example: with 3 items, position 3 does nothing. Unit is returned because
     * the listener is a Kotlin function type.
     */
    private Unit onBundleSelected(Integer position) {
        List<BundlesHistoryItem> items = listView.getAdapter().getItems();
        if (position != null && position >= 0 && position < items.size()) {
            // The item is stored before the next screen starts, so it is in place when that screen
            // opens.
            presenter.select(items.get(position));
            BundlesSimpleHistoryActivity.start(this, false, null);
        }
        return Unit.INSTANCE;
    }

    @Override
    protected void onDestroy() {
        // Disposing before super ends any load still running, so its callbacks do not reach the
        // destroyed views.
        presenter.dispose();
        super.onDestroy();
    }
}
