/*
 * Follows the current list of auction offers from CrewRepository while the view is attached and
 * shows them in a collapsible panel. Each emitted list replaces offers, minus those the user
 * rejected or let expire. update then refreshes the adapter and sets panel and list visibility
 * from loaded, offers, acceptedCrew and expanded. Accepting an offer hands the crew to the
 * listener, and onRelease drops the subscription and resets all state.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.crew.AuctionDriversAdapter;
import crews.CrewRepository;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Auction panel of the order screen: the crews that answered the client's price, each with
 * accept and reject. It opens once the first offer arrives; a dimming background sits under it.
 */
public class AuctionView extends OverScrollBaseView implements AuctionDriversAdapter.AuctionListener {

	public interface AuctionViewListener {
		void onCrewSelected(CrewInfo crew);
		void cancelAuctionSubscription();
	}

	private final View blackBackground;
	private final View panel;
	private final AuctionDriversAdapter adapter;
	private final List<CrewInfo> offers = new ArrayList<>();
	// The offers rejected or expired here (crew and offer time): a new list keeps them out.
	private final Set<String> removedOffers = new HashSet<>();

	private AuctionViewListener listener;
	@Nullable
	private Disposable offersSubscription;
	@Nullable
	private CrewInfo acceptedCrew;
	private boolean loaded;
	private boolean expanded;
	// While the activity is paused the offers are kept but not drawn.
	private boolean activityPaused;

	public AuctionView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.auction_view, this, true);
		blackBackground = findViewById(R.id.auction_black_background);
		panel = findViewById(R.id.auction_panel);
		RecyclerView recyclerView = findViewById(R.id.auction_recycler);
		adapter = new AuctionDriversAdapter();
		adapter.setCrews(offers);
		adapter.setListener(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		configureOverScroll(recyclerView);
		findViewById(R.id.auction_header).setOnClickListener(v -> {
			expanded = !expanded;
			update();
		});
	}

	public void setListener(AuctionViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Subscribes once per attach; detaching disposes the subscription and sets it to null, so
		// the next attach starts a fresh one. A stream error sets loaded to false, after which
		// isOpened reports false.
		if (offersSubscription == null) {
			offersSubscription = CrewRepository.getInstance().observeAvailableCrews()
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(this::onOffersLoaded, throwable -> loaded = false);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		disposeOffers();
		super.onDetachedFromWindow();
	}

	private void disposeOffers() {
		if (offersSubscription != null) {
			offersSubscription.dispose();
			offersSubscription = null;
		}
	}

	private void onOffersLoaded(List<CrewInfo> crews) {
		offers.clear();
		if (crews != null) {
			offers.addAll(crews);
			// A key combines the crew id and the offer time. A rejected offer stays hidden, but a
			// new offer from the same crew with another time comes back: crew 7 rejected at time T
			// is filtered as "7 T" but shown again as "7 T2".
			offers.removeIf(crew -> crew != null && removedOffers.contains(offerKey(crew)));
		}
		loaded = true;
		// While the activity is paused the list is updated but not redrawn;
		// setActivityPaused(false) draws it.
		if (!activityPaused) {
			update();
		}
	}

	public View getBlackBackground() {
		return blackBackground;
	}

	/** Open while there are offers to choose from. */
	public boolean isOpened() {
		// Accepting a crew closes the panel even while other offers remain.
		return loaded && !offers.isEmpty() && acceptedCrew == null;
	}

	public boolean isExpanded() {
		return expanded && isOpened();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setActivityPaused(boolean activityPaused) {
		this.activityPaused = activityPaused;
		if (!activityPaused) {
			update();
		}
	}

	/** Marks the offer of the crew with this id as accepted. */
	public void setAcceptedCrew(int crewId) {
		// If no offer has this id, the previously accepted crew is kept; the panel is refreshed
		// either way.
		for (CrewInfo crew : offers) {
			if (crew != null && crew.getId() == crewId) {
				acceptedCrew = crew;
				break;
			}
		}
		update();
	}

	@Nullable
	public CrewInfo getAcceptedCrew() {
		return acceptedCrew;
	}

	public void update() {
		adapter.notifyDataSetChanged();
		panel.setVisibility(isOpened() ? VISIBLE : GONE);
		findViewById(R.id.auction_recycler).setVisibility(isExpanded() ? VISIBLE : GONE);
	}

	@Override
	protected void onRelease() {
		// Everything is reset, including the rejected keys, so the next auction starts with no
		// offers hidden.
		disposeOffers();
		adapter.refresh();
		offers.clear();
		removedOffers.clear();
		acceptedCrew = null;
		loaded = false;
		expanded = false;
		if (listener != null) {
			listener.cancelAuctionSubscription();
		}
	}

	@Override
	public void onAcceptClicked(int pos) {
		// Out-of-range positions are ignored. The crew is not removed here; the listener decides
		// what happens next.
		if (pos < 0 || pos >= offers.size()) {
			return;
		}
		CrewInfo crew = offers.get(pos);
		if (listener != null) {
			listener.onCrewSelected(crew);
		}
	}

	@Override
	public void onRejectClicked(int pos) {
		removeOffer(pos);
	}

	@Override
	public void onTimerExpired(int pos) {
		removeOffer(pos);
	}

	private void removeOffer(int pos) {
		if (pos >= 0 && pos < offers.size()) {
			CrewInfo crew = offers.remove(pos);
			if (crew != null) {
				removedOffers.add(offerKey(crew));
			}
			update();
		}
	}

	private static String offerKey(CrewInfo crew) {
		return crew.getId() + " " + crew.getOfferTime();
	}
}
