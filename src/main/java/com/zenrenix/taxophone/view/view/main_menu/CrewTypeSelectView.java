/*
 * Shows a horizontal strip of crew types with a strip of super groups above it, and keeps the
 * chosen type in step with the shared repositories and the order state. getCrewTypesWorkingList
 * builds the crew-type list from the repository, or from routes in route mode, and narrows it by
 * the selected super group. getSuperTypesWorkingList and filterSuperGroups supply the super-group
 * list. Debounced preliminary-cost updates call refreshCrewTypes and refreshSuperGroups, which
 * rebind the adapters only when needToUpdateTypes is set or isCostsChanged finds a difference. A
 * tap goes through onTypeChosen to selectCrewType, which stores the choice, resets order options
 * as the type's kind requires, tells the listener and scrolls the strip to the item.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.client.ClientInfoRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.settings.CrewTypeRepository;

import app.crew.CrewTypeAdapter2;

import app.order.OrderFacade;

import routes.RouteManager;

import app.payments.PaymentManager;

import app.melmeza.JaldaToOrderManager;

import app.analytics.Analytics;

import requirements.RequirementsManager;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import logging.ErrorLogger;

import adapter.BaseRecyclerAdapter;

import app.crew.CrewTypeAdapter;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Implements CrewTypeAdapter.Listener so the crew-type adapter reports taps through onTypeChosen
 * and repeated taps through onTypeChanged, which is forwarded as a double click.
 */
public class CrewTypeSelectView extends OverScrollBaseView implements CrewTypeAdapter.Listener
{
	/**
	 * Callbacks to the hosting screen. Every call site checks for a null listener except
	 * enableListenerFlag, which is only scheduled after a listener was found.
	 */
	public interface CrewTypeSelectListener
	{
		/**
		 * Called with true before a new type or super group is applied, so the host knows the
		 * price must be calculated again.
		 */
		void setCalcPriceRequired(boolean isCalcPriceRequired);
		
		void onCrewTypeUpdated();
		
		void onCrewTypeDoubleClick(CrewType crewType);
		
		/**
		 * Set to false for 300 ms when switching into or out of a JaldaTo type while an order is
		 * in progress, then set back to true.
		 */
		void setRefreshEnabled(boolean isRefresh);
		
		void onSuperGroupChanged();
	}
	
	/**
	 * Holds the preliminary-info subscription and the refresh-enable timers. clearSubscriptions
	 * disposes them, and the container can still take new ones afterwards.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();
	
	private CrewTypeAdapter crewTypesAdapter;
	private CrewTypeAdapter2 superGroupsAdapter;
	@Nullable
	private CustomLayoutManager layoutManager;
	@Nullable
	private CustomLayoutManager superGroupsLayoutManager;
	
	/**
	 * Super group whose members the crew strip shows. Null means filterBySelectedSuperGroup passes
	 * the list through unfiltered.
	 */
	private CrewType selectedSuperGroup;
	
	/**
	 * When true, the next updateCrewTypesAdapter or notifySelectedCrewType acts regardless of
	 * isCostsChanged. It is set by onTypeChosen, on detach and by setNeedToUpdateTypes, and
	 * cleared once data is pushed to the adapter.
	 */
	private boolean needToUpdateTypes = true;
	
	/**
	 * Copy of the cost items last handed to the adapter, which isCostsChanged compares against
	 * fresh ones.
	 */
	private final List<OrderPreliminaryInfo.Cost> costs = new ArrayList<>();
	
	private Vibrator vibrator;
	
	/**
	 * True while the user drags or flings the crew strip and for 300 ms after it goes idle.
	 * Programmatic scrolls are skipped while it is set.
	 */
	private boolean scrolling;
	/**
	 * Keeps the scroll listener from being added twice. It is added lazily on the first
	 * notifySelectedCrewType.
	 */
	private boolean scrollListenerAttached;
	/**
	 * selectable gates all tap handling. partialSelectable limits JaldaTo, partner and delivery
	 * types to super-group members and blocks double clicks. needToFilterBuses strips bus and
	 * delivery types and also blocks double clicks.
	 */
	private boolean selectable;
	private boolean partialSelectable;
	private boolean needToFilterBuses;
	
	/**
	 * Throttle flag for refreshLayout. A call consumes it, and resetLayoutRunnable restores it 500
	 * ms later.
	 */
	private boolean layoutPending = true;
	
	private CrewTypeSelectListener listener;
	
	private RecyclerView recycler;
	private RecyclerView superGroupsRecycler;
	
	private View topDivider;
	
	private MenuSelectCrewGroupsViewPlaceholder placeholder;
	
	@Nullable
	private Disposable preliminaryInfoSubscription;
	
	/**
	 * Created with the looper of the thread that constructs the view. It runs resetLayoutRunnable.
	 */
	private final Handler handler = new Handler();
	private final Runnable resetLayoutRunnable = () -> enableLayoutPass();
	
	/**
	 * Position that scrollSuperGroupsToCenter scrolls to and centres.
	 */
	private int selectedPosition = 0;
	/**
	 * Height captured on the first size change. getViewOriginalHeight never reports less than the
	 * approximate-height dimension.
	 */
	private int originalHeight;
	
	public CrewTypeSelectView(Context context)
	{
		super(context);
		initView();
	}
	/**
	 * Order matters: views must be found before the recyclers are wired, and both adapters must
	 * exist before the subscription can deliver a refresh.
	 */
	private void initView()
	{
		// Inflating with attachToRoot true makes the layout's children children of this view, so
		// findViewById below can find them.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_view_new, this, true);
		
		findViews();
		
		vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
		
		setupCrewTypesRecycler();
		setupSuperGroups();
		
		// Both strips get the over-scroll behaviour of the base class.
		configureOverScroll(recycler);
		configureOverScroll(superGroupsRecycler);
		
		subscribeToPreliminaryInfo();
	}

	/**
	 * Uses a horizontal, non-reversed layout, and registers this view as the adapter listener so
	 * it receives taps.
	 */
	private void setupCrewTypesRecycler()
	{
		crewTypesAdapter = new CrewTypeAdapter();
		crewTypesAdapter.setContext(getContext());
		layoutManager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
		recycler.setLayoutManager(layoutManager);
		recycler.setAdapter(crewTypesAdapter);
		crewTypesAdapter.setListener(this);
	}
	private void setupSuperGroupsRecycler()
	{
		superGroupsAdapter = new CrewTypeAdapter2();
		superGroupsLayoutManager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
		superGroupsRecycler.setLayoutManager(superGroupsLayoutManager);
		superGroupsRecycler.setAdapter(superGroupsAdapter);
	}
	/**
	 * Matches the current type's super-group name against each candidate's name to pick the
	 * containing super group. A type with no super group clears the choice. When no name matches,
	 * the previous choice is kept.
	 */
	private void selectSuperGroupOfCurrentType()
	{
		final List<CrewType> superTypes = filterSuperGroups(getSuperTypesWorkingList());
		if (CollectionUtils.isEmpty(superTypes))
			return;
		
		final CrewType currentType = CrewTypeRepository.getInstance().getSelectedCrewType();
		if (currentType == null)
			return;
		
		// Если у текущего типа не задана супергруппа, выбираем
		// типы, которые не относятся к супергруппе
		if (!currentType.isInSuperGroup() &&
		    (currentType.getSuperGroupName() == null || currentType.getSuperGroupName().isEmpty()))
		{
			selectedSuperGroup = null;
			return;
		}
		
		for (CrewType superType : superTypes)
		{
			if (superType != null &&
			    superType.getName() != null &&
			    superType.getName().equals(currentType.getSuperGroupName()))
			{
				selectedSuperGroup = superType;
				return;
			}
		}
	}

