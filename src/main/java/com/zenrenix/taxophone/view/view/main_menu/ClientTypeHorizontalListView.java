/*
 * Shows a horizontal, scrollable strip of ClientInfo entries backed by ClientInfoRepository and
 * drawn by a ClientTypeAdapter. Every position refers to a sorted copy of the repository's
 * clients, rebuilt on each use, and the adapter receives that same order, so taps and scrolling
 * index the same list. While the strip is selectable, a tap applies the tapped client's saved
 * card. It then either reports a special entry to the listener or switches the current client and
 * clears crew-type caches; afterwards the auction is switched off if the current client may not
 * use it. A subscription to the repository's client store refreshes the list on the main thread
 * until dispose is called.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.AuthManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.client.ClientInfoRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.settings.CrewTypeRepository;

import app.crew.ClientTypeAdapter;

import app.analytics.Analytics;

import app.payments.PaymentManager;

import app.melmeza.JaldaToOrderManager;

import logging.ErrorLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

public class ClientTypeHorizontalListView extends OverScrollBaseView {
	/**
	 * Reports the start and end of each touch gesture to the listener but leaves interception to
	 * the default, so the recycler still scrolls and handles taps as usual.
	 */
	private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
		return new RecyclerView.SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (listener != null) listener.onTouchStarted();
						break;
					case MotionEvent.ACTION_UP:
						if (listener != null) listener.onTouchEnded();
						break;
				}

				return super.onInterceptTouchEvent(rv, e);
			}
		};
	}

	private RecyclerView recyclerView;
	private ClientTypeAdapter adapter;
	private ClientTypeListener listener;
	private boolean selectable;
	private Disposable disposable;
	/**
	 * Run by selectClient after the new current client is stored and caches are cleared, before
	 * the adapter is refreshed.
	 */
	protected Runnable clientChangeHandler;

	public ClientTypeHorizontalListView (@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	private List<ClientInfo> getClientInfoList() {
		List<ClientInfo> clients = ClientInfoRepository.getInstance().getCurrentClients();
		// Sorting a copy leaves the repository's own list in its original order.
		List<ClientInfo> clientsSortedCopy = new ArrayList<>(clients);
		Collections.sort(clientsSortedCopy, ClientInfoRepository.getInstance().getComparator());
		return clientsSortedCopy;
	}

	/**
	 * Index in the sorted client list shown by the adapter. Falls back to 0 when the list or
	 * current client is null or no match is found; null entries are skipped.
	 */
	private int getPositionOfSelectedClientInfo() {
		List<ClientInfo> clients = getClientInfoList();

		if (clients == null) {
			return 0;
		}

		ClientInfo selectedClient = ClientInfoRepository.getInstance().getCurrentClient();
		if (selectedClient == null) {
			return 0;
		}

		int clientsSize = clients.size();
		for (int i = 0; i < clientsSize; i++) {
			ClientInfo clientInfo = clients.get(i);

			if (clientInfo == null) {
				continue;
			}

			if (clientInfo.equals(selectedClient)) {
				return i;
			}
		}

		return 0;
	}

	private void applyCardForClient(int position, List<ClientInfo> clients) {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		// Returns early when there is no current client or list, or when the position is past the
		// list size.
		if (clientInfo == null || clients == null || clients.size() < position) {
			return;
		}
		ClientInfo selectedClientInfo = new ArrayList<>(clients).get(position);
		if (selectedClientInfo == null) {
			return;
		}
		// The tapped client's stored card becomes the selected card of the payment options before
		// the tap is handled as a special entry or a client switch; an empty id leaves it
		// unchanged.
		String cardId = PaymentManager.getInstance().getCardIdForClient(selectedClientInfo.getId());
		if (!TextUtils.isEmpty(cardId)) {
			PaymentOptions selectedPaymentOptions = PaymentManager.getInstance().getSelectedPaymentOptions();
			if (selectedPaymentOptions != null) {
				selectedPaymentOptions.setSelectedCardId(cardId);
			}
		}
	}

	private void selectClient (int position) {
		ClientInfoRepository repository = ClientInfoRepository.getInstance();

		// Set on every call, even when the tapped client is already current.
		AuthManager.getInstance().setClientSelectionChanged(true);

		List<ClientInfo> clientInfoList = getClientInfoList();
		ClientInfo selectedClientInfo = clientInfoList.get(position);
		ClientInfo currentClientInfo = ClientInfoRepository.getInstance().getCurrentClient();

		// Nothing else happens when the tapped client equals the current one or either is null.
		if (selectedClientInfo != null && currentClientInfo != null && !currentClientInfo.equals(selectedClientInfo)) {
			// The crew-type repository is told a change is in progress, the new client is stored,
			// and crew types are marked changed and all caches cleared. Only then do the change
			// handler and listener run, so they see the new client.
			CrewTypeRepository.getInstance().setClientChanging(true);

			repository.setCurrentClient(selectedClientInfo);
			CrewTypeRepository.getInstance().setCrewTypesChanged(true);
			CrewTypeRepository.getInstance().clearAllCaches();

			runClientChangeHandler();

			adapter.notifyDataSetChanged();

			if (JaldaToOrderManager.getInstance().isActive()) {
				JaldaToOrderManager.getInstance().reset();
			}

			// The position is recomputed from a fresh sorted list so the scroll targets the newly
			// current client.
			int selectedPosition = getPositionOfSelectedClientInfo();
			recyclerView.smoothScrollToPosition(selectedPosition);
			if (listener != null) {
				listener.onClientChanged();
			}

			sendUserChangeEvent();
		}
	}

	private void notifySpecialClientSelected() {
		if (listener != null) {
			listener.onSpecialClientSelected();
		}
	}

	private void initView () {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_client_type_horizontal_list_view, this, true);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.addOnItemTouchListener(getOnItemTouchListener());
		// The adapter is built before setupRecycler attaches it, and the subscription starts last
		// so its emissions update an adapter that already exists.
		setupAdapter();
		setupRecycler();
		subscribeClientInfo();

		configureOverScroll(recyclerView);
	}

	private void setupRecycler() {
		CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		// Returning true consumes touches reaching the recycler itself while not selectable, so
		// its own scroll handling is skipped; item taps are also ignored in onClientItemClicked.
		recyclerView.setOnTouchListener((v, event) -> shouldInterceptTouch(v, event));
	}

	private void setupAdapter() {
		adapter = new ClientTypeAdapter(getContext());
		adapter.setClients(getClientInfoList());
		adapter.setOnItemClickListener(this::onClientItemClicked);
	}

	private boolean isSpecialClient(int position, List<ClientInfo> clients) {

		ClientInfo currentClientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		ClientInfo selectedClientInfo = ClientInfoRepository.getInstance().getSelectedClient();
		
		if (selectedClientInfo == null) {
			// These guards apply only when the repository has no selected client; then a special
			// entry also needs a current client that is a family account for a super user.
			if (currentClientInfo == null || clients == null || clients.size() < position || !currentClientInfo.isFamilyAccountForSuperUser()) {
				return false;
			}
		}

		ClientInfo clientInfo = clients.get(position);
		if (clientInfo == null) {
			return false;
		}
		// special entries of the list carry the reserved ids -100 and -200
		return clientInfo.getId() == -100
				|| clientInfo.getId() == -200;
	}

	private boolean shouldInterceptTouch(View view, MotionEvent motionEvent) {
		return !selectable;
	}

	/**
	 * Taps are dropped while the strip is not selectable.
	 */
	private void onClientItemClicked (int clientPosition) {
		if (selectable) {
			// Crew type selection is cleared on every accepted tap, special entries included.
			CrewTypeRepository.getInstance().setCrewTypeSelected(false);

			applyCardForClient(clientPosition, getClientInfoList());
			if (isSpecialClient(clientPosition, getClientInfoList())) {
				notifySpecialClientSelected();

				sendFamilyOpenEvent();
			} else {
				selectClient(clientPosition);
			}

			ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
			// After any accepted tap, a current client that may not use auction orders has the
			// auction switched off and its cost reset to 0.
			if (clientInfo != null && !clientInfo.canUseAuctionOrders()) {
				PaymentManager.getInstance().setAuctionEnabled(false);
				PaymentManager.getInstance().setAuctionCost(0.0);
			}
		}
	}

		private void onClientInfoChanged (ClientInfo clientInfo) {
			updateView();
		}

		private static void logError (Throwable throwable) {
			ErrorLogger.getInstance().log(throwable);
		}

		private void runClientChangeHandler () {
			if (clientChangeHandler != null) {
				clientChangeHandler.run();
			}
		}

		private void sendUserChangeEvent () {
			Analytics.getInstance().logEvent("on_user_change", new Bundle());
		}

		private void sendFamilyOpenEvent () {
			Analytics.getInstance().logEvent("on_family_open", new Bundle());
		}

		private void subscribeClientInfo() {
			disposable = ClientInfoRepository.getInstance().getClientStore()
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(this::onClientInfoChanged, ClientTypeHorizontalListView::logError);
		}

		public void dispose() {
			// A second call finds the field null and does nothing.
			if (disposable != null && !disposable.isDisposed()) {
				disposable.dispose();
				disposable = null;
			}
		}

	@Override
	protected void updateView() {
		// Rebuilds the adapter's list from the repository instead of reusing the previous copy.
		adapter.setClients(getClientInfoList());
		adapter.notifyDataSetChanged();
		recyclerView.smoothScrollToPosition(getPositionOfSelectedClientInfo());
	}

	public void clearSelection () {

	}

	public void setClientChangeHandler (Runnable clientChangeHandler) {
		this.clientChangeHandler = clientChangeHandler;
	}

	public void setListener (ClientTypeListener listener) {
		this.listener = listener;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		// A non-selectable strip is drawn at 55% opacity.
		setAlpha(selectable ? 1.0f : 0.55f);
	}

	public interface ClientTypeListener {
		void onClientChanged();
		void onSpecialClientSelected();
		void onTouchStarted();
		void onTouchEnded();
	}
}
