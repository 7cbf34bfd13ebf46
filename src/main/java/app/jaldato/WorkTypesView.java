/*
 * Shows the list of work types for special transport and records the user's choice with the shared
 * order manager. Attaching to a window shows a progress bar and starts a load on the io scheduler.
 * On the main thread it then fills the adapter with the manager-filtered list, or shows the empty
 * message on error. A tap selects after a short delay: the previous type's requirements are
 * removed, the new type is stored and a cars bundle load may start. Both loads are held in one
 * CompositeDisposable, which detaching clears.
 */
package app.jaldato;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors.UnauthorizedException;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.ArrayList;
import java.util.List;

import app.crew.WorkTypeAdapter;

import app.favorite.model.OrderStep;

import app.melmeza.JaldaToOrderManager;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import logging.ErrorLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import requirements.RequirementsManager;

import io.reactivex.rxjava3.schedulers.Schedulers;

public class WorkTypesView extends OverScrollBaseView {

    /**
     * Holds both the work-type and the cars-bundle subscriptions so that onDetachedFromWindow can
     * drop them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private WorkTypeAdapter adapter;
    private TextView titleView;
    private RecyclerView workTypesList;
    private ProgressBar progressBar;
    private TextView emptyListView;

    /**
     * Receives the step request from requestSelection; while it is null, requests are refused.
     */
    private WorkTypesListener listener;

    public WorkTypesView(Context context) {
        super(context);
        initLayout();
    }