	/**
	 * Runs only if the inflated layout contains the super-group recycler.
	 */
	private void setupSuperGroups()
	{
		if (superGroupsRecycler != null && getContext() != null)
		{
			setupSuperGroupsRecycler();
			setSuperGroupClickListener();
			scheduleSuperGroupsScroll();
		}
	}

	private void findViews()
	{
		superGroupsRecycler = findViewById(R.id.super_groups_recycler);
		recycler = findViewById(R.id.recycler);
		
		topDivider = findViewById(R.id.departure_address_title_divider);
		
		placeholder = findViewById(R.id.placeholder);
	}
	/**
	 * Returns false when RouteManager.getInstance() yields null, as well as outside route mode.
	 */
	private boolean isRouteMode()
	{
		final RouteManager routeManager = RouteManager.getInstance();
		return routeManager != null && routeManager.isRouteMode();
	}
	/**
	 * Allows scrolling only with a non-empty list, a selected type, a layout manager, and content
	 * that extends past the strip in at least one direction.
	 */
	private boolean isSelectionScrollable(@Nullable List<CrewType> workingList, @Nullable CrewType selectedType)
	{
		if (workingList == null || workingList.isEmpty() || selectedType == null)
			return false;
		
		if (layoutManager == null)
			return false;
		
		return canScrollCrewTypes();
	}
	private boolean isValidIndex(List<?> list, int index)
	{
		// For example, size 3 accepts 0 to 2 and rejects -1 and 3. A null or empty list rejects
		// every index.
		return list != null && !list.isEmpty() && index >= 0 && index < list.size();
	}
	private void enableLayoutPass()
	{
		layoutPending = true;
	}
	private void scrollSuperGroupsToCenter()
	{
		if (superGroupsLayoutManager != null)
		{
			// Offsets the item so that a 122.5 dp wide item sits mid-screen. On a 1080 px screen
			// with a 245 px item, the offset is 540 - 122.5 = 417.5, which the int cast truncates
			// to 417.
			float viewWidth = ScreenUtils.dpToPx(122.5f);
			float screenMiddle = ScreenUtils.getScreenWidth() / 2f;
			float offsetFromMiddle = screenMiddle - (viewWidth / 2);
			
			superGroupsLayoutManager.scrollToPositionWithOffset(selectedPosition, (int)offsetFromMiddle);
			superGroupsRecycler.requestLayout();
		}
	}
	/**
	 * Runs on the main thread when the 300 ms timer started in setSelectedCrewType fires.
	 */
	private void enableListenerFlag()
	{
		listener.setRefreshEnabled(true);
	}
	/**
	 * The position comes from the adapter's click callback. Positions outside the current items
	 * are ignored.
	 */
	private void onSuperGroupClicked(int position)
	{
		final List<CrewType> superGroups = superGroupsAdapter.getItems();
		if (isValidIndex(superGroups, position))
		{
			selectSuperGroup(superGroups.get(position));
		}
	}
	/**
	 * Ignores null info. Otherwise it refreshes both strips so prices and groups follow the new
	 * calculation.
	 */
	private void onPreliminaryInfoChanged(OrderPreliminaryInfo preliminaryInfo)
	{
		if (preliminaryInfo != null)
		{
			refreshCrewTypes();
			refreshSuperGroups();
		}
	}
	/**
	 * Returns early while detached. onAttachedToWindow calls it again once the view is attached.
	 */
	private void scrollToSelectedCrewType()
	{
		if (!isAttachedToWindow())
			return;
		
		final List<CrewType> workingList = getCrewTypesWorkingList();
		final CrewType selectedType = crewTypesAdapter.getSelectedCrewType();
		
		if (!isSelectionScrollable(workingList, selectedType))
			return;
		
		// Проверяем, нужна ли прокрутка
		int selectedPosition = indexOfCrewType(workingList, selectedType);
		if (selectedPosition == -1)
			return;
		
		scrollCrewTypesTo(selectedPosition);
	}
	/**
	 * Checks in order: the adapter flags, list size, the lists' text forms ignoring case, payment
	 * discount, prize flag, and then each cost item. The first difference returns true, and
	 * equality on every check returns false.
	 */
	private boolean isCostsChanged(List<CrewType> currentWorkingList)
	{
		if (crewTypesAdapter.isIndeterminateCostState() || crewTypesAdapter.isDataChanged())
			return true;
		
		if (currentWorkingList == null)
			currentWorkingList = new ArrayList<>();
		
		List<CrewType> crewTypes = crewTypesAdapter.getCrewTypes();
		if (crewTypes == null)
			crewTypes = new ArrayList<>();
		
		if (crewTypes.size() != currentWorkingList.size())
			return true;
		
		// Compares through the lists' toString output, so the result depends on what
		// CrewType.toString includes.
		if (!crewTypes.toString().equalsIgnoreCase(currentWorkingList.toString()))
			return true;
		
		// проверяем, что не изменилось значение скидки
		double discount = PaymentManager.getInstance().getSelectedPayment().getDiscount();
		// Uses exact double comparison, so any change in the discount counts.
		if (crewTypesAdapter.getDiscount() != discount)
			return true;
		
		OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
		boolean isPromoActive = preliminaryInfo != null && preliminaryInfo.isPrize();
		boolean isShowPrice = crewTypesAdapter.isPrizeMode();
		boolean isRouteMode = RouteManager.getInstance().isRouteMode();
		// Outside route mode, a prize flag that differs from the adapter's is written to the
		// adapter before returning true, so this check has a side effect.
		if (isPromoActive != isShowPrice && !isRouteMode)
		{
			// если изменился признак приза, передаем его адаптеру
			crewTypesAdapter.setPrizeMode(isPromoActive);
			return true;
		}
		
		List<OrderPreliminaryInfo.Cost> costItem =
			preliminaryInfo != null ? preliminaryInfo.getCostItem() : new ArrayList<>();
		
		List<OrderPreliminaryInfo.Cost> oldCosts = costs;
		if (oldCosts == null)
			oldCosts = new ArrayList<>();
		
		// Once the sizes match, both lists are indexed by the same position below. A null costItem
		// gives a loop count of 0.
		if (costItem != null && oldCosts != null && costItem.size() != oldCosts.size())
			return true;
		
		int costsSize = costItem != null ? costItem.size() : 0;
		for (int position = 0; position < costsSize; position++)
		{
			OrderPreliminaryInfo.Cost newCost = costItem.get(position);
			OrderPreliminaryInfo.Cost currentCost = oldCosts.get(position);
			if (newCost != null && currentCost != null)
			{
				// Items are compared only where both have the same crew group id at the same
				// position. A different id at a position is not treated as a change.
				if (newCost.getCrewGroupId() == currentCost.getCrewGroupId())
				{
					if (newCost.getCost() != currentCost.getCost() ||
					    newCost.getTariffKind() != currentCost.getTariffKind())
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	/**
	 * True when the order is active or real drivers are already attached to it.
	 */
	private boolean isOrderInProgress()
	{
		boolean isOrderActive = OrderFacade.getInstance().isOrderActive();
		boolean isOrderHasRealDrivers = OrderFacade.getInstance().hasRealDrivers();
		return isOrderActive || isOrderHasRealDrivers;
	}
	/**
	 * Called when a new super group is picked, before the first type of that group is selected.
	 */
	private void notifyOrderLoading()
	{
		if (listener != null)
		{
			listener.setCalcPriceRequired(true);
			listener.onSuperGroupChanged();
		}
	}
	/**
	 * Uses the same centring formula as scrollSuperGroupsToCenter, applied to the crew strip.
	 */
	private void scrollCrewTypesTo(int position)
	{
		float screenMiddle = ScreenUtils.getScreenWidth() / 2f;
		float viewCenterOffset = ScreenUtils.dpToPx(122.5f);
		float offsetFromMiddle = screenMiddle - (viewCenterOffset / 2);
		
		layoutManager.scrollToPositionWithOffset(position, (int)offsetFromMiddle);
		
		recycler.requestLayout();
	}
	private void scheduleSuperGroupsScroll()
	{
		final Handler handler = new Handler();
		// A new Handler on the current thread's looper runs the centring scroll 300 ms later
		// instead of immediately.
		handler.postDelayed(this::scrollSuperGroupsToCenter, 300);
	}
	/**
	 * The type name is trimmed before it goes into the crew_group parameter of the click event.
	 */
	private void sendCrewGroupClickEvent(CrewType crewType)
	{
		final Bundle crewGroupBundle = new Bundle();
		// убираем пробелы по краям названия
		final String trimmedName = crewType.getName().trim();
		crewGroupBundle.putString("crew_group", trimmedName);
		Analytics.getInstance().logEvent("on_crew_group_click", crewGroupBundle);
	}
	/**
	 * A non-JaldaTo type that is a super group or belongs to one is replaced by its super group
	 * from the repository. If that lookup returns null, nothing is notified.
	 */
	private void updateSelectedFromCrewType()
	{
		CrewType crewType = crewTypesAdapter.getSelectedCrewType();
		if (
			crewType != null && !crewType.isJaldaTo() &&
			(
				crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP ||
					crewType.isInSuperGroup()
			)
		)
		{
			crewType = CrewTypeRepository.getInstance().getSuperGroupOf(crewType);
		}
		
		if(crewType != null)
			notifySelectedCrewType(crewType);
	}
	/**
	 * Order: store the choice and apply its side effects first, then rebind the adapter's current
	 * list against that new state, then scroll and log the click.
	 */
	public void selectCrewType(CrewType selectedType)
	{
		setSelectedCrewType(selectedType);
		List<CrewType> crewTypes = crewTypesAdapter.getCrewTypes();
		updateCrewTypesAdapter(crewTypes);
		notifySelectedCrewType(selectedType);
		sendCrewGroupClickEvent(selectedType);
	}
	private void setSuperGroupClickListener()
	{
		// The assignment shows that CrewTypeAdapter2 is a BaseRecyclerAdapter. Clicks are routed
		// to onSuperGroupClicked, which checks the index.
		final BaseRecyclerAdapter adapter = superGroupsAdapter;
		
		if (adapter == null)
			return;
		
		adapter.setOnItemClickListener(this::onSuperGroupClicked);
	}
	/**
	 * Returns 0 when no context or resources are available, so callers then set a zero margin.
	 */
	private int getNormalMarginPx()
	{
		final boolean shouldCalculateMargin =
			(getContext() != null && getContext().getResources() != null);
		
		return shouldCalculateMargin ?
			(int)(getContext().getResources().getDimension(R.dimen.normal_margin)) :
			0;
	}
	/**
	 * Each call builds a new listener. notifySelectedCrewType attaches only one because of
	 * scrollListenerAttached.
	 */
	private RecyclerView.OnScrollListener getOnScrollListener()
	{
		return new RecyclerView.OnScrollListener()
		{
			private void resetScrolling()
			{
				setScrolling(CrewTypeSelectView.this, false);
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
				// Any non-idle state sets scrolling at once. Idle clears it only after 300 ms, so
				// a scroll that has just settled still blocks programmatic scrolls for a short
				// time.
				if (newState == RecyclerView.SCROLL_STATE_IDLE)
				{
					final Handler handler2 = new Handler();
					handler2.postDelayed(this::resetScrolling, 300);
				}
				else
					setScrolling(CrewTypeSelectView.this, true);
			}
		};
	}
	/**
	 * debounce passes on only the last emission once 1.5 s pass without another, so a burst of
	 * cost updates causes one refresh. Results are handled on the main thread. An error is logged
	 * and ends the subscription, as RxJava terminates a stream on error.
	 */
	private void subscribeToPreliminaryInfo()
	{
		disposables.add(
			OrderFacade.getInstance()
				.observePreliminaryInfo()
				.debounce(1500, TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
					this::onPreliminaryInfoChanged,
					ErrorLogger.getInstance()::log
				)
		);
	}
	/**
	 * Pushes the list and a copy of the current cost items only when forced or changed. The flag
	 * is cleared before setCrewTypes, so it stays cleared even if that call throws.
	 */
	private void updateCrewTypesAdapter(List<CrewType> crewTypes)
	{
		if (needToUpdateTypes || isCostsChanged(crewTypes))
		{
			try
			{
				needToUpdateTypes = false;
				crewTypesAdapter.setCrewTypes(crewTypes);

				OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
				List<OrderPreliminaryInfo.Cost> costItem =
					preliminaryInfo != null ? preliminaryInfo.getCostItem() : new ArrayList<>();
				costs.clear();
				if (costItem != null)
				{
					costs.addAll(costItem);
				}

				// notifyDataSetChanged is skipped during a layout pass, where RecyclerView refuses
				// notifications. The delayed requestLayout below then redraws the list.
				if (!recycler.isComputingLayout())
				{
					crewTypesAdapter.notifyDataSetChanged();
				}
			}
			catch (Exception exception)
			{
				ErrorLogger.getInstance().log(exception);
			}
		}
		// отложенная перерисовка списка
		postDelayed(this::requestLayout, 200);
	}
	
	/**
	 * Static so the anonymous scroll listener can set the flag on its outer view.
	 */
	static void setScrolling(CrewTypeSelectView view, boolean scrolling) {
		view.scrolling = scrolling;
	}
	
	/**
	 * Takes the first entry of the already filtered list, so after a super-group change this is
	 * the first member of that group. A null first entry leaves the selection as it was.
	 */
	private void selectFirstCrewType()
	{
		final List<CrewType> workingList = getCrewTypesWorkingList();
		
		if (workingList == null || workingList.isEmpty())
			return;
		
		if (workingList.get(0) == null)
			return;
		
		final CrewType selectedCrewType = workingList.get(0);
		CrewTypeRepository.getInstance().setSelectedCrewType(selectedCrewType);
		refreshCostState();
		
		onTypeChosen(selectedCrewType);
	}
	/**
	 * Direction 1 checks room to the right and -1 to the left. A list that fits on screen returns
	 * false both ways.
	 */
	private boolean canScrollCrewTypes()
	{
		final boolean canScrollRight = recycler.canScrollHorizontally(1);
		final boolean canScrollLeft = recycler.canScrollHorizontally(-1);
		
		return canScrollRight || canScrollLeft;
	}
	private void disposeSubscription()
	{
		if (preliminaryInfoSubscription != null)
		{
			preliminaryInfoSubscription.dispose();
			preliminaryInfoSubscription = null;
		}
	}
	private void notifySelectedCrewType(CrewType selectedCrewType)
	{
		List<CrewType> workingList = getCrewTypesWorkingList();
		
		if (workingList == null || workingList.isEmpty())
			return;
		
		int size = workingList.size();
		int position = 0;
		for (int i = 0; i < size; i++)
		{
			CrewType crewType = workingList.get(i);
			if (crewType == null)
				continue;
			
			if (crewType.getName().equals(selectedCrewType.getName()) &&
			    crewType.getCrewTypeId().equals(selectedCrewType.getCrewTypeId()))
			{
				position = i;
				break;
			}
		}
		
		// The scroll listener is attached here on first use, not during setup.
		if (!scrollListenerAttached)
		{
			scrollListenerAttached = true;
			recycler.addOnScrollListener(getOnScrollListener());
		}
		
		if (scrolling)
			return;
		
		// The scroll happens only when the user is not scrolling and the data was forced or has
		// changed.
		if (needToUpdateTypes || isCostsChanged(workingList))
		{
			recycler.requestLayout();
			scrollToSelectedCrewType();
		}
	}
	private void invalidateSuperGroupsRecycler()
	{
		if(superGroupsRecycler != null)
		{
			superGroupsRecycler.invalidate();
			superGroupsRecycler.requestLayout();
		}
	}
	/**
	 * The selected group and the list are handed over before notifying. The strip is made visible
	 * again because clearSuperGroups may have hidden it.
	 */
	private void updateSuperGroupsAdapter(List<CrewType> list)
	{
		try
		{
			superGroupsAdapter.setSelectedType(selectedSuperGroup);
			superGroupsAdapter.setCrewTypes(list);
			
			if (!superGroupsRecycler.isComputingLayout())
				superGroupsAdapter.notifyDataSetChanged();
			superGroupsRecycler.setVisibility(VISIBLE);
		}
		catch (Exception exception)
		{
			ErrorLogger.getInstance().log(exception);
		}
		postDelayed(this::requestLayout, 200);
	}
	/**
	 * Defaults to the first group only when none is chosen, so an existing pick survives
	 * refreshes. The crew strip gets the normal top margin, which clearSuperGroups may have set to
	 * 0.
	 */
	private void setSuperGroups(List<CrewType> list)
	{
		//Запоминаем первую добавленную группу по умолчанию
		if (selectedSuperGroup == null && !list.isEmpty())
		{
			selectedSuperGroup = list.get(0);
		}
		
		updateSuperGroupsAdapter(list);
		
		setTopMarginForRecyclerView(getNormalMarginPx());
	}
	/**
	 * A null working list empties the adapter unconditionally. Otherwise updateCrewTypesAdapter
	 * decides whether to rebind. In both cases the selection is re-synced afterwards.
	 */
	private void refreshCrewTypes()
	{
		List<CrewType> crewTypes = getCrewTypesWorkingList();
		
		if (crewTypes == null)
		{
			crewTypesAdapter.setCrewTypes(new ArrayList<>());
			crewTypesAdapter.notifyDataSetChanged();
		}
		else
		{
			updateCrewTypesAdapter(crewTypes);
		}
		
		updateSelectedFromCrewType();
		recycler.requestLayout();
	}
	/**
	 * Gives a 15 ms pulse and skips devices that report no vibrator.
	 */
	private void vibrate()
	{
		if (vibrator != null && vibrator.hasVibrator())
		{
			vibrator.vibrate(15);
		}
	}
	/**
	 * An empty filtered result hides the strip and resets the selected super group through
	 * clearSuperGroups.
	 */
	private void refreshSuperGroups()
	{
		List<CrewType> superGroups = filterSuperGroups(getSuperTypesWorkingList());
		
		if (!CollectionUtils.isEmpty(superGroups))
		{
			setSuperGroups(superGroups);
		}
		else
		{
			clearSuperGroups();
		}
		if(superGroupsRecycler != null)
			superGroupsRecycler.requestLayout();
	}
	/**
	 * The adapter turns each route into a CrewType so the same strip can show routes. Null routes
	 * are dropped, and a null or empty input gives an empty list.
	 */
	private List<CrewType> toRouteCrewTypes(List<Route> routeList)
	{
		List<CrewType> routes = new ArrayList<>();
		
		if (routeList == null || routeList.isEmpty()) return routes;
		
		for (Route route : routeList)
		{
			if (route == null) continue;
			
			CrewType crewType = crewTypesAdapter.toCrewType(route);
			routes.add(crewType);
		}
		return routes;
	}
	/**
	 * Applies the effects of a type change: requirements reset, repository write, route sync in
	 * route mode, analytics and JaldaTo flags, option resets when the kind changes, and
	 * destination clearing for delivery and partner types. The repository write and the option
	 * resets happen only when the adapter already had a previous selection.
	 */
	private void setSelectedCrewType(CrewType selectedCrewType)
	{
		CrewType selectedCrewTypeOld = crewTypesAdapter.getSelectedCrewType();
		
		// equals decides whether requirements are reset. The analytics flag below compares ids
		// instead.
		if (selectedCrewTypeOld != null
			&& selectedCrewType != null
			&& !selectedCrewTypeOld.equals(selectedCrewType))
		{
			RequirementsManager.getInstance().reset();
			RequirementsManager.getInstance().onCrewTypeChanged(selectedCrewTypeOld, selectedCrewType);
		}
		
		if (selectedCrewTypeOld != null && selectedCrewType != null)
		{
			// Both branches write the new type to the repository. Only the second also syncs the
			// selected route in route mode.
			if (selectedCrewType.isSuperGroup() &&
			    selectedCrewType.getSuperGroupName() != null &&
			    !selectedCrewType.getSuperGroupName().isEmpty() &&
			    selectedCrewTypeOld.isSuperGroup() &&
			    selectedCrewTypeOld.getSuperGroupName() != null &&
			    !selectedCrewTypeOld.getSuperGroupName().isEmpty() &&
				!selectedCrewType.getSuperGroupName().equals(selectedCrewTypeOld.getSuperGroupName()))
			{
				CrewTypeRepository.getInstance().setSelectedCrewType(selectedCrewType);
			}
			else
			{
				//Если были выбраны маршруты, то при задании обычной группы марштрутной группы уже не остается
				CrewTypeRepository.getInstance().setSelectedCrewType(selectedCrewType);
				
				if (RouteManager.getInstance().isRouteMode())
				{
					// The route is looked up by the selected item's crew type id.
					int selectedId = selectedCrewType.getCrewTypeId();
					Route selectedRoute = RouteManager.getInstance().getRoute(selectedId);
					
					RouteManager.getInstance().setSelectedRoute(selectedRoute);
					RouteManager.getInstance().notifyRouteChanged();
				}
			}
		}
		
		boolean isNewType = selectedCrewTypeOld != null
			&& selectedCrewType != null
			&& !selectedCrewTypeOld.getCrewTypeId().equals(selectedCrewType.getCrewTypeId());
		
		Analytics.getInstance().setCrewTypeChanged(isNewType);
		
		boolean isSpecial = selectedCrewType != null && selectedCrewType.isJaldaTo();
		JaldaToOrderManager.getInstance().setJaldaToSelected(isSpecial);
		
		if (selectedCrewTypeOld != null && selectedCrewType != null)
		{
			// True when exactly one of the two types is JaldaTo, that is, when switching into or
			// out of it.
			if ((selectedCrewTypeOld.isJaldaTo() && !selectedCrewType.isJaldaTo())
				|| (!selectedCrewTypeOld.isJaldaTo() && selectedCrewType.isJaldaTo()))
			{
				OrderFacade.getInstance().setNeedToResetOptions(true);
				// при смене на спец. автомобиль и смене обратно, время подачи
				// необходимо всегда стартовать с галочки "Как можно скорее"
				OrderFacade.getInstance().getOrder().setDepartureTimeNow(true);
				// The departure time is reset to now together with the as-soon-as-possible flag.
				OrderFacade.getInstance().getOrder().setDepartureTime(new Date());
				// при переключении между спецом и группой без адреса назначения
				// проведем расчет стоимости заказа
				if ((selectedCrewTypeOld.isJaldaTo() && selectedCrewType.isNoDestinationType())
					|| selectedCrewTypeOld.isNoDestinationType() && selectedCrewType.isJaldaTo())
				{
					OrderFacade.getInstance().setNeedToCalculateCost(true);
				}
				if (isOrderInProgress())
				{
					// через 300 мс снова разрешаем обновление
					if (listener != null)
					{
						listener.setRefreshEnabled(false);
						// The timer is kept in disposables, so clearSubscriptions also cancels a
						// pending re-enable. It fires on the main thread.
						disposables.add(Completable.timer(300, TimeUnit.MILLISECONDS)
							                                                   .subscribeOn(Schedulers.io())
							                                                   .observeOn(AndroidSchedulers.mainThread())
							                                                   .subscribe(this::enableListenerFlag, ErrorLogger.getInstance()::log));
					}
				}
			}
			else if ((selectedCrewTypeOld.isNormalOrBusType() && !selectedCrewType.isNormalOrBusType())
				|| !selectedCrewTypeOld.isNormalOrBusType() && selectedCrewType.isNormalOrBusType())
			{
				OrderFacade.getInstance().setNeedToResetOptions(true);
			}
		}
		// Delivery mode is set on every call, so choosing any other type turns it off. Delivery
		// and partner types also lose all destinations.
		boolean isDelivery = selectedCrewType != null && selectedCrewType.isDeliveryType();
		OrderFacade.getInstance().setDeliveryMode(isDelivery);
		if (isDelivery || selectedCrewType != null && selectedCrewType.isPartnerType())
		{
			OrderFacade.getInstance().clearDestinations();
			OrderFacade.getInstance().getOrder().removeAllDestinationAddress();
		}
		
		// Reads the field once so the null check and the call use the same listener.
		final CrewTypeSelectListener listener = this.listener;
		
		if (listener != null)
			listener.onCrewTypeUpdated();
	}
    private void setTopMarginForRecyclerView(int margin)
	{
		final RecyclerView recycler = this.recycler;
		
		if (recycler == null)
			return;
		
		final ViewGroup.LayoutParams recyclerLayoutParams = recycler.getLayoutParams();
		
		// Only MarginLayoutParams carry a top margin. Other params leave the layout unchanged.
		// setLayoutParams makes the new margin take effect.
		if (recyclerLayoutParams instanceof ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams params =
				(ViewGroup.MarginLayoutParams)recyclerLayoutParams;
			
			params.topMargin = margin;
			this.recycler.setLayoutParams(params);
		}
	}
	/**
	 * Applies only with needToFilterBuses set. A group is kept if at least one member type is not
	 * a bus, delivery or partner type. The default group, matched by its localized name, takes its
	 * members from the usual or JaldaTo types depending on mode, and other groups use their own
	 * members. Null groups and groups without members are dropped.
	 */
	private List<CrewType> filterSuperGroups(List<CrewType> list)
	{
		if (!needToFilterBuses || CollectionUtils.isEmpty(list))
			return list;
		
		List<CrewType> filteredList = new ArrayList<>();
		String defaultSuperGroupName = getContext().getString(R.string.usual_super_groups_default);
		CrewTypeRepository repository = CrewTypeRepository.getInstance();
		
		for (CrewType superType : list)
		{
			if (superType == null)
				continue;
			
			List<CrewType> crewTypes;
			
			if (superType.getName().equals(defaultSuperGroupName))
			{
				if (JaldaToOrderManager.getInstance().isJaldaToMode())
					crewTypes = repository.getJaldaToTypes(null);
				else
					crewTypes = repository.getUsualCrewTypes();
				
				if (CollectionUtils.isEmpty(crewTypes))
					continue;
				
				// Игнорируем автобусные, партнерские группы и группы доставки
				for (CrewType crewType : crewTypes)
				{
					if (crewType == null ||
					    crewType.isBusType() ||
					    crewType.isDeliveryType() ||
							crewType.isPartnerType())
						continue;
					
					filteredList.add(superType);
					break;
				}
				
			}
			else
			{
				if (superType.isJaldaTo())
					crewTypes = repository.getJaldaToTypes(superType);
				else
					crewTypes = repository.getSuperGroupCrewTypes(superType);
				
				if (CollectionUtils.isEmpty(crewTypes))
					continue;
				
				// Если супергруппа содержит только автобусные, партнерские группы
				// и группы доставки, то скрываем ее
				for (CrewType crewType : crewTypes)
				{
					if (crewType == null ||
					    crewType.isBusType() ||
					    crewType.isDeliveryType() ||
					    crewType.isPartnerType())
						continue;
					
					filteredList.add(superType);
					break;
				}
			}
		}
		return filteredList;
	}
	/**
	 * With the default group selected, keeps every type except those tied to a named super group.
	 * With another group selected, keeps only its members by name. A selected group with a null
	 * name yields an empty list.
	 */
	private List<CrewType> filterBySelectedSuperGroup(List<CrewType> crewTypes)
	{
		if (CollectionUtils.isEmpty(crewTypes) || selectedSuperGroup == null)
			return crewTypes;
		
		List<CrewType> filteredList = new ArrayList<>();
		String selectedGroupName = selectedSuperGroup.getName();
		String defaultGroupName = getContext().getString(R.string.usual_super_groups_default);
		
		for (CrewType crewType : crewTypes)
		{
			if (crewType == null || selectedGroupName == null)
				continue;
			
			if (selectedGroupName.equals(defaultGroupName))
			{
				// при выборе  обычной группы - игнорируем обычные группы с суперами
				if (crewType.isInSuperGroup() && !TextUtils.isEmpty(crewType.getSuperGroupName()))
					continue;
				
				filteredList.add(crewType);
			}
			else
			{
				if (crewType.isInSuperGroup() &&
				    crewType.getSuperGroupName() != null &&
				    crewType.getSuperGroupName().equals(selectedGroupName))
				{
					filteredList.add(crewType);
				}
			}
		}
		return filteredList;
	}
	/**
	 * Returns a new list in every case, without null or hidden types, and empty for null or empty
	 * input.
	 */
	private List<CrewType> excludeHidden(List<CrewType> crewTypes)
	{
		List<CrewType> typesWithoutHidden = new ArrayList<>();
		
		if (CollectionUtils.isEmpty(crewTypes))
			return typesWithoutHidden;
		
		for (CrewType type : crewTypes)
		{
			if (type != null && !type.isHidden())
				typesWithoutHidden.add(type);
		}
		return typesWithoutHidden;
	}
	/**
	 * Works in three modes. When JaldaTo is shown and orders require it, the input is ignored and
	 * every JaldaTo type in the repository is returned. When it is only shown, the list holds the
	 * client's special type if the client may use JaldaTo. Otherwise the input is returned without
	 * its JaldaTo types.
	 */
	private List<CrewType> filterJaldaTo(List<CrewType> crewTypes)
	{
		List<CrewType> types = new ArrayList<>();
		
		final boolean showJaldaTo = JaldaToOrderManager.getInstance().isJaldaToShown();
		final boolean requiresOrderOnly = JaldaToOrderManager.getInstance().isJaldaToOrderRequired();
		if (showJaldaTo && requiresOrderOnly)
		{
			final CrewTypeRepository repository = CrewTypeRepository.getInstance();
			List<CrewType> specialTypes = repository.getAllCrewTypes();
			
			if (CollectionUtils.isEmpty(specialTypes))
				return types;
			
			for (CrewType type : specialTypes)
			{
				if (type != null && type.isJaldaTo())
					types.add(type);
			}
		}
		else if (showJaldaTo)
		{
			ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
			if (clientInfo == null || !clientInfo.isCanUseJaldaTo())
				return types;
			
			CrewType crewType = CrewTypeRepository.getInstance().getClientSpecialCrewType(clientInfo);
			types.add(crewType);
		}
		else
		{
			if (CollectionUtils.isEmpty(crewTypes))
				return types;
			
			for (CrewType type : crewTypes)
			{
				if (type == null)
					continue;
				
				if (type.isJaldaTo())
					continue;
				
				types.add(type);
			}
		}
		
		return types;
	}
	/**
	 * Matches on both name and id and returns -1 when absent. The what argument must be non-null
	 * and have a non-null name.
	 */
	private int indexOfCrewType(List<CrewType> where, CrewType what)
	{
		String name = what.getName();
		int id = what.getCrewTypeId();
		
		for (int i = 0; i < where.size(); i++)
		{
			CrewType type = where.get(i);
			
			if (type == null)
				continue;
			
			if (name.equals(type.getName()) && id == type.getCrewTypeId())
				return i;
		}
		return -1;
	}
	private void clearSuperGroups()
	{
		selectedSuperGroup = null;
		
		if (superGroupsAdapter != null)
		{
			superGroupsAdapter.setCrewTypes(new ArrayList<>());
			superGroupsAdapter.setSelectedType(null);
			superGroupsAdapter.notifyDataSetChanged();
		}
		
		if (superGroupsRecycler != null)
			superGroupsRecycler.setVisibility(GONE);
		
		// Route mode drops the crew strip's top margin to 0. Otherwise the normal margin is kept.
		if (isRouteMode())
		{
			setTopMarginForRecyclerView(0);
		}
		else
		{
			setTopMarginForRecyclerView(getNormalMarginPx());
		}
	}
	/**
	 * Nothing happens when no group is selected yet, the current group has no name, or the same
	 * name is clicked again. A real change updates the adapter, tells the listener, selects the
	 * group's first type and calls refreshLayout, which is ignored within 500 ms of an earlier
	 * call.
	 */
	private void selectSuperGroup(CrewType superGroup)
	{
		if (superGroup == null)
			return;
		
		if (selectedSuperGroup == null ||
			selectedSuperGroup.getName() == null ||
			selectedSuperGroup.getName().equals(superGroup.getName()))
		{
			return;
		}
		
		selectedSuperGroup = superGroup;
		
		superGroupsAdapter.setSelectedType(superGroup);
		
		notifyOrderLoading();
		
		selectFirstCrewType();
		
		refreshLayout();
	}

	@Override
	public void onSelectionReset() {
		// Disposes and nulls preliminaryInfoSubscription if it is set. The disposables container
		// is left as it is.
		disposeSubscription();
	}

	public void clearSubscriptions()
	{
		// Disposes the preliminary-info subscription and any pending refresh-enable timer.
		disposables.clear();
	}
	
	public void resetSelection()
	{
		// Clears the super-group choice in the field and in the adapter, without notifying the
		// adapter or refreshing.
		selectedSuperGroup = null;
		superGroupsAdapter.setSelectedType(null);
	}
	
	@Override
	public void onTypeChanged(CrewType crewType)
	{
		// Treated as a double click. It is ignored unless the view is selectable and a listener is
		// set, and neither partial selection nor bus filtering is on.
		if (!selectable)
			return;
		
		CrewTypeSelectListener listener = this.listener;
		if (listener == null || partialSelectable || needToFilterBuses)
			return;
		
		listener.onCrewTypeDoubleClick(crewType);
		sendDoubleClickEvent();
	}
	
	public void onCrewTypeSelected(CrewType selectedCrewType)
	{
		// Both lists are refreshed first so selectCrewType works on current data.
		refreshCrewTypes();
		refreshSuperGroups();
		selectCrewType(selectedCrewType);
	}
	
	public void sendDoubleClickEvent()
	{
		Analytics.getInstance().logEvent("on_crew_group_double_click", new Bundle());
	}

	public void refreshLists()
	{
		refreshCrewTypes();
		refreshSuperGroups();
	}
	
	/**
	 * Matches by name only. The smooth scroll is skipped while the user is scrolling or when the
	 * whole list fits.
	 */
	public void scrollToCurrentCrewType()
	{
		List<CrewType> workingList = getCrewTypesWorkingList();
		CrewType currentCrewType = CrewTypeRepository.getInstance().getSelectedCrewType();
		
		if (workingList == null || workingList.isEmpty() || currentCrewType == null)
			return;
		
		int size = workingList.size();
		int position;
		
		for (position = 0; position < size; position++)
		{
			CrewType crewType = workingList.get(position);
			
			if (crewType == null)
				continue;
			
			if (crewType.getName().equals(currentCrewType.getName()))
				break;
		}
		
		if (scrolling || !canScrollCrewTypes())
			return;
		
		recycler.smoothScrollToPosition(position);
	}
	
	public void scrollToCurrentSuperGroup()
	{
		List<CrewType> workingList = getCrewTypesWorkingList();
		CrewType currentCrewType = CrewTypeRepository.getInstance().getSelectedCrewType();
		
		// A member type is mapped to its super group before the list is searched.
		if (currentCrewType != null && currentCrewType.isInSuperGroup())
			currentCrewType = CrewTypeRepository.getInstance().getSuperGroupOf(currentCrewType);
		
		if (workingList == null || workingList.isEmpty() || currentCrewType == null)
			return;
		
		int size = workingList.size();
		int position = 0;
		
		for (int i = 0; i < size; i++)
		{
			CrewType crewType = workingList.get(i);
			if (crewType == null)
				continue;
			
			if (crewType.getName().equals(currentCrewType.getName()))
			{
				position = i;
				break;
			}
		}
		
		// Relayouts and scrolls to the selected crew type only when the user is not scrolling and
		// the view is shown.
		if (!scrolling && isShown())
		{
			recycler.requestLayout();
			scrollToSelectedCrewType();
		}
	}
	
	/**
	 * In route mode, finds the selected route by name among the route items and smooth-scrolls to
	 * it unless the user is scrolling.
	 */
	public void scrollToRoute()
	{
		List<CrewType> workingList = getCrewTypesWorkingList();
		Route route = RouteManager.getInstance().getSelectedRoute();
		
		if (route == null || !RouteManager.getInstance().isRouteMode() || workingList == null || workingList.isEmpty())
			return;
		
		int size = workingList.size();
		int position;
		
		for (position = 0; position < size; position++)
		{
			CrewType crewType = workingList.get(position);
			if (crewType == null)
				continue;
			
			if (crewType.getName().equals(route.getName()))
				break;
		}
		
		if (!scrolling)
		{
			recycler.smoothScrollToPosition(position);
		}
	}
	
	/**
	 * Only for clients allowed to use JaldaTo. When orders require it, the first special type from
	 * the repository is used, or null if there is none; otherwise the client's own special type.
	 * The choice is set directly on the adapter, without the side effects of setSelectedCrewType,
	 * and then both strips refresh.
	 */
	public void selectJaldaTo()
	{
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
		if (clientInfo == null || !clientInfo.isCanUseJaldaTo())
			return;
		
		CrewType crewType = null;
		if (JaldaToOrderManager.getInstance().isJaldaToOrderRequired())
		{
			List<CrewType> crewTypes = CrewTypeRepository.getInstance().getSpecialCrewTypes(true);
			if (!CollectionUtils.isEmpty(crewTypes))
				crewType = crewTypes.get(0);
		}
		else
			crewType = CrewTypeRepository.getInstance().getClientSpecialCrewType(clientInfo);
		crewTypesAdapter.resetCostState();
		crewTypesAdapter.setSelectedCrewType(crewType, false);
		
		refreshCrewTypes();
		refreshSuperGroups();
	}
	
	public void showPlaceholder()
	{
		MenuSelectCrewGroupsViewPlaceholder placeholder = this.placeholder;
		
		if (placeholder != null)
		{
			placeholder.setVisibility(VISIBLE);
			placeholder.startAnimations();
		}
	}
	
	/**
	 * In route mode, returns the routes as items. Otherwise all repository types pass through
	 * filterJaldaTo and excludeHidden, lose bus and delivery types if needToFilterBuses is set,
	 * and are narrowed by the selected super group. Partner types stay here, although
	 * filterSuperGroups ignores them when judging groups.
	 */
	public List<CrewType> getCrewTypesWorkingList()
	{
		if (RouteManager.getInstance().isRouteMode())
			return toRouteCrewTypes(RouteManager.getInstance().getRoutes());
		
		List<CrewType> crewTypes =
			excludeHidden(filterJaldaTo(CrewTypeRepository.getInstance().getAllCrewTypes()));
		
		if (CollectionUtils.isEmpty(crewTypes) || !needToFilterBuses)
			return filterBySelectedSuperGroup(crewTypes);
		
		List<CrewType> filteredCrewTypes = new ArrayList<>();
		
		for (CrewType type : crewTypes)
		{
			if (type == null || type.isBusType() || type.isDeliveryType())
				continue;
			
			filteredCrewTypes.add(type);
		}
		
		return filterBySelectedSuperGroup(filteredCrewTypes);
	}
	
	public View getSuperHolderView()
	{
		return superGroupsRecycler;
	}
	
	/**
	 * Returns null in route mode, in JaldaTo mode when orders do not require it, and when JaldaTo
	 * is only shown. Otherwise it returns visible super groups, without JaldaTo ones outside
	 * JaldaTo mode.
	 */
	public List<CrewType> getSuperTypesWorkingList()
	{
		if (RouteManager.getInstance().isRouteMode())
			return null;
		
		if (JaldaToOrderManager.getInstance().isJaldaToMode())
		{
			if (JaldaToOrderManager.getInstance().isJaldaToOrderRequired())
			{
				List<CrewType> orderedSpecialTypes =
					CrewTypeRepository.getInstance().getSpecialSuperGroups();
				
				return excludeHidden(orderedSpecialTypes);
			}
			else
				return null;
		}
		else
		{
			if (JaldaToOrderManager.getInstance().isJaldaToShown())
				return null;
			
			List<CrewType> superGroups = CrewTypeRepository.getInstance().getSuperGroups();
			
			return excludeHidden(filterJaldaTo(superGroups));
		}
	}
	
	public View getTopDivider()
	{
		return topDivider;
	}
	
	/**
	 * For example, with originalHeight still 0 the dimension is returned, and with 300 px measured
	 * against a 250 px dimension the result is 300.
	 */
	public int getViewOriginalHeight()
	{
		int approximateHeight = (int) getContext().getResources().getDimension(R.dimen.crew_types_container_approximate_height);
		
		int currentHeight = Math.max(originalHeight, approximateHeight);
		
		return currentHeight;
	}
	
	public void hidePlaceholder()
	{
		MenuSelectCrewGroupsViewPlaceholder placeholder = this.placeholder;
		
		if (placeholder != null)
		{
			placeholder.setVisibility(GONE);
			placeholder.stopAnimations();
		}
	}

	/**
	 * The first call consumes layoutPending, and resetLayoutRunnable restores it 500 ms later, so
	 * calls inside that window are dropped. Super groups refresh before crew types because the
	 * crew list is filtered by the selected group, which setSuperGroups may set to a default.
	 */
	public void refreshLayout()
	{
		//Запрет для долбежки
		if (layoutPending)
		{
			layoutPending = false;
		}
		else
		{
			return;
		}
		
		// When an update is forced, the super group is first re-derived from the repository's
		// current type.
		if (needToUpdateTypes)
			selectSuperGroupOfCurrentType();
		
		refreshSuperGroups();
		refreshCrewTypes();
		
		scrollToSelectedCrewType();
		
		handler.postDelayed(resetLayoutRunnable, 500);
		
		invalidateSuperGroupsRecycler();
	}

	public void invalidateRecycler()
	{
		if (recycler != null)
		{
			recycler.invalidate();
			recycler.requestLayout();
		}
	}

	public void clearCrewTypeSelection()
	{
		crewTypesAdapter.clearSelection();
	}

	public void refreshCostState()
	{
		crewTypesAdapter.resetCostState();
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		// Relayouts both strips and scrolls to the selected type, which scrollToSelectedCrewType
		// skipped while the view was detached.
		super.onAttachedToWindow();
		
		invalidate();
		
		requestLayout();
		
		scrollToSelectedCrewType();
		
		invalidateSuperGroupsRecycler();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Setting the flag makes the rebind below run unconditionally, and that rebind then clears
		// it again.
		needToUpdateTypes = true;
		
		List<CrewType> crewTypes = crewTypesAdapter.getCrewTypes();
		updateCrewTypesAdapter(crewTypes);
		
		hidePlaceholder();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Only the first measured height is recorded. Later size changes leave it unchanged.
		if (originalHeight == 0)
		{
			originalHeight = getHeight();
		}
	}
	
	public void clearSelectedSuperGroup()
	{
		selectedSuperGroup = null;
	}
	
	public void setIndeterminateCostState(boolean enable)
	{
		crewTypesAdapter.setIndeterminateCostState(enable);
	}
	
	public void setListener(CrewTypeSelectListener listener)
	{
		this.listener = listener;
	}
	
	public void setNeedToFilterBuses(boolean needToFilterBuses)
	{
		this.needToFilterBuses = needToFilterBuses;
	}
	
	public void setNeedToUpdateTypes(boolean needToUpdateTypes)
	{
		this.needToUpdateTypes = needToUpdateTypes;
	}
	
	public void setPartialSelectable(boolean partialSelectable)
	{
		this.partialSelectable = partialSelectable;
	}
	
	public void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
	}
	
	/**
	 * A delivery type asks MainActivity to auto-centre even when selection is disabled. Otherwise
	 * the tap is ignored unless the view is selectable and the type is non-null.
	 */
	@Override
	public void onTypeChosen(CrewType crewType)
	{
		if (crewType != null && crewType.isDeliveryType())
		{
			Context context = getContext();
			if (context instanceof MainActivity)
			{
				((MainActivity)context).setAutoCenterPending(true);
			}
		}
		
		if (!selectable)
			return;
		
		if (crewType == null)
			return;
		
		// In partial mode, JaldaTo, partner and delivery types are accepted only when they belong
		// to a super group.
		if (partialSelectable)
		{
			// При частичном выборе спецтранспорт, партнерские группы и доставка
			// доступны только в составе супергруппы
			
			if (crewType.isJaldaTo() ||
			    crewType.isPartnerType() ||
			    crewType.isDeliveryType())
			{
				if (!crewType.isInSuperGroup())
					return;
			}
		}
		
		// A valid pick forces the next rebind, asks for a new price, applies the selection, and
		// when attached gives haptic feedback and scrolls to the type.
		needToUpdateTypes = true;
		
		if (listener != null)
			listener.setCalcPriceRequired(true);
		
		selectCrewType(crewType);
		
		if (isAttachedToWindow())
		{
			vibrate();
			scrollToCurrentCrewType();
		}
	}

	// ---- The names the bottom panel calls these by ----

	/** The crew types are read again from the repository and shown. */
	public void reloadCrewTypes()
	{
		// Unlike reload, this goes through refreshLayout, so the refresh is dropped within 500 ms
		// of an earlier refreshLayout while the flag stays set.
		setNeedToUpdateTypes(true);
		refreshLayout();
	}

	public void reload()
	{
		// Refreshes at once, without refreshLayout's throttle or the re-derivation of the super
		// group.
		setNeedToUpdateTypes(true);
		refreshLists();
	}

	public void refreshTypes()
	{
		// Does not force a rebind. The adapter is rebound only if isCostsChanged finds a
		// difference.
		refreshLists();
	}

	/** No type selected, the list drawn again. */
	public void resetList()
	{
		// The selection is cleared first, so the refresh redraws with nothing marked.
		clearCrewTypeSelection();
		refreshLists();
	}

	public void updateSelection()
	{
		scrollToCurrentCrewType();
	}

	/** In route mode the list shows the routes; this is the one chosen. */
	public Route getCurrentRoute()
	{
		return RouteManager.getInstance().getCurrentRoute();
	}

	public void clearSelection()
	{
		clearCrewTypeSelection();
	}

	/** With animation asked for, the list is laid out and drawn again. */
	public void setNeedAnimation(boolean needAnimation)
	{
		// Only true has an effect. False leaves the recycler as it is.
		if (needAnimation)
			invalidateRecycler();
	}
}
