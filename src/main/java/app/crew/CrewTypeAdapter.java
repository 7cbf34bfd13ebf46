/*
 * Binds a list of crew types into RecyclerView rows. Each row shows a name, a map icon, a tariff
 * badge, a minimum or estimated price with an optional struck-through old price, cashback and a
 * departure time, all read from the order, payment, auth, repository, route and JaldaTo
 * singletons. A row click goes through selectCrewType, which updates selectedType and selectedFlag
 * and reports to the Listener. The cost-state fields are set by callers and read back by the crew
 * type panel; their setters redraw every row on a real change. The context must be set, or be
 * taken in onCreateViewHolder, before any holder is built, because the holder constructor already
 * loads an icon with it.
 */
package app.crew;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.auth.AuthManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypeUtils;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;

import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.settings.CrewTypeRepository;
import app.melmeza.JaldaToOrderManager;

import logging.ErrorLogger;

import routes.RouteManager;

import time.TimeProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrewTypeAdapter extends CrewTypeResolver {

  /**
   * Resolved once when the class loads, from the application's resources. It is used with
   * String.format and one argument.
   */
  public static final String MIN_COST_FORMAT = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);
  // Splits a price text into an optional non-digit prefix, the numeric body and an optional non-digit suffix
  private static final Pattern PRICE_PATTERN = Pattern.compile("^(?<prefix>[\\D]+)?(?<body>[\\d,.\\s~]+)(?<suffix>[\\D]+)?$");

  /**
   * Shared by all rows. Every estimate bind clears and refills it from the preliminary info, so it
   * holds the items of the row bound last.
   */
  private final List costItems = new ArrayList();
  /**
   * Set by setContext, or taken from the first parent in onCreateViewHolder. When it is null,
   * margins become 0 and formatMinutes returns an empty string, which hides the departure time.
   */
  private Context context;
  /**
   * May be null. Selection calls then skip the callbacks; notifySelected also leaves the selection
   * untouched in that case.
   */
  private CrewTypeAdapter.Listener listener;
  /**
   * Reset to 0 each time costItems is refilled.
   */
  private double lastCost;
  /**
   * When true, isCashbackAvailable returns false and bindEstimate shows pulsing placeholders
   * instead of the prices.
   */
  private boolean priceVisible;
  /**
   * Together with selectedFlag this forms the selection. notifySelected nulls it but keeps the
   * flag.
   */
  private CrewType selectedType;
  private boolean selectedFlag;
  private boolean showEstimates;
  private List crewTypes = new ArrayList();
  /**
   * Shared by all rows. showPlaceholders sets it and hidePlaceholders clears it, so the row bound
   * last decides its value.
   */
  private boolean animating;
  /**
   * Icon drawables are loaded lazily by their getters, shared by all rows and dropped by
   * clearIconCache.
   */
  private Drawable prizeIcon;
  private Drawable auctionIcon;
  private Drawable increasedIcon;
  private Drawable decreasedIcon;
  private Drawable routeIcon;
  private Drawable departTimeIcon;

  /**
   * The checks run in order, so getUncreatedOrder is reached only when ordering and preliminary
   * costs are allowed. The method returns true only with a phone, a non-partner and non-delivery
   * type, a non-empty destination, an unlocked price and priceVisible false.
   */
  private boolean isCashbackAvailable(CrewType crewType)
  {
    if (!AuthManager.getInstance().hasPhone())
      return false;
    OrderFacade orderFacade = OrderFacade.getInstance();
    if (!orderFacade.isOrderAvailable())
      return false;
    if (!orderFacade.isPreliminaryAllowed())
      return false;
    if ((crewType.isPartnerType()) || (crewType.isDeliveryType()))
      return false;
    boolean priceLocked = orderFacade.isPriceLocked();
    AddressBeforeCreating destinationAddress = orderFacade.getUncreatedOrder().getDestinationAddress();
    return (destinationAddress != null) && (!destinationAddress.isEmptyAddress()) && (!priceLocked) && (!this.priceVisible);
  }

  /**
   * Uses the three spans from parseTextSpans. For "from 120 $" the prefix is 0..5 and the suffix
   * is 9..10, so highlightBoth runs with the factors 0.8 and 0.65. For "~120 $" only the suffix is
   * set, so highlightOne runs with 0.65. For "from 120" the suffix is missing and the text is
   * shown plain. Null or empty text, or text the pattern rejects, clears the view.
   */
  private void setHighlightedText(TextView textView, String text)
  {
    if (textView == null) {
      return;
    }
    Pair suffixSpan = null;
    if ((text != null) && (!text.isEmpty()))
    {
      List spans = parseTextSpans(text);
      if (!CollectionUtils.isEmpty(spans))
      {
        Pair prefixSpan = (Pair)spans.get(0);
        if (spans.size() >= 3)
          suffixSpan = (Pair)spans.get(2);
        if ((prefixSpan != null) && (suffixSpan != null) && (((Integer)prefixSpan.first).intValue() > -1) && (((Integer)prefixSpan.second).intValue() > -1) && (((Integer)suffixSpan.first).intValue() > -1) && (((Integer)suffixSpan.second).intValue() > -1)) {
          textView.setText(StringUtils.highlightBoth(text, ((Integer)prefixSpan.first).intValue(), ((Integer)prefixSpan.second).intValue(), ((Integer)suffixSpan.first).intValue(), ((Integer)suffixSpan.second).intValue(), 0.8F, 0.65F));
        } else if ((suffixSpan != null) && (((Integer)suffixSpan.first).intValue() > -1) && (((Integer)suffixSpan.second).intValue() > -1)) {
          textView.setText(StringUtils.highlightOne(text, ((Integer)suffixSpan.first).intValue(), ((Integer)suffixSpan.second).intValue(), 0.65F));
        } else {
          textView.setText(text);
        }
        return;
      }
    }
    textView.setText(null);
  }

  /**
   * The context must be set before the first call, because the drawable is loaded with it and then
   * cached.
   */
  private Drawable getAuctionIcon() {
    if (this.auctionIcon == null)
      this.auctionIcon = BitmapUtils.getDrawable(this.context, R.drawable.ic_auction);
    return this.auctionIcon;
  }

  private Drawable getDecreasedIcon()
  {
    if (this.decreasedIcon == null)
      this.decreasedIcon = BitmapUtils.getDrawable(this.context, R.drawable.icon_tariff_decreased);
    return this.decreasedIcon;
  }

  /**
   * A tinted drawable. The holder constructor also uses it as the cashback image.
   */
  private Drawable getDepartTimeIcon()
  {
    if (this.departTimeIcon == null)
      this.departTimeIcon = BitmapUtils.getTintedDrawable(this.context, R.drawable.ic_depart_time_back, R.color.depart_time_icon_color);
    return this.departTimeIcon;
  }

  private Drawable getIncreasedIcon()
  {
    if (this.increasedIcon == null)
      this.increasedIcon = BitmapUtils.getDrawable(this.context, R.drawable.icon_tariff_increased);
    return this.increasedIcon;
  }

  /**
   * In preliminary mode the cost comes from the preliminary info for the type, and it is 0 when
   * there is no info. Otherwise the type's own minimum cost is used. Negative values are clamped
   * to 0, and a null type gives 0.
   */
  private double getMinCost(CrewType crewType) {
    double minCost = 0.0;
    if (crewType != null) {
      if (OrderFacade.getInstance().isPreliminaryMode()) {
        OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
        if (info != null) {
          return Math.max(info.getCostForCrewGroup(crewType).getCost(), 0.0);
        }
      } else {
        minCost = Math.max(crewType.getMinCost(), 0.0);
      }
    }
    return minCost;
  }

  /**
   * Returns three pairs in the order prefix, body, suffix. Each pair holds an end-exclusive start
   * and end, and a missing group is stored as (-1, -1). Positions come from indexOf, the first
   * occurrence of each group's text. Null or empty text, or text the pattern rejects, returns
   * null.
   */
  private List parseTextSpans(String text)
  {
    if ((text == null) || (text.isEmpty())) {
      return null;
    }
    Matcher matcher = PRICE_PATTERN.matcher(text);
    if (!matcher.matches()) {
      return null;
    }
    ArrayList spans = new ArrayList();
    String prefix = matcher.group("prefix");
    String body = matcher.group("body");
    String suffix = matcher.group("suffix");
    if ((prefix != null) && (!prefix.isEmpty())) {
      int start = text.indexOf(prefix);
      spans.add(new Pair(Integer.valueOf(start), Integer.valueOf(prefix.length() + start)));
    } else {
      spans.add(new Pair(Integer.valueOf(-1), Integer.valueOf(-1)));
    }
    if ((body != null) && (!body.isEmpty())) {
      int start = text.indexOf(body);
      spans.add(new Pair(Integer.valueOf(start), Integer.valueOf(body.length() + start)));
    } else {
      spans.add(new Pair(Integer.valueOf(-1), Integer.valueOf(-1)));
    }
    if ((suffix != null) && (!suffix.isEmpty())) {
      int start = text.indexOf(suffix);
      spans.add(new Pair(Integer.valueOf(start), Integer.valueOf(suffix.length() + start)));
    } else {
      spans.add(new Pair(Integer.valueOf(-1), Integer.valueOf(-1)));
    }
    return spans;
  }

  private Drawable getPrizeIcon()
  {
    if (this.prizeIcon == null)
      this.prizeIcon = BitmapUtils.getDrawable(this.context, R.drawable.ic_tariff_prize);
    return this.prizeIcon;
  }

  private Drawable getRouteIcon()
  {
    if (this.routeIcon == null)
      this.routeIcon = BitmapUtils.getDrawable(this.context, R.drawable.ic_route_transport);
    return this.routeIcon;
  }

  /**
   * For a cost of 150 that is not final this returns "~", so the shown price reads like "~150…". A
   * zero cost or a final estimate gets no mark.
   */
  private String estimateMark(double cost, CrewType crewType)
  {
    return (cost == 0.0D) || (crewType.isEstimateIsFinal()) ? "" : "~";
  }

  /**
   * Reports a repeated choice through onTypeChanged, then clears selectedType. After that,
   * getSelectedCrewType returns null until something selects a type again.
   */
  private void notifySelected(CrewType crewType, boolean flag)
  {
    if (this.listener == null) {
      return;
    }
    this.listener.onTypeChanged(crewType);
    this.selectedType = null;
    this.selectedFlag = flag;
  }

  /**
   * Stores the selection even when there is no listener. The listener then gets onSelectionReset
   * before onTypeChosen. A type that is neither new, nor a super group, nor the same type with the
   * other flag changes nothing.
   */
  private void applySelection(CrewType type, boolean flag) {
    if (isDifferentType(type) || type.isSuperGroup() || isSameSelection(type, flag)) {
      selectedType = type;
      selectedFlag = flag;
      if (listener != null) {
        listener.onSelectionReset();
        listener.onTypeChosen(type);
      }
    }
  }

  /**
   * True only for the same type chosen with the opposite flag.
   */
  private boolean isSameSelection(CrewType type, boolean flag) {
    return (selectedType != null)
        && (selectedType.equals(type))
        && (selectedFlag != flag);
  }

  /**
   * Compares by crew type id. Normal or bus types, super groups, delivery types and blocked
   * JaldaTo types count as unchanged when the flag also matches. Every other type returns false
   * and goes to applySelection.
   */
  private boolean isSelectionUnchanged(CrewType type, boolean flag, JaldaToOrderManager manager) {
    if (selectedType == null) {
      return false;
    }

    if (!selectedType.getCrewTypeId().equals(type.getCrewTypeId())) {
      return false;
    }

    if (isNormalOrBus(type) || type.isSuperGroup()) {
      return selectedFlag == flag;
    }

    if (type.isDeliveryType()) {
      return selectedFlag == flag;
    }

    if (isJaldaToBlocked(type, manager)) {
      return selectedFlag == flag;
    }

    return false;
  }

  private boolean isNormalOrBus(CrewType type) {
    return (type != null) && (type.isNormalOrBusType());
  }

  private boolean isDifferentType(CrewType type) {
    return (selectedType == null) || (!selectedType.equals(type));
  }

  private boolean isJaldaToBlocked(CrewType type, JaldaToOrderManager manager) {
    return (type.isJaldaTo())
        && (manager.isBundleReadyToCreate())
        && (!type.isSuperGroup());
  }

  /**
   * The next call to each icon getter reloads its drawable from the current context.
   */
  public void clearIconCache() {
    this.prizeIcon = null;
    this.auctionIcon = null;
    this.increasedIcon = null;
    this.decreasedIcon = null;
    this.routeIcon = null;
    this.departTimeIcon = null;
  }

  public CrewType getSelectedCrewType() {
    return this.selectedType;
  }

  /**
   * Neither calls the listener nor redraws the rows.
   */
  public void clearSelection() {
    this.selectedType = null;
    this.selectedFlag = false;
  }

  // ---- Cost state, asked by the crew type panel to tell whether its costs must be redrawn ----

  // Costs are not known yet (shown as pending).
  private boolean indeterminateCostState;
  // Prize or pending state changed since the costs were last reset.
  private boolean dataChanged;
  /**
   * Set through setPrizeMode. The prize badge on each row does not read it; the badge comes from
   * the preliminary info.
   */
  private boolean prizeMode;
  // The payment discount the costs were last reset with.
  private double discount;

  public boolean isIndeterminateCostState() {
    return this.indeterminateCostState;
  }

  /**
   * Setting the same value again does nothing. A real change marks dataChanged and redraws every
   * row.
   */
  public void setIndeterminateCostState(boolean indeterminate) {
    if (this.indeterminateCostState != indeterminate) {
      this.indeterminateCostState = indeterminate;
      this.dataChanged = true;
      notifyDataSetChanged();
    }
  }

  /**
   * Stays true until resetCostState clears it.
   */
  public boolean isDataChanged() {
    return this.dataChanged;
  }

  public double getDiscount() {
    return this.discount;
  }

  public boolean isPrizeMode() {
    return this.prizeMode;
  }

  public void setPrizeMode(boolean prizeMode) {
    if (this.prizeMode != prizeMode) {
      this.prizeMode = prizeMode;
      this.dataChanged = true;
      notifyDataSetChanged();
    }
  }

  /** The costs are taken as shown for the current payment: nothing is pending or changed. */
  public void resetCostState() {
    this.indeterminateCostState = false;
    this.dataChanged = false;
    // Reads the discount of the payment selected at reset time, so getDiscount reports the value
    // from the last reset.
    this.discount = PaymentManager.getInstance().getSelectedPayment().getDiscount();
  }

  public CrewType toCrewType(Route route) {
    // Delegates the conversion to the resolver base class.
    return createCrewTypeFromRoute(route);
  }

  /** Marks the type as selected without telling the listener. */
  public void setSelectedCrewType(CrewType type, boolean flag) {
    this.selectedType = type;
    this.selectedFlag = flag;
    // Redraws every row so that backgrounds and alpha follow the new selection.
    notifyDataSetChanged();
  }

  public List getCrewTypes() {
    return this.crewTypes;
  }

  public double getLastCost() {
    return this.lastCost;
  }

  public boolean isPriceVisible() {
    return this.priceVisible;
  }

  public boolean isShowEstimates() {
    return this.showEstimates;
  }

  public boolean isAnimating() {
    return this.animating;
  }

  public void bindItem(CrewTypeAdapter.ViewHolder holder, int position) {
    // Keeps the RecyclerView from recycling this holder, so the placeholder pulses it started stay
    // with it.
    holder.setIsRecyclable(false);
    holder.bind((CrewType) this.crewTypes.get(position), position);
  }

  @Override
  public CrewTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Has to happen before the holder is built, because the ViewHolder constructor loads the
    // depart time icon with this context.
    if (this.context == null) {
      this.context = parent.getContext();
    }
    int layoutId = R.layout.list_item_crew_type;
    View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    return new CrewTypeAdapter.ViewHolder(view);
  }

  public  void setContext(Context context) {
    this.context = context;
  }

  /**
   * A null list becomes empty. The list is kept by reference and no redraw is triggered, so
   * callers must notify the adapter themselves.
   */
  public void setCrewTypes(List types) {
    if (types == null) {
      types = new ArrayList();
    }
    this.crewTypes = types;
  }

  public void setPriceVisible(boolean priceVisible) {
    // Takes effect only on the next bind.
    this.priceVisible = priceVisible;
  }

  @Override
  public int getItemCount() {
    if (this.crewTypes != null) {

      return this.crewTypes.size();
   }

    return 0;
  }

  public void setListener(CrewTypeAdapter.Listener listener) {
      this.listener = listener;
  }

  public void setShowEstimates(boolean showEstimates) {
          this.showEstimates = showEstimates;
  }

  /**
   * A null type, or a missing JaldaToOrderManager, ignores the call. A repeat of the
   * current selection goes to notifySelected; anything else goes to applySelection, which may
   * still do nothing.
   */
  public void selectCrewType(CrewType type, boolean flag) {
    if (type == null)
      return;
    JaldaToOrderManager jaldaToManager = JaldaToOrderManager.getInstance();
    if (jaldaToManager == null)
      return;
    // Repeats go to notifySelected, which clears selectedType; new choices go to applySelection.
    if (isSelectionUnchanged(type, flag, jaldaToManager))
      notifySelected(type, flag);
    else
      applySelection(type, flag);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((CrewTypeAdapter.ViewHolder) holder, position);
  }

  /**
   * Looks up the row's views once and fills them on each bind. Adapter state such as the
   * selection, the context and the shared cost list is read through the outer instance.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {
    private final ImageView iconView;
    private final ImageView incIcon;
    private final TextView typeName;
    private final TextView minPrice;
    private final TextView priceWithDiscount;
    private final View rootView;
    private final TextView departTime;
    private final View departTimeBack;
    private final TextView cashbackValue;
    private final ImageView cashbackImage;
    private final View minPricePlaceholder;
    private final View priceWithDiscountPlaceholder;
    private final View iconPlaceholder;
    /**
     * Pulses started for the placeholders. They are kept here so hidePlaceholders can cancel them.
     */
    private final List animators = new ArrayList();

    public ViewHolder(View view) {
      super(view);
      this.iconView = ((ImageView)view.findViewById(R.id.crew_image));
      this.incIcon = ((ImageView)view.findViewById(R.id.inc_image_view));
      this.typeName = ((TextView)view.findViewById(R.id.type_name));
      this.minPrice = ((TextView)view.findViewById(R.id.min_price));
      this.priceWithDiscount = ((TextView)view.findViewById(R.id.price_with_discount));
      this.rootView = view.findViewById(R.id.root);
      this.departTime = ((TextView)view.findViewById(R.id.depart_time));
      this.departTimeBack = view.findViewById(R.id.depart_time_back);
      this.cashbackValue = ((TextView)view.findViewById(R.id.cash_back_value));
      this.cashbackImage = ((ImageView)view.findViewById(R.id.cash_back_value_image_view));
      this.minPricePlaceholder = view.findViewById(R.id.min_price_placeholder);
      this.priceWithDiscountPlaceholder = view.findViewById(R.id.price_with_discount_placeholder);
      this.iconPlaceholder = view.findViewById(R.id.crew_image_placeholder);
      setCashbackIcon();
    }

    /**
     * A null-checked negation of the conditions in isEstimateHidden. It decides whether the
     * discount placeholder also pulses.
     */
    private boolean canShowEstimate() {
      OrderFacade orderFacade = OrderFacade.getInstance();
      AuthManager authManager = AuthManager.getInstance();
      CrewTypeRepository crewTypeRepository = CrewTypeRepository.getInstance();
      JaldaToOrderManager jaldaToManager = JaldaToOrderManager.getInstance();
      return (orderFacade != null) && (authManager != null) && (crewTypeRepository != null) && (jaldaToManager != null)
          && (orderFacade.isOrderEnabled())
          && (authManager.hasPhone())
          && (!crewTypeRepository.isBusesSelected())
          && (!jaldaToManager.isActive());
    }

    /**
     * The position was captured at bind time, so it is checked against the current list before
     * use. A click always passes false as the flag.
     */
    private void onItemClick(int i, View view)
    {

      if ((i >= 0) && (i < CrewTypeAdapter.this.crewTypes.size())) {
        selectCrewType((CrewType)CrewTypeAdapter.this.crewTypes.get(i), false);
      }
    }

    private boolean isInList(CrewType crewType)
    {
      // Uses contains, so equality follows CrewType.equals.
      return (crewType != null) && (CrewTypeAdapter.this.crewTypes != null) && (CrewTypeAdapter.this.crewTypes.contains(crewType));
    }

    /**
     * Only NORMAL and SUPER_GROUP types can get a badge. A super group takes its state from the
     * selected type, and auction types are excluded. Otherwise the result is whether the type's
     * tariff kind is REDUCED.
     */
    private boolean isReducedTariff(CrewType crewType) {
      if (crewType == null) {
        return false;
      }

      if (!isSelectableGroup(crewType)) {
        return false;
      }

      OrderPreliminaryInfo info = getPreliminaryInfo();
      if (info == null) {
        return false;
      }

      if (crewType.isSuperGroup()) {
        return isSuperGroupReduced(crewType, info);
      }

      if (isCrewTypeLocked(crewType)) {
        return false;
      }

      OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(crewType);
      if (cost == null) {
        return false;
      }

      return (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED);
    }

    /**
     * Same checks as isReducedTariff, but looking for the INCREASED tariff kind.
     */
    private boolean isIncreasedTariff(CrewType crewType) {
      if (crewType == null) {
        return false;
      }

      if (!isSelectableGroup(crewType)) {
        return false;
      }

      OrderPreliminaryInfo info = getPreliminaryInfo();
      if (info == null) {
        return false;
      }

      if (crewType.isSuperGroup()) {
        return isSuperGroupIncreased(crewType, info);
      }

      if (isCrewTypeLocked(crewType)) {
        return false;
      }

      OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(crewType);
      if (cost == null) {
        return false;
      }

      return (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED);
    }

    /**
     * Bus types are excluded. The result is the single prize flag of the preliminary info, so it
     * is the same for every eligible row.
     */
    private boolean isPrize(CrewType crewType) {
      if (crewType == null) {
        return false;
      }

      if (!isSelectableGroup(crewType)) {
        return false;
      }

      if (crewType.isBusType()) {
        return false;
      }

      OrderPreliminaryInfo info = getPreliminaryInfo();
      if (info == null) {
        return false;
      }

      return info.isPrize();
    }

    private void setClickListener(int position) {
      this.rootView.setOnClickListener(v -> onItemClick(position, v));
    }

    /**
     * Fills the struck-through old-price view, and hides it when there is no text.
     */
    private void setPriceText(String priceText) {
      if (priceText != null && !priceText.isEmpty()) {
        priceWithDiscount.setText(priceText);
        priceWithDiscount.setVisibility(View.VISIBLE);
        return;
      }

      priceWithDiscount.setText(null);
      priceWithDiscount.setVisibility(View.GONE);
    }

    /**
     * The badge follows a fixed priority: auction, then prize, then increased, then reduced, then
     * bus mode. For example, an auction type with an increased tariff shows the auction icon.
     * JaldaTo rows never show the badge, whatever applies.
     */
    private void bindCrewType(CrewType crewType)
    {
      if (crewType == null) {
        return;
      }
      OrderFacade orderFacade = OrderFacade.getInstance();
      // Strike-through is re-applied on each bind; the flag is OR-ed in, so repeats are harmless.
      strikeThroughPrice();
      this.typeName.setText(crewType.getName());
      bindMapIcon(crewType);
      boolean prize = isPrize(crewType);
      boolean auction = orderFacade.isAuctionCrew(crewType);
      boolean increased = isIncreasedTariff(crewType);
      boolean reduced = isReducedTariff(crewType);
      boolean busMode = RouteManager.getState().isBusMode();
      if (auction)
        incIcon.setImageDrawable(getAuctionIcon());
      else if (prize)
        incIcon.setImageDrawable(getPrizeIcon());
      else if (increased)
        incIcon.setImageDrawable(getIncreasedIcon());
      else if (reduced)
        incIcon.setImageDrawable(getDecreasedIcon());
      else if (busMode) {
        Drawable icon = getRouteIcon();
        this.incIcon.setImageDrawable(icon);
      } else {
        this.incIcon.setImageDrawable(null);
      }
      boolean visible = !crewType.isJaldaTo() && (increased || reduced || auction || prize || busMode);
        this.incIcon.setVisibility(true == visible ? View.VISIBLE : View.GONE);
    }

    private void setIconById(int iconId)
    {
      if (this.iconView == null) return;
      this.iconView.setImageBitmap(CrewType.get3DImage(iconId));
    }

    private void setIconByType(CrewType crewType)
    {
      if (this.iconView == null) return;
      this.iconView.setImageBitmap(CrewType.get3DImage(crewType.getCrewMapIconId()));
    }

    private void setViewVisibility(int visibility, View view) {
      if (view != null) {
        view.setVisibility(visibility);
      }
    }

    /**
     * The selection test may go through resolveCrewType and change the repository's selection.
     */
    private void setBackground(CrewType crewType)
    {
      if (isSelected(crewType))
        this.rootView.setBackgroundResource(R.drawable.type_name_selected_back);
      else
        this.rootView.setBackgroundResource(R.drawable.type_name_unselected_back);
    }

    private void setCashbackIcon()
    {
      Drawable icon = getDepartTimeIcon();
      this.cashbackImage.setImageDrawable(icon);
    }

    /**
     * The time row is hidden when estimates are hidden, when there is no context, for bus types,
     * and for JaldaTo types while JaldaTo is unavailable.
     */
    private void bindDepartTime(CrewType crewType)
    {
      if (crewType == null) {
        return;
      }

      if (isEstimateHidden()) {
        hideTimeViews();
        return;
      }

      if ((context == null) || (crewType.isBusType()) || (isSpecialUnavailable(crewType))) {
        hideTimeViews();
        return;
      }

      bindTime(crewType);
    }

    private void setViewsVisibility(int visibility, View... views) {
      if (views == null) {
        return;
      }
      for (View view : views) {
        if (view != null)
          view.setVisibility(visibility);
      }
    }

    /**
     * True when ordering is disabled, buses are selected, the JaldaTo manager is active or the
     * user has no phone.
     */
    private boolean isEstimateHidden() {
      OrderFacade orderFacade = OrderFacade.getInstance();
      CrewTypeRepository crewRepo = CrewTypeRepository.getInstance();
      JaldaToOrderManager stoManager = JaldaToOrderManager.getInstance();
      AuthManager authManager = AuthManager.getInstance();

      return (!orderFacade.isOrderEnabled())
          || (crewRepo.isBusesSelected())
          || (stoManager.isActive())
          || (!authManager.hasPhone());
    }

    /**
     * True when the selected type is in the row's group list and the row is neither a normal nor a
     * bus type.
     */
    private boolean isInFavoriteList(CrewType first, CrewType current, List favorites) {
      return (first != null) && (!current.isNormalOrBusType()) && (!favorites.isEmpty()) && (favorites.contains(first));
    }

    /**
     * The cost list is refilled only when the info has items. The main price shows the minimum
     * cost or is cleared, and the old price is always hidden.
     */
    private void bindPriceNoEstimate(OrderFacade orderFacade, PaymentManager payment, CrewType crewType, OrderPreliminaryInfo info)
    {
      if ((info != null) && (info.getCostItem() != null)) {
        costItems.clear();
        costItems.addAll(info.getCostItem());
        lastCost = 0.0D;
      }
      double minCost = getMinCost(crewType);
      if (minCost > 0.0D)
        setPriceValue(orderFacade, payment, minCost);
      else {
        this.minPrice.setText(null);
      }
      setPriceText(null);
    }

    private void showPlaceholders() {
      // Cancels any running pulses first, so repeated binds do not stack animators on the same
      // placeholders.
      hidePlaceholders();
        boolean estimate = canShowEstimate();
      setAnimatedPlaceholder(this.minPricePlaceholder, R.color.placeholder_color);
      if (estimate)
        setAnimatedPlaceholder(this.priceWithDiscountPlaceholder, R.color.placeholder_color);
      setAnimatedPlaceholder(this.iconPlaceholder, R.color.placeholder_color);
      setViewVisibility(View.VISIBLE, minPricePlaceholder);
      if (estimate) {
        setViewVisibility(View.VISIBLE, priceWithDiscountPlaceholder);
      }
      setViewVisibility(View.VISIBLE, iconPlaceholder);
      // INVISIBLE keeps the real views' space in the layout, so the row does not shift while the
      // placeholders pulse.
      setViewsVisibility(View.INVISIBLE, minPrice, priceWithDiscount, incIcon, departTime);
      animating = true;
    }

    /**
     * A selected row is fully opaque and others get 0.35. The departure time is dimmed only when
     * estimates can be shown.
     */
    private void setAlphaByType(CrewType crewType) {
      float f = isSelected(crewType) ? 1.0F : 0.35F;
      this.iconView.setAlpha(f);
      this.incIcon.setAlpha(f);
      this.typeName.setAlpha(f);
      this.minPrice.setAlpha(f);

      OrderFacade orderFacade = OrderFacade.getInstance();
      AuthManager auth = AuthManager.getInstance();
      CrewTypeRepository repo = CrewTypeRepository.getInstance();
      JaldaToOrderManager stoMgr = JaldaToOrderManager.getInstance();
      if ((orderFacade.isOrderEnabled())
          && (auth.hasPhone())
          && (!repo.isBusesSelected())
          && (!stoMgr.isActive()))
        this.departTime.setAlpha(f);
    }

    private void bindCashback(CrewType crewType) {
      // Hidden first so that cashback from an earlier bind of this holder does not linger.
      cashbackValue.setVisibility(View.GONE);
      cashbackImage.setVisibility(View.GONE);

      if (crewType == null) {
        return;
      }
      OrderFacade orderFacade = OrderFacade.getInstance();
      OrderPreliminaryInfo info = orderFacade.getPreliminaryInfo();
      if (info == null) {
        return;
      }
      // Shows the trimmed cashback text from the type's discount info, when there is any.
      OrderPreliminaryInfo.DiscountInfo discount = info.getCostForCrewGroup(crewType).getDiscountInfo();
      if ((discount != null) && (discount.getCashbackText() != null)) {
        String str = discount.getCashbackText();
        cashbackValue.setText(str.trim());
        cashbackValue.setVisibility(View.VISIBLE);
        cashbackImage.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Bus types, types without an estimate, the JaldaTo type id and partner types all clear the
     * price. A JaldaTo row returns and leaves the price views as they are. A FakeCrewType takes
     * the order's final-estimate flag before the price is formatted, so the "~" mark follows it.
     */
    private void bindEstimate(CrewType crewType) {
      if (crewType == null) {
        clearPrice();
        return;
      }

      if (crewType.isBusType()) {
        clearPrice();
        return;
      }

      if (crewType.isJaldaTo()) {
        return;
      }

      if (!crewType.needToShowEstimate()) {
        clearPrice();
        return;
      }

      if ((crewType.getCrewTypeId().intValue() == CrewTypeUtils.JALDA_TO_TYPE_ID) || (crewType.isPartnerType())) {
        clearPrice();
        return;
      }

      OrderFacade orderFacade = OrderFacade.getInstance();
      PaymentManager payment = PaymentManager.getInstance();
      OrderPreliminaryInfo info = orderFacade.getPreliminaryInfo();

      // This path returns before the placeholder step below, so placeholders are only hidden here.
      if (isEstimateUnavailable(orderFacade, info)) {
        hidePlaceholders();
        bindPriceNoEstimate(orderFacade, payment, crewType, info);
        return;
      }

      if ((crewType instanceof FakeCrewType)) {
        crewType.setEstimateIsFinal(orderFacade.isEstimateFinal());
      }

      if (info != null) {
        bindEstimatePrice(orderFacade, payment, crewType, info);
      }
      else {
        clearPrice();
      }
      // Runs after the prices are set, so the real views stay filled underneath the placeholders.
      if (priceVisible)
        showPlaceholders();
      else
        hidePlaceholders();
    }

    /**
     * Refills the shared cost list, then picks one of three layouts: crossed price when cashback
     * is available and a crossed sum exists, discounted price when only cashback is available, and
     * cost only otherwise.
     */
    private void bindEstimatePrice(OrderFacade orderFacade, PaymentManager payment, CrewType crewType, OrderPreliminaryInfo info)
    {
      costItems.clear();
      costItems.addAll(info.getCostItem());
      lastCost = 0.0D;

      OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(crewType);
      boolean hasCrossedSum = cost.isCrossedSumExists();
      if ((isCashbackAvailable(crewType)) && (hasCrossedSum))
        bindCrossedPrice(orderFacade, payment, crewType, info, cost);
      else if (isCashbackAvailable(crewType))
        bindPriceWithDiscount(orderFacade, payment, crewType, info, cost);
      else
        bindCostOnly(orderFacade, payment, crewType, cost);
    }

    /**
     * With both map icon options off, the default icon is used. Bus types use a fixed image in bus
     * mode. A row whose group list contains the selected type shows the selected icon. Otherwise
     * the first group member's icon is used, or the row's own icon with an adjusted margin when
     * the list is empty.
     */
    private void bindMapIcon(CrewType crewType)
    {
      if (crewType == null) return;

      CrewType selected = CrewTypeAdapter.this.getSelectedCrewType();
      OrderFacade orderFacade = OrderFacade.getInstance();
      if ((!orderFacade.isMapIconEnabled()) && (!orderFacade.isBusMapIconEnabled())) {
        setMapIconDefault(crewType);
        return;
      }

      // JaldaTo rows look at their subtypes, all others at their sibling types.
      List groupTypes;
      if (crewType.isJaldaTo())
        groupTypes = CrewTypeRepository.getInstance().getSubtypes(crewType);
      else {
        groupTypes = CrewTypeRepository.getInstance().getSiblingTypes(crewType);
      }

      if (crewType.isBusType()) {
        if (RouteManager.getState().isBusMode())
          this.iconView.setImageBitmap(CrewType.get3DImage(12));
        else
          setIconByType(crewType);
        return;
      }

      if (isInFavoriteList(selected, crewType, groupTypes)) {
        setIconByType(selected);
        return;
      }

      if ((!groupTypes.isEmpty()) && (groupTypes.get(0) != null)) {
        CrewType firstGroupType = (CrewType)groupTypes.get(0);
        if (firstGroupType.isBusType())
          setIconByType(firstGroupType);
        else
          setIconById(firstGroupType.getCrewMapIconId());
        return;
      }

      setIconMargin(crewType);
      setIconById(crewType.getCrewMapIconId());
    }

    private void setMapIconDefault(CrewType crewType) {
      if (OrderFacade.getInstance().isBusMapIconEnabled()) {
        if (crewType.isBusType())
          setIconByType(crewType);
        else {
          setIconById(crewType.getCrewMapIconId());
        }
      }

      else
        setIconById(crewType.getCrewMapIconId());
    }

    /**
     * Gives JaldaTo icons the small margin and others the crew type icon margin. Without a context
     * the bottom margin is 0.
     */
    private void setIconMargin(CrewType crewType)
    {
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)this.iconView.getLayoutParams();
      if (layoutParams == null) return;

      int marginRes = crewType.isJaldaTo() ? R.dimen.small_margin : R.dimen.crew_type_icon_margin;

      layoutParams.bottomMargin = ((int)(CrewTypeAdapter.this.context != null ? CrewTypeAdapter.this.context.getResources().getDimension(marginRes) : 0.0F));
      this.iconView.setLayoutParams(layoutParams);
    }

    /**
     * Only the first row gets a start margin. Other rows are set to 0, which clears a margin left
     * by an earlier bind.
     */
    private void setRootMargin(int position)
    {
      int margin = 0;
      if ((CrewTypeAdapter.this.context != null) && (position == 0)) {
        margin = (int)CrewTypeAdapter.this.context.getResources().getDimension(R.dimen.octa_2_margin);
      }

      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)this.rootView.getLayoutParams();
      if (layoutParams != null) {
        layoutParams.setMarginStart(margin);
        this.rootView.setLayoutParams(layoutParams);
      }
    }

    /**
     * Minutes are raised to at least 1, so an estimate in the past shows as 1. Anything above 15
     * hides the row, so an empty estimate, which yields 16, is never shown.
     */
    private void bindTime(CrewType crewType) {
      int minutes = getEstimateMinutes(crewType);
      minutes = Math.max(minutes, 1);
      if (minutes > 15.0F) {
        hideTimeViews();
        return;
      }
      String str = formatMinutes(minutes);
      this.departTime.setText(str);

      boolean flag = !str.isEmpty();

        this.departTime.setVisibility(true == flag ? View.VISIBLE : View.GONE);

        this.departTimeBack.setVisibility(true == flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Only views with a gradient background pulse. Each animator is kept so that it can be
     * cancelled later.
     */
    private void setAnimatedPlaceholder(View view, int colorRes)
    {
      if (view == null) {
        return;
      }
      Context context = CrewTypeAdapter.this.context;
      if (context == null) {
        return;
      }
      GradientDrawable gradientDrawable = ViewLayoutUtils.getBackgroundGradient(view);
      if (gradientDrawable != null)
        this.animators.add(ViewLayoutUtils.startColorPulse(context, gradientDrawable, colorRes));
    }

    /**
     * The steps read shared state in sequence: setBackground and setAlphaByType both test the
     * selection, which may update the repository's selection through resolveCrewType.
     */
    void bind(CrewType crewType, int position) {
      if (crewType == null) {
        return;
      }

      setClickListener(position);
      bindCrewType(crewType);
      bindDepartTime(crewType);
      bindEstimate(crewType);
      setBackground(crewType);
      setAlphaByType(crewType);
      bindCashback(crewType);
      setRootMargin(position);
    }

    /**
     * Parses the time as yyyyMMddHHmmss in the US locale, converts it through TimeProvider and
     * returns whole minutes from now. For example, 5 minutes 40 seconds ahead gives 5. A null
     * type, missing info or a parse failure gives 1; an empty estimate gives 16.
     */
    public int getEstimateMinutes(CrewType crewType) {
      if (crewType == null) {
        return 1;
      }
      OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
      if (info == null) {
        return 1;
      }
      String estimate = info.getCostForCrewGroup(crewType).getEstimatedSourceTime();
      if ((estimate == null) || (estimate.isEmpty())) {
        return 16;
      }
      try {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date estimateTime = dateFormat.parse(estimate);
        Date estimateLocalTime = TimeProvider.getInstance().convert(estimateTime);
        Date currentTime = new Date();
        long diffMs = estimateLocalTime.getTime() - currentTime.getTime();
        return (int)diffMs / 1000 / 60;
      } catch (ParseException e) {
        ErrorLogger.getInstance().logError(e);
        return 1;
      }
    }

    /**
     * Auction crews count as locked, so their tariff kind gives no reduced or increased badge.
     */
    private boolean isCrewTypeLocked(CrewType crewType) {
      OrderFacade orderFacade = OrderFacade.getInstance();
      if (orderFacade == null) return false;
      return orderFacade.isAuctionCrew(crewType);
    }

    private void clearPrice() {
      this.minPrice.setText(null);
      setPriceText(null);
    }

    /**
     * A cashless payment shows the plain formatted amount. Other payments insert the promo text
     * into MIN_COST_FORMAT and highlight it.
     */
    private void setPriceValue(OrderFacade orderFacade, PaymentManager paymentManager, double cost) {
      if (orderFacade.isCashlessPayment()) {
        String formattedStr = paymentManager.formatAmount(cost);
        this.minPrice.setText(formattedStr);
        return;
      }
      String source = paymentManager.getPromoText(cost);
      String promoText = String.format(CrewTypeAdapter.MIN_COST_FORMAT, source);

      CrewTypeAdapter.this.setHighlightedText(this.minPrice, promoText);
    }

    private String formatMinutes(int minutes) {
      if (CrewTypeAdapter.this.context == null) return "";

      String localized = CrewTypeAdapter.this.context.getString(R.string.time_minutes_abbr);

      // Strips , . : ; and - from the formatted text; for example, a result of "5 min." becomes "5
      // min".
      return String.format(localized, minutes).replaceAll("[,.:;-]", "");
    }

    private CrewType getFirstCrewType() {
      if ((CrewTypeAdapter.this.crewTypes == null) || (CrewTypeAdapter.this.crewTypes.isEmpty())) {
        return null;
      }
      return (CrewType)CrewTypeAdapter.this.crewTypes.get(0);
    }

    private OrderPreliminaryInfo getPreliminaryInfo() {
      OrderFacade orderFacade = OrderFacade.getInstance();
      if (orderFacade == null)
        return null;
      return orderFacade.getPreliminaryInfo();
    }

    /**
     * The price is shown when the minimum cost is positive, or when the cost is positive and the
     * final price is shown. With a minimum of 0, a cost of 200 and no final price, the view is
     * cleared. A cashless payment shows the cost or the minimum; preliminary mode shows the promo
     * text of the cost; otherwise the promo text of the minimum is shown.
     */
    private void bindCostOnly(OrderFacade orderFacade, PaymentManager paymentManager, CrewType crewType, OrderPreliminaryInfo.Cost cost) {
      double minCost = getMinCost(crewType);
      boolean preliminaryMode = orderFacade.isPreliminaryMode();
      boolean finalPriceShown = orderFacade.isFinalPriceShown();
      double costValue = cost.getCost();

      if ((minCost > 0.0D) || ((costValue > 0.0D) && (finalPriceShown))) {
        if (orderFacade.isCashlessPayment()) {
          Object[] arrayOfObject = new Object[1];
          arrayOfObject[0] = paymentManager.formatAmount(finalPriceShown ? costValue : minCost);

          String formattedStr = String.format(CrewTypeAdapter.MIN_COST_FORMAT, arrayOfObject);
          this.minPrice.setText(formattedStr);
        } else if (preliminaryMode) {
          String source = paymentManager.getPromoText(costValue);
          String promoText = String.format(CrewTypeAdapter.MIN_COST_FORMAT, source);

          CrewTypeAdapter.this.setHighlightedText(this.minPrice, promoText);
        } else {
          String source = paymentManager.getPromoText(minCost);
          String promoText = String.format(CrewTypeAdapter.MIN_COST_FORMAT, source);

          CrewTypeAdapter.this.setHighlightedText(this.minPrice, promoText);
        }
      } else {
        this.minPrice.setText(null);
      }
    }

    /**
     * Has a side effect: it may select the first listed type in the repository. This happens in
     * bus mode when the first type is fake, or outside bus mode when the given type has the
     * JaldaTo id and the first type is not fake.
     */
    private CrewType resolveCrewType(CrewType crewType) {
      CrewType firstCrewType = getFirstCrewType();
      if (firstCrewType == null) {
        return crewType;
      }
      boolean isFake = (crewType != null) && (crewType.getCrewTypeId().intValue() == CrewTypeUtils.JALDA_TO_TYPE_ID);

      if ((RouteManager.getState().isBusMode()) && (firstCrewType.isFake())) {
        CrewTypeRepository.getInstance().selectCrewType(firstCrewType);
        return firstCrewType;
      }

      if ((isFake) && (!RouteManager.getState().isBusMode()) && (!firstCrewType.isFake())) {
        CrewTypeRepository.getInstance().selectCrewType(firstCrewType);
        return firstCrewType;
      }

      return crewType;
    }

    /**
     * The mark is taken from the undiscounted cost. For a cost of 300 discounted to 270, with
     * discounts allowed, the main view shows "~" plus the promo text of 270 and the old-price view
     * shows "~" plus the promo text of 300. The cashless branch shows only the marked amount.
     */
    private void bindPriceWithDiscount(OrderFacade orderFacade, PaymentManager paymentManager, CrewType crewType, OrderPreliminaryInfo info, OrderPreliminaryInfo.Cost cost) {
      double costValue = cost.getCost();
      String mark = CrewTypeAdapter.this.estimateMark(costValue, crewType);
      double priceWithDiscount;
      if (orderFacade.isCashlessPayment()) {
        String formattedAmount = paymentManager.formatAmount(costValue);
        Object[] arguments = new Object[2];
        arguments[0] = mark;
        arguments[1] = formattedAmount;

        String withMark = String.format("%1$s%2$s", arguments);
        this.minPrice.setText(withMark);
      } else {
        priceWithDiscount = paymentManager.getFinalPriceForCrew(costValue, costValue, crewType);
        priceWithDiscount = paymentManager.getCrewPrice(crewType, info, priceWithDiscount);
        if ((priceWithDiscount != costValue) && (paymentManager.canShowDiscount())) {
          String promoOld = paymentManager.getPromoText(costValue);
          String promoNew = paymentManager.getPromoText(priceWithDiscount);

          Object[] arguments1 = new Object[2];
          arguments1[0] = mark;
          arguments1[1] = promoNew;

          String formatted = String.format("%1$s%2$s", arguments1);

          CrewTypeAdapter.this.setHighlightedText(this.minPrice, formatted);

          Object[] arguments2 = new Object[2];
          arguments2[0] = mark;
          arguments2[1] = promoOld;

          String oldPriceText = String.format("%1$s%2$s", arguments2);
          setPriceText(oldPriceText);
        } else {
          String promoText = paymentManager.getPromoText(costValue);

          String formatted = String.format("%1$s%2$s", mark, promoText);
          setHighlightedText(this.minPrice, formatted);
          setPriceText(null);
        }
      }
    }

    /**
     * The base is the crossed sum when it is positive, otherwise the cost. The discount is
     * computed from the cost, so a crossed sum of 350 with a cost and final price of 300 shows 300
     * as the new price and 350 as the old one.
     */
    private void bindCrossedPrice(OrderFacade orderFacade, PaymentManager paymentManager, CrewType crewType, OrderPreliminaryInfo info, OrderPreliminaryInfo.Cost cost) {
      double costValue = cost.getCrossedSum() > 0.0D ? cost.getCrossedSum() : cost.getCost();
      String mark = CrewTypeAdapter.this.estimateMark(costValue, crewType);
      double priceWithDiscount;
      if (orderFacade.isCashlessPayment()) {
        String formattedAmount = paymentManager.formatAmount(costValue);
        Object[] arguments = new Object[2];
        arguments[0] = mark;
        arguments[1] = formattedAmount;

        String withMark = String.format("%1$s%2$s", arguments);
        this.minPrice.setText(withMark);
      } else {
        priceWithDiscount = paymentManager.getFinalCrossedPrice(cost.getCost(), cost.getCost(), crewType);
        priceWithDiscount = paymentManager.getCrewPrice(crewType, info, priceWithDiscount);
        if ((priceWithDiscount != costValue) && (paymentManager.canShowDiscount())) {
          String promoOld = paymentManager.getPromoText(costValue);
          String promoNew = paymentManager.getPromoText(priceWithDiscount);

          Object[] arguments1 = new Object[2];
          arguments1[0] = mark;
          arguments1[1] = promoNew;

          String formatted = String.format("%1$s%2$s", arguments1);

          CrewTypeAdapter.this.setHighlightedText(this.minPrice, formatted);

          Object[] arguments2 = new Object[2];
          arguments2[0] = mark;
          arguments2[1] = promoOld;

          String oldPriceText = String.format("%1$s%2$s", arguments2);
          setPriceText(oldPriceText);
        } else {
          String promoText = paymentManager.getPromoText(costValue);

          String formatted = String.format("%1$s%2$s", mark, promoText);
          setHighlightedText(this.minPrice, formatted);
          setPriceText(null);
        }
      }
    }

    /**
     * A super group row gets the badge when the selected NORMAL or SUPER_GROUP type resolves to
     * this row through resolveNonSpecialType and the selected type's tariff kind is REDUCED.
     */
    private boolean isSuperGroupReduced(CrewType crewType, OrderPreliminaryInfo info) {
      CrewType selected = CrewTypeAdapter.this.getSelectedCrewType();
      if (selected == null) {
        return false;
      }
      if (!isSelectableGroup(selected)) {
        return false;
      }
      CrewTypeRepository crewTypeRepository = CrewTypeRepository.getInstance();
      if (crewTypeRepository == null) {
        return false;
      }
      CrewType resolvedType = crewTypeRepository.resolveNonSpecialType(selected);
      if (resolvedType == null) {
        return false;
      }
      OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(selected);
      if (cost == null) {
        return false;
      }
      return (resolvedType.equals(crewType)) && (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED);
    }

    /**
     * Mirrors isSuperGroupReduced, but checks for the INCREASED tariff kind.
     */
    private boolean isSuperGroupIncreased(CrewType crewType, OrderPreliminaryInfo info) {
      CrewType selected = CrewTypeAdapter.this.getSelectedCrewType();
      if (selected == null) {
        return false;
      }
      if (!isSelectableGroup(selected)) {
        return false;
      }
      CrewTypeRepository crewTypeRepository = CrewTypeRepository.getInstance();
      if (crewTypeRepository == null) {
        return false;
      }
      CrewType resolvedType = crewTypeRepository.resolveNonSpecialType(selected);
      if (resolvedType == null) {
        return false;
      }
      OrderPreliminaryInfo.Cost cost = info.getCostForCrewGroup(selected);
      if (cost == null) {
        return false;
      }
      return (resolvedType.equals(crewType)) && (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED);
    }

    /**
     * Also hides the discount placeholder, so a row without a time does not keep it.
     */
    private void hideTimeViews() {
      this.departTime.setText(null);
      this.departTime.setVisibility(View.GONE);
      this.departTimeBack.setVisibility(View.GONE);
      this.priceWithDiscountPlaceholder.setVisibility(View.GONE);
    }

    private void hidePlaceholders() {
      // Does nothing when no pulse was started. Otherwise it cancels the pulses, hides the
      // placeholders and makes the real price views and the badge visible again.
      if (this.animators.isEmpty()) return;
      for (ValueAnimator animator : (List<ValueAnimator>) this.animators) {
        if (animator != null)
          animator.cancel();
      }
      this.animators.clear();
      this.minPricePlaceholder.setVisibility(View.GONE);
      this.priceWithDiscountPlaceholder.setVisibility(View.GONE);
      this.iconPlaceholder.setVisibility(View.GONE);
      this.minPrice.setVisibility(View.VISIBLE);
      this.priceWithDiscount.setVisibility(View.VISIBLE);
      this.incIcon.setVisibility(View.VISIBLE);
      animating = false;
    }

    private void strikeThroughPrice() {
      // OR-s bit 16 into the existing paint flags and keeps the other flags.
      this.priceWithDiscount.setPaintFlags(16 | this.priceWithDiscount.getPaintFlags());
    }

    private boolean isSpecialUnavailable(CrewType crewType) {
      return (crewType != null) && (crewType.isJaldaTo()) && (!JaldaToOrderManager.getInstance().isJaldaToAvailable());
    }

    private boolean isSelected(CrewType crewType) {
      if (crewType == null) {
        return false;
      }
      CrewType selected = CrewTypeAdapter.this.getSelectedCrewType();

      // A selection that is not in the list is first passed through resolveCrewType, which may
      // replace it with the first listed type.
      return isSameCrewId(crewType, !isInList(selected) ? resolveCrewType(selected) : selected);
    }

    private boolean isSelectableGroup(CrewType crewType) {
      return (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL)
          || (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP);
    }

    /**
     * Rows inside a super group must match both name and id. For example, two members with the
     * same id but different names are told apart. Other rows compare the id only.
     */
    private boolean isSameCrewId(CrewType crewType, CrewType first) {
      if (crewType.isInSuperGroup()) {
        return (first != null)
            && (first.getName().equals(crewType.getName()))
            && (first.getCrewTypeId().equals(crewType.getCrewTypeId()));
      }
      return (first != null) && (crewType.getCrewTypeId().equals(first.getCrewTypeId()));
    }

    private boolean isEstimateUnavailable(OrderFacade orderFacade, OrderPreliminaryInfo info) {
      // With no info, no order, or a locked price, bindEstimate falls back to the minimum price.
      return (info == null) || (!orderFacade.isOrderAvailable()) || (orderFacade.isPriceLocked());
    }
  }

  /**
   * A new selection gets onSelectionReset followed by onTypeChosen, and a repeated one gets
   * onTypeChanged.
   */
  public static abstract interface Listener
  {
    public abstract void onTypeChosen(CrewType crewType);

    public abstract void onSelectionReset();

    public abstract void onTypeChanged(CrewType crewType);
  }
}