    /**
     * Posts the selection 100 ms later on the looper of the calling thread, which is the main
     * thread when it comes from a click.
     */
    private void selectWorkTypeDelayed(final int position) {
        new Handler().postDelayed(() -> selectWorkType(position), 100);
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.layout_menu_special_transport_work_types_list_view, this, true);
        findViews();
        bindTitle();
        createAdapter();
    }

    private void createAdapter() {
        adapter = new WorkTypeAdapter(getContext());
    }

    /**
     * A null list is shown as empty; the adapter and its click listener are attached again on
     * every load.
     */
    private void showWorkTypes(List<WorkType> workTypes) {
        if (workTypes == null) {
            workTypes = new ArrayList<>();
        }

        adapter.setWorkTypes(workTypes);
        adapter.setOnItemClickListener(position -> selectWorkTypeDelayed(position));
        workTypesList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void bindTitle() {
        titleView.setText(R.string.special_transport_request_type_header);
    }

    private void findViews() {
        titleView = (TextView) findViewById(R.id.view_title);
        workTypesList = (RecyclerView) findViewById(R.id.recycler);
        workTypesList.setLayoutManager(new LinearLayoutManager(getContext()));
        progressBar = (ProgressBar) findViewById(R.id.load_progressbar);
        emptyListView = (TextView) findViewById(R.id.empty_list);
        emptyListView.setText(R.string.work_types_empty_list);
    }

    @Override
    protected void refreshView() { }

    /**
     * Does nothing if no adapter exists; otherwise clears its checked-item drawable.
     */
    public void clearAdapter() {
        if (adapter != null) {
            adapter.resetCheckedDrawable();
        }
    }

    /**
     * Each attach hides the empty message and loads again, so attaching a second time refreshes
     * the list.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        emptyListView.setVisibility(GONE);
        loadWorkTypes();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing on detach stops pending loads from touching views that are no longer attached; the next attach loads again.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        super.onDetachedFromWindow();
    }

    /**
     * A successful load needs no work in this view; errors go to handleBundleError.
     */
    private static void onCarsBundleLoaded(CarsForOrderBundle bundle) {
    }

    /**
     * On an unauthorized error inside a DialogsActivity, the activity handles it. Every error is
     * logged either way, and the list is left as it is.
     */
    private void handleBundleError(Throwable t) {
        if (t instanceof UnauthorizedException && getContext() instanceof DialogsActivity) {
            DialogsActivity dialogsActivity = (DialogsActivity) getContext();
            dialogsActivity.handleUnauthorized();
        }
        ErrorLogger.getInstance().log(t);
    }

    /**
     * The adapter receives the manager's filtered list, so tapped positions index that list, which
     * selectWorkType reads back through getFilteredWorkTypes.
     */
    private void showWorkTypeList(List<WorkType> workTypes) {
        progressBar.setVisibility(GONE);
        workTypesList.setVisibility(VISIBLE);
        emptyListView.setVisibility(GONE);
        workTypes = JaldaToOrderManager.getInstance().filterWorkTypes(workTypes);
        showWorkTypes(workTypes);
    }

    /**
     * Unlike handleBundleError, this also swaps the list for the empty-list message.
     */
    private void showLoadError(Throwable t) {
        if (t instanceof UnauthorizedException && getContext() instanceof DialogsActivity) {
            DialogsActivity dialogsActivity = (DialogsActivity) getContext();
            dialogsActivity.handleUnauthorized();
        }
        progressBar.setVisibility(GONE);
        workTypesList.setVisibility(GONE);
        emptyListView.setVisibility(VISIBLE);
        ErrorLogger.getInstance().log(t);
    }

    /**
     * The transport is reset before the position is checked, so even an out-of-range tap clears
     * it. The previous type's requirements are removed before the new type is set. The order is
     * marked not created, and TransportTimeView sets it back on a valid time pick. The adapter is
     * refreshed and cars are requested even when the entry at the position is null.
     */
    private void selectWorkType(int position) {
        JaldaToOrderManager stom = JaldaToOrderManager.getInstance();
        stom.resetTransport();
        List<WorkType> workTypes = stom.getFilteredWorkTypes();
        if (workTypes == null || position < 0 || position >= workTypes.size()) {
            return;
        }

        WorkType workType = workTypes.get(position);
        if (workType != null) {
            WorkType oldWorkType = stom.getSelectedWorkType();
            if (oldWorkType != null) {
                List<Requirement> requirements = oldWorkType.getRequirements();
                if (requirements != null && !requirements.isEmpty()) {
                    RequirementsManager.getInstance().removeRequirements(requirements);
                }
            }

            stom.setWorkType(workType);
            stom.setOrderCreated(false);
        }
        adapter.notifyDataSetChanged();
        loadCarsBundle();
    }

    /**
     * The subscription goes into disposables so that detaching cancels it.
     */
    private void loadCarsBundle() {
        if (!shouldLoadCars()) {
            return;
        }

        Disposable disposable =
                JaldaToOrderManager.getInstance().loadCarsForOrderAsync()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(WorkTypesView::onCarsBundleLoaded, this::handleBundleError);

        disposables.add(disposable);
    }

    /**
     * The progress bar shows while loading; the success or error handler hides it.
     */
    private void loadWorkTypes() {
        progressBar.setVisibility(VISIBLE);
        workTypesList.setVisibility(GONE);

        Disposable disposable = JaldaToOrderManager.getInstance()
                .loadWorkTypesAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showWorkTypeList, this::showLoadError);
        disposables.add(disposable);
    }

    /**
     * A load is skipped only when a saved bundle exists and has no transport items. No bundle, an
     * unsaved bundle or a bundle with items each lead to a load.
     */
    private boolean shouldLoadCars() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        CarsForOrderBundle transportBundle = manager.getTransportBundle();

        return transportBundle == null || !manager.isBundleSaved() || !transportBundle.getTransportItems().isEmpty();
    }

    public interface WorkTypesListener {
        void onRequestSelected(OrderStep orderStep);
    }

    /**
     * Returns whether the request to move to the special-transport request step was passed on;
     * false without a listener or when isActiveView() is false.
     */
    public boolean requestSelection() {
        if (listener == null || !isActiveView()) return false;
        listener.onRequestSelected(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        return true;
    }

    public void setListener(WorkTypesListener listener) {
        this.listener = listener;
    }
}
