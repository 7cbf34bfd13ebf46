/*
 * Shows one crew group's details inside a scroll view: its name, picture, minimum and estimated
 * price, cars, tariff description as plain text or HTML, a "more" link and a banner for raised,
 * lowered, prize or auction tariffs. The inflated child views are looked up once at construction,
 * and bindData then refills every section from crewType. Prices and banners come from singleton
 * state in OrderFacade, PaymentManager and JaldaToOrderManager, so the result depends on what
 * those hold at bind time. Scroll position is pushed to the pager listener on attach, on each
 * scroll and after a delayed refresh that follows every bind. Taps on the tariff banner reach
 * TariffClickListener after a short delay.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import app.auth.AuthManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.utils.UrlOpener;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.view.base.BaseCrewView;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;

import app.settings.CrewTypeRepository;

import app.order.OrderFacade;

import app.payments.PaymentManager;

import app.melmeza.JaldaToOrderManager;

import app.radius.TaxiCompanyRepository;

import location.LocationProvider;

/**
 * Rebinding is idempotent per section: each update method sets or clears its own views, so the
 * same instance can be reused for another crew type.
 */
public class CrewGroupDetailView extends BaseCrewView {

    private final boolean hasData = false;
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow; it gates bindData and every
     * scroll report.
     */
    private boolean attached;

    // -------------------------------- Views----------------------------------------
    private TextView crewGroupName;
    private TextView currentPrice;
    private TextView minPrice;
    private TextView priceWithDiscount;
    private ImageView crewTypeImage;
    private WebView tariffHtmlDesc;
    private TextView tariffCars;
    private View tariffChangeClickable;
    private TextView tariffDesc;
    private ImageView incImageView;
    private TextView tariffIncMsg;
    private TextView tariffIncComment;
    private TextView tariffIncMore;
    private ImageView tariffIncMoreIcon;
    private NestedScrollView crewGroupScroll;
    private ProgressBar imageLoadWaitBar;
    private ProgressBar pageLoadBar;
    private Group tariffIncGroup;
    private View contentBackground;
    private ImageView infoImageView;
    private CrewGroupPagerView.CrewGroupPagerListener listener;
    private TariffClickListener tariffClickListener;

    /**
     * The layout is inflated and the view fields are filled here, so the fields are non-null once
     * the constructor returns.
     */
    public CrewGroupDetailView(final Context context) {
        super(context);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Must be set before notifyScrollState, which returns without reporting while attached is
        // false.
        attached = true;
        notifyScrollState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before super so scroll callbacks raised during detach are no longer reported.
        attached = false;
        super.onDetachedFromWindow();
    }

    /**
     * Does nothing while crewType is null or the view is detached, so a caller that binds too
     * early has to bind again after attaching.
     */
    @Override
    public void bindData() {
        if (crewType != null && attached) {
            // Order matters: updateMinPrice runs before updatePrices, so the price update can
            // still hide minPrice. Swapping them changes which visibility wins.
            updateName();
            updateImage();
            updateMinPrice();
            updatePrices();
            updateCars();
            updateTariffDescription();
            updateMoreLink();
            updateTariffIncrease();
            // 250 ms later the text views are invalidated, the scroll is reset to the top and the
            // scroll state is reported against the new content.
            postDelayed(this::invalidateViews, 250L);
        }
    }

    /**
     * Only starts an animation when the requested state differs from the current visibility; the
     * animation changes scale alone and never visibility.
     */
    public void setImageVisible(boolean visible) {
        if (visible && crewTypeImage.getVisibility() != View.VISIBLE) {
            animateScale(crewTypeImage, true);
        } else if (!visible && crewTypeImage.getVisibility() == View.VISIBLE) {
            animateScale(crewTypeImage, false);
        }
    }

    /**
     * Receives scroll reports from notifyScrollState.
     */
    public void setListener(CrewGroupPagerView.CrewGroupPagerListener listener) {
        this.listener = listener;
    }

    /**
     * Called from invokeTariffClick when the tariff banner is tapped.
     */
    public void setTariffClickListener(TariffClickListener tariffClickListener) {
        this.tariffClickListener = tariffClickListener;
    }

    /**
     * Inflation comes first because bindViews looks up the inflated children, and the scroll
     * listener and over-scroll setup both need crewGroupScroll.
     */
    private void init() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_crew_group_detail_common_info_view, this, true);

        bindViews();
        setupScrollListener();
        configureOverScroll(crewGroupScroll);
    }

    /**
     * The tapped view is ignored; the tariffs screen is always launched with this view's context.
     */
    private void openTariffs(View v) {
        TariffsActivity.launch(getContext());
    }

    /**
     * True when crewType is set and its HTML tariff text is non-empty; this picks the WebView path
     * in updateTariffDescription.
     */
    private boolean hasHtmlTariffInfo() {
        return crewType != null && !TextUtils.isEmpty(crewType.getHtmlTariffInfo());
    }

    /**
     * Each id must exist in the inflated layout, otherwise the matching field is null and the
     * first update that uses it throws.
     */
    private void bindViews() {
        crewGroupName = findViewById(R.id.crew_group_name);
        currentPrice = findViewById(R.id.current_price);
        minPrice = findViewById(R.id.min_price);
        priceWithDiscount = findViewById(R.id.price_with_discount);
        crewTypeImage = findViewById(R.id.crew_type_image);
        tariffCars = findViewById(R.id.tariff_cars);
        tariffChangeClickable = findViewById(R.id.tariff_change_clickable);
        tariffDesc = findViewById(R.id.tariff_desc);
        incImageView = findViewById(R.id.inc_image_view);
        tariffIncMsg = findViewById(R.id.tariff_inc_msg);
        tariffIncComment = findViewById(R.id.tariff_inc_comment);
        crewGroupScroll = findViewById(R.id.crew_group_scroll);
        tariffHtmlDesc = findViewById(R.id.tariff_html_desc);
        tariffIncMore = findViewById(R.id.tariff_inc_more);
        tariffIncMoreIcon = findViewById(R.id.tariff_inc_more_icon);
        imageLoadWaitBar = findViewById(R.id.image_load_wait_bar);
        pageLoadBar = findViewById(R.id.page_load_bar);
        tariffIncGroup = findViewById(R.id.tariff_inc_group);
        contentBackground = findViewById(R.id.content_background);
        infoImageView = findViewById(R.id.info_image_view);
    }

    private void updateName() {
        if (crewType != null) {
            crewGroupName.setText(crewType.getName());
        }
    }

    /**
     * Both branches need bonus payment enabled; when it is off, the price views keep whatever a
     * previous bind put there. A crossed sum on this crew's cost selects the discount variant;
     * with no preliminary info nothing changes.
     */
    private void updatePrices() {
        final OrderFacade facade = OrderFacade.getInstance();
        final OrderPreliminaryInfo preliminaryInfo = facade.getPreliminaryInfo();
        if (preliminaryInfo != null) {
            final boolean hasCrossedSum = preliminaryInfo.getCostForCrewGroup(crewType).isCrossedSumExists();
            if (isBonusPaymentEnabled() && hasCrossedSum) {
                updatePricesWithDiscount();
            } else if (isBonusPaymentEnabled()) {
                updatePricesNoDiscount();
            }
        }
    }

    /**
     * Same flow as updatePricesNoDiscount, except the base cost is the crossed sum when that is
     * positive.
     */
    private void updatePricesWithDiscount() {
        if (crewType == null) {
            return;
        }
        // The early exits hide minPrice and priceWithDiscount but leave currentPrice text and
        // color untouched.
        if ((JaldaToOrderManager.getInstance().isActive() || (crewType != null && crewType.isJaldaTo())) && isDestinationAddrsFilled()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            priceWithDiscount.setVisibility(View.GONE);
            return;
        }
        if (crewType != null && crewType.isBusType()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            priceWithDiscount.setVisibility(View.GONE);
            return;
        }
        if (crewType != null && !crewType.needToShowEstimate()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            priceWithDiscount.setVisibility(View.GONE);
            return;
        }
        if (JaldaToOrderManager.getInstance().isActive() && isDestinationAddrsFilled()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            priceWithDiscount.setVisibility(View.GONE);
            return;
        }
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final OrderFacade facade = OrderFacade.getInstance();
        OrderPreliminaryInfo preliminaryInfo = facade.getPreliminaryInfo();
        // Before a usable estimate exists (no info, destinations not filled or cost not ready),
        // the current price is blanked and the struck-through price hidden.
        if (preliminaryInfo == null || !isDestinationAddrsFilled() || !facade.isPreliminaryCostReady()) {
            currentPrice.setText(null);
            priceWithDiscount.setVisibility(View.GONE);
        } else {
            // Without a phone the price is blanked and the method stops, so the strike flag and
            // text color keep their earlier values.
            if (!AuthManager.getInstance().hasPhone()) {
                currentPrice.setText(null);
                return;
            }
            // The final flag is copied onto a FakeCrewType before estimatePrefix reads
            // isEstimateIsFinal, so the "~" prefix matches the facade.
            if (crewType instanceof FakeCrewType) {
                ((FakeCrewType) crewType).setEstimateIsFinal(facade.isEstimateFinal());
            }

            OrderPreliminaryInfo.Cost crewCost = preliminaryInfo.getCostForCrewGroup(crewType);
            // Example: crossed sum 500 and cost 420 give cost 500; crossed sum 0 and cost 420 give
            // 420.
            final double cost = crewCost.getCrossedSum() > 0 ? crewCost.getCrossedSum() : crewCost.getCost();
            String costUnit = estimatePrefix(cost);

            // The strike-through flag is cleared first so a reused view does not keep it from an
            // earlier bind; it is set again only when a discount is shown.
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            // Plain amount mode prints the formatted amount with no discount comparison, and
            // priceWithDiscount is left as it was.
            if (facade.isPlainAmountMode()) {
                currentPrice.setText(String.format("%1$s%2$s", costUnit, paymentManager.formatAmount(cost)));
            } else {
                // The crew cost goes in as both arguments; the result then goes to getCrewPrice,
                // whose value is compared with cost to decide whether a discount is shown.
                final double finalPrice =
                        paymentManager.getFinalPriceForCrew(crewCost.getCost(), crewCost.getCost(), crewType);
                final double crewPrice = paymentManager.getCrewPrice(crewType, preliminaryInfo, finalPrice);
                // Example: cost 500 and crewPrice 450 with discounts allowed show the promo text
                // of 500 struck through above the promo text of 450; equal values show only the
                // promo text of cost.
                if ((crewPrice != cost) && paymentManager.canShowDiscount()) {
                    String priceWithDiscountStr = paymentManager.getPromoText(cost);
                    if (crewType != null && crewType.needToShowEstimate()) {
                        priceWithDiscount.setText(String.format("%1$s%2$s", costUnit, priceWithDiscountStr));
                        priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        priceWithDiscount.setVisibility(View.VISIBLE);
                    } else {
                        priceWithDiscount.setText(null);
                        priceWithDiscount.setVisibility(View.GONE);
                    }
                    currentPrice.setText(String.format("%1$s%2$s", costUnit, paymentManager.getPromoText(crewPrice)));
                } else {
                    currentPrice.setText(String.format("%1$s%2$s", costUnit, paymentManager.getPromoText(cost)));
                    priceWithDiscount.setText(null);
                    priceWithDiscount.setVisibility(View.GONE);
                }
            }

            // Increase and decrease come from this crew's tariff kind and are mutually exclusive,
            // since one value is compared with two constants.
            final boolean isIncrease = crewCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            final boolean isDecrease = crewCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
            // A prize trip counts only when the tariff is neither increased nor reduced, so
            // increase and decrease take precedence.
            final boolean isPrizeTrip = preliminaryInfo.isPrize() && isPrizeTaxi(crewType) && !isIncrease && !isDecrease;
            // Accent color marks prize, increased or reduced prices unless the facade disables
            // highlighting for this crew; every other case resets to the normal color so a rebound
            // view never keeps the accent.
            if (getContext() != null && !facade.isPriceHighlightDisabled(crewType)) {
                if (isPrizeTrip || isIncrease || isDecrease) {
                    this.currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
                } else {
                    this.currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
                }
            } else if (getContext() != null) {
                this.currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            }
        }
    }

    /**
     * Uses the plain cost every time and ignores any crossed sum; otherwise the steps match
     * updatePricesWithDiscount.
     */
    private void updatePricesNoDiscount() {
        if ((JaldaToOrderManager.getInstance().isActive() || (crewType != null && crewType.isJaldaTo())) && isDestinationAddrsFilled()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            priceWithDiscount.setVisibility(View.GONE);
            return;
        }
        if (crewType != null && crewType.isBusType()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            priceWithDiscount.setVisibility(View.GONE);
            return;
        }
        if (crewType != null && !crewType.needToShowEstimate()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            priceWithDiscount.setVisibility(View.GONE);
            return;
        }
        if (JaldaToOrderManager.getInstance().isActive() && isDestinationAddrsFilled()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            priceWithDiscount.setVisibility(View.GONE);
            return;
        }
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final OrderFacade facade = OrderFacade.getInstance();
        final OrderPreliminaryInfo preliminaryInfo = facade.getPreliminaryInfo();
        if (preliminaryInfo == null || !isDestinationAddrsFilled() || !facade.isPreliminaryCostReady()) {
            currentPrice.setText(null);
            priceWithDiscount.setVisibility(View.GONE);
        } else {
            if (!AuthManager.getInstance().hasPhone()) {
                currentPrice.setText(null);
                return;
            }
            if (crewType instanceof FakeCrewType) {
                ((FakeCrewType) crewType).setEstimateIsFinal(facade.isEstimateFinal());
            }

            final OrderPreliminaryInfo.Cost crewCost = preliminaryInfo.getCostForCrewGroup(crewType);
            // Example: cost 420 with a crossed sum of 500 still shows 420 here.
            final double cost = crewCost.getCost();
            String costUnit = estimatePrefix(cost);

            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            if (facade.isPlainAmountMode()) {
                currentPrice.setText(String.format("%1$s%2$s", costUnit, paymentManager.formatAmount(cost)));
            } else {
                final double finalPrice =
                        paymentManager.getFinalPriceForCrew(crewCost.getCost(), crewCost.getCost(), crewType);
                final double crewPrice = paymentManager.getCrewPrice(crewType, preliminaryInfo, finalPrice);
                if ((crewPrice != cost) && paymentManager.canShowDiscount()) {
                    String priceWithDiscountStr = paymentManager.getPromoText(cost);
                    if (crewType != null && crewType.needToShowEstimate()) {
                        priceWithDiscount.setText(String.format("%1$s%2$s", costUnit, priceWithDiscountStr));
                        priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        priceWithDiscount.setVisibility(View.VISIBLE);
                    } else {
                        priceWithDiscount.setText(null);
                        priceWithDiscount.setVisibility(View.GONE);
                    }
                    currentPrice.setText(String.format("%1$s%2$s", costUnit, paymentManager.getPromoText(crewPrice)));
                } else {
                    currentPrice.setText(String.format("%1$s%2$s", costUnit, paymentManager.getPromoText(cost)));
                    priceWithDiscount.setText(null);
                    priceWithDiscount.setVisibility(View.GONE);
                }
            }

            final boolean isIncrease = crewCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            final boolean isDecrease = crewCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
            final boolean isPrizeTrip = preliminaryInfo.isPrize() && isPrizeTaxi(crewType) && !isIncrease && !isDecrease;
            if (getContext() != null && !facade.isPriceHighlightDisabled(crewType)) {
                if (isPrizeTrip || isIncrease || isDecrease) {
                    this.currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
                } else {
                    this.currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
                }
            } else if (getContext() != null) {
                this.currentPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            }

        }
    }

    /**
     * Fills the "from" minimum price line, or clears or hides it. Runs before updatePrices in
     * bindData.
     */
    private void updateMinPrice() {
        // JaldaTo and bus types clear the text only; visibility is left as the layout or a
        // previous bind set it.
        if (crewType != null && (crewType.isJaldaTo() || crewType.isBusType())) {
            minPrice.setText(null);
        } else if (crewType != null && !crewType.needToShowEstimate()) {
            minPrice.setText(null);
        } else if (OrderFacade.getInstance().getCreatedOrder() != null
                && OrderFacade.getInstance().getPreliminaryInfo() != null
                && OrderFacade.getInstance().getPreliminaryInfo().getCostForCrewGroup(crewType).getCost() > 0
                && OrderFacade.getInstance().isMinCostHidden()){
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
        }
        else {
            AddressBeforeCreating destinationAddress =
                    OrderFacade.getInstance()
                            .getOrderData()
                            .getDestinationAddress();
            // With a filled destination (or active JaldaTo mode) the line is hidden, leaving the
            // estimated price views to show the cost.
            if ((JaldaToOrderManager.getInstance().isActive() || destinationAddress != null)
                    && isDestinationAddrsFilled()) {
                minPrice.setText(null);
                minPrice.setVisibility(View.GONE);
            } else {
                final PaymentManager paymentManager = PaymentManager.getInstance();
                final int currentCrewTypeId = CrewTypeRepository.getInstance().getCurrentCrewTypeId();
                final double min;
                // Each of the four cases needs bonus payment enabled; the last two also need cost
                // correction enabled. Matching any of them runs the base minimum through the
                // facade's correction, otherwise the raw minimum is used.
                if ((OrderFacade.getInstance().hasSelectedCrewType() && isBonusPaymentEnabled() && (crewType != null && crewType.getCrewTypeId() == currentCrewTypeId))
                        || (OrderFacade.getInstance().hasSpecialCost(crewType) && isBonusPaymentEnabled())
                        || (OrderFacade.getInstance().isAuction(crewType) && paymentManager.isCostCorrectionEnabled() && isBonusPaymentEnabled())
                        || (OrderFacade.getInstance().hasCostCorrection(crewType) && paymentManager.isCostCorrectionEnabled() && isBonusPaymentEnabled())) {
                    min = OrderFacade.getInstance().getCorrectedMinCost(getMinCost(), crewType);
                } else {
                    min = getMinCost();
                }
                // Stays 0 when no preliminary info exists, which makes the bonus and bonus-trip
                // fallbacks below fail.
                double cost = 0;
                final boolean isBonusTrip = OrderFacade.getInstance().isBonusTrip();
                final boolean isAuction = crewType != null && crewType.canUseAuctionOrders();
                final OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
                if (info != null) {
                    cost = info.getCostForCrewGroup(crewType)
                            .getCost();
                }
                // Used only as the auction fallback test below; the text still shows the
                // preliminary cost.
                final double auctionCost = paymentManager.getAuctionCostForCrew(crewType);

                // Plain amount mode always sets the text, even when min is 0, and does not touch
                // visibility.
                if (OrderFacade.getInstance().isPlainAmountMode()) {
                    String minPriceText = String.format(
                            TaxophoneApplication.instance()
                                    .getString(R.string.available_crew_minimal_cost_format_from),
                            PaymentManager.getInstance()
                                    .formatAmount(min));
                    minPrice.setText(minPriceText);
                } else if (min > 0) {
                    final String minPriceText = String.format(
                            TaxophoneApplication.instance()
                                    .getString(R.string.available_crew_minimal_cost_format_from),
                            paymentManager.getPromoText(min));
                    minPrice.setText(minPriceText);
                    minPrice.setVisibility(View.VISIBLE);
                } else if ((isBonusPaymentEnabled() && cost > 0)
                        || (isBonusTrip && cost > 0)
                        || (isAuction && auctionCost > 0)) {
                    String minPriceText = String.format(
                            TaxophoneApplication.instance()
                                    .getString(R.string.available_crew_minimal_cost_format_from),
                            paymentManager.getPromoText(cost));
                    minPrice.setText(minPriceText);
                } else {
                    minPrice.setText(null);
                    minPrice.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The first block sets visibility from whether the cars text is empty; the second decides
     * whether any text is shown, and it hides the view again when it clears the text.
     */
    private void updateCars() {
        if(crewType != null && (crewType.getCars() == null || crewType.getCars().isEmpty())) {
            tariffCars.setText(null);
            tariffCars.setVisibility(View.GONE);
        } else {
            tariffCars.setVisibility(View.VISIBLE);
        }

        // && binds tighter than ||, so text is set for any non-JaldaTo crew, or for every crew
        // while JaldaTo mode is active.
        if (crewType != null && !crewType.isJaldaTo()
                || JaldaToOrderManager.getInstance().isActive()) {
            tariffCars.setText(crewType.getCars());
        } else {
            tariffCars.setText(null);
            tariffCars.setVisibility(View.GONE);
        }
    }

    /**
     * The progress bar is shown first and hidden by whichever load callback fires, or right away
     * when there is nothing to load.
     */
    private void updateImage() {
        imageLoadWaitBar.setVisibility(View.VISIBLE);
        // Assumes getImgPath is non-null; an empty path takes the else branch.
        if (crewType != null && !crewType.getImgPath().isEmpty()) {
            Context context = getContext();
            // Falls back to the application context for Glide when the view has none.
            if (context == null) {
                context = TaxophoneApplication.instance();
            }

            // Example: a 1080 px wide screen gives w = 972 and h = 729, the size Glide decodes the
            // image to.
            final int w = (int) (ScreenUtils.getScreenWidth() * 0.9f);
            final int h = (int) (w * 0.75f);

            Glide.with(context)
                    .load(crewType.getImgPath())
                    .override(w, h)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(final GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
                            if (imageLoadWaitBar != null) {
                                imageLoadWaitBar.setVisibility(View.GONE);
                            }
                            crewTypeImage.setVisibility(View.GONE);
                            // Returning false lets Glide continue its normal failure handling on
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource) {
                            // This animates the scale and then makes the image visible again, so
                            // an image hidden by an earlier failure shows up.
                            setImageVisible(true);
                            crewTypeImage.setVisibility(View.VISIBLE);
                            if (imageLoadWaitBar != null) {
                                imageLoadWaitBar.setVisibility(View.GONE);
                            }
                            // Returning false lets Glide set the drawable on crewTypeImage itself.
                            return false;
                        }
                    })
                    .into(crewTypeImage);
        } else {
            crewTypeImage.setVisibility(View.GONE);
            imageLoadWaitBar.setVisibility(View.GONE);
            setImageVisible(false);
        }
    }

    /**
     * HTML tariff info wins over the per-km text; the content background is shown whenever either
     * is shown and hidden when neither exists.
     */
    private void updateTariffDescription() {
        if (hasHtmlTariffInfo()) {
            setupWebView();
            tariffHtmlDesc.setVisibility(View.VISIBLE);
            tariffDesc.setVisibility(View.GONE);
            contentBackground.setVisibility(View.VISIBLE);
        } else {
            tariffDesc.setVisibility(View.VISIBLE);
            tariffHtmlDesc.setVisibility(View.GONE);
            if (crewType != null && crewType.getMinCostForKmFormat() != null && !crewType.getMinCostForKmFormat().isEmpty()) {
                tariffDesc.setText(crewType.getMinCostForKmFormat());
                contentBackground.setVisibility(View.VISIBLE);
            } else {
                tariffDesc.setVisibility(View.GONE);
                contentBackground.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The link shows only when there is some tariff text (plain or HTML) and hasVtmTariffComment
     * is true; the click listener is removed otherwise so a hidden link cannot fire.
     */
    private void updateMoreLink() {
        if (crewType != null
                && (!TextUtils.isEmpty(crewType.getMinCostForKmFormat()) || !TextUtils.isEmpty(crewType.getHtmlTariffInfo()))
                && hasVtmTariffComment()) {
            tariffIncMore.setText(R.string.crew_type_more_link);
            tariffIncMoreIcon.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_attrs_more));
            tariffIncMore.setVisibility(View.VISIBLE);
            tariffIncMoreIcon.setVisibility(View.VISIBLE);
            tariffIncMore.setOnClickListener(this::openTariffs);
        } else {
            tariffIncMore.setVisibility(View.GONE);
            tariffIncMoreIcon.setVisibility(View.GONE);
            tariffIncMore.setOnClickListener(null);
        }
    }

    /**
     * Goes by the company phone for the current VTM info, not by a comment text: a non-empty phone
     * returns true.
     */
    private boolean hasVtmTariffComment() {
        final VtmInfo vtm = LocationProvider.getInstance()
                .getCurrentVtmInfo();
        final String tariffComment = TaxiCompanyRepository.getInstance().getCompanyPhone(vtm);
        return !TextUtils.isEmpty(tariffComment);
    }

    /**
     * Builds the tariff banner. No preliminary info, active JaldaTo mode or a bus type hide the
     * whole banner, and in those cases the message text and click handler are left unchanged.
     */
    private void updateTariffIncrease() {
        final OrderFacade orderFacade = OrderFacade.getInstance();
        final OrderPreliminaryInfo preliminaryInfo = orderFacade.getPreliminaryInfo();
        if (preliminaryInfo == null) {
            tariffIncGroup.setVisibility(View.GONE);
            incImageView.setVisibility(View.GONE);
            tariffIncComment.setVisibility(View.GONE);
        }  else if (JaldaToOrderManager.getInstance().isActive()) {
            tariffIncGroup.setVisibility(View.GONE);
            incImageView.setVisibility(View.GONE);
            tariffIncComment.setVisibility(View.GONE);
        } else if (crewType != null && crewType.isBusType()) {
            tariffIncGroup.setVisibility(View.GONE);
            incImageView.setVisibility(View.GONE);
            tariffIncComment.setVisibility(View.GONE);
        } else {
            final OrderPreliminaryInfo.Cost costForCrew = preliminaryInfo.getCostForCrewGroup(crewType);
            final boolean isAuction = orderFacade.isAuction(crewType);
            // Inside SelectCrewActivity the prize state follows the user's selection in the
            // facade; elsewhere it follows the preliminary info. Both paths first need
            // isPrizeTaxi.
            final boolean isPrizeTrip = (isPrizeTaxi(crewType) && (getContext() instanceof SelectCrewActivity))
                    ? orderFacade.isPrizeTripSelected()
                    : (isPrizeTaxi(crewType) && preliminaryInfo.isPrize());
            final boolean isIncrease = costForCrew.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            final boolean isDecrease = costForCrew.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
            // The banner shows when any of increase, decrease, prize trip or auction holds.
            final boolean isTariffOrPrize = isIncrease || isDecrease || isPrizeTrip || isAuction;
            tariffIncGroup.setVisibility(isTariffOrPrize ? View.VISIBLE : View.GONE);
            // The subtitle and icon show when the banner has a tariff comment or is a prize trip;
            // the message then gets no padding.
            if (isTariffOrPrize && (!TextUtils.isEmpty(getTariffComment()) || isPrizeTrip)) {
                tariffIncComment.setText(R.string.crew_type_more_subtitle);
                tariffIncComment.setVisibility(View.VISIBLE);
                incImageView.setVisibility(View.VISIBLE);
                tariffIncMsg.setPaddingRelative(0, 0, 0, 0);
            } else {
                tariffIncComment.setVisibility(View.GONE);
                // INVISIBLE keeps the icon's space in the layout; vertical normal_margin padding
                // goes on the message only for plain increase or decrease.
                incImageView.setVisibility(View.INVISIBLE);
                final int padding = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                if (isIncrease || isDecrease) {
                    tariffIncMsg.setPaddingRelative(0, padding, 0, padding);
                } else {
                    tariffIncMsg.setPaddingRelative(0, 0, 0, 0);
                }
            }
            // Auction wins and forces the auction subtitle visible, overriding the hide above. The
            // prize-flagged branch comes next, then plain increase or decrease.
            if (isAuction) {
                tariffIncMsg.setText(R.string.auction_tariff_msg);
                tariffIncComment.setText(R.string.crew_type_detail_auction_info);
                tariffIncComment.setVisibility(View.VISIBLE);
            } else if (preliminaryInfo.isPrize()) {
                if (isPrizeTrip) {
                    tariffIncMsg.setText(R.string.prize_trip_title);
                    tariffIncComment.setText(R.string.crew_type_prize_more_subtitle);
                } else if (isIncrease) {
                    tariffIncMsg.setText(R.string.tariff_increased_dialog_title);
                    tariffIncComment.setText(R.string.crew_type_more_subtitle);
                    tariffIncComment.setVisibility(View.VISIBLE);
                } else if (isDecrease) {
                    tariffIncMsg.setText(R.string.tariff_decreased_dialog_title);
                    tariffIncComment.setText(R.string.crew_type_more_subtitle);
                    tariffIncComment.setVisibility(View.VISIBLE);
                }
                else {
                    // Prize info exists but this crew has no prize, increase or decrease, so the
                    // subtitle is cleared and hidden.
                    tariffIncComment.setText(null);
                    tariffIncComment.setVisibility(View.GONE);
                }
            } else if (isIncrease) {
                tariffIncMsg.setText(R.string.tariff_increased_dialog_title);
            } else if (isDecrease) {
                tariffIncMsg.setText(R.string.tariff_decreased_dialog_title);
            }
            // Icon priority matches the message order: auction, prize, increase, decrease; with
            // none of these the image is cleared.
            if (OrderFacade.getInstance().isAuction(crewType)) {
                final Drawable image =
                        BitmapUtils.getDrawable(getContext(),R.drawable.ic_auction);
                incImageView.setImageDrawable(image);
            } else if (isPrizeTrip) {
                final Drawable image =
                        BitmapUtils.getDrawable(getContext(),R.drawable.ic_tariff_prize);
                incImageView.setImageDrawable(image);
            } else if (isIncrease) {
                final Drawable image =
                        BitmapUtils.getDrawable(getContext(),R.drawable.icon_tariff_increased);
                incImageView.setImageDrawable(image);
            } else if (isDecrease) {
                final Drawable image =
                        BitmapUtils.getDrawable(getContext(),R.drawable.icon_tariff_decreased);
                incImageView.setImageDrawable(image);
            } else {
                incImageView.setImageBitmap(null);
            }
            // Clickability follows whether a tariff comment exists, yet the listener is always
            // attached; postTariffClick checks the conditions again on each tap.
            final String tariffComment = getTariffComment();
            tariffChangeClickable.setClickable(tariffComment != null);
            tariffChangeClickable.setEnabled(tariffComment != null);
            tariffChangeClickable.setOnClickListener(
                    v -> postTariffClick(isTariffOrPrize, tariffComment, v));
        }
    }

    /**
     * Enables JavaScript and DOM storage, pinch zoom without on-screen controls, a wide viewport
     * and no caching. An initial scale of 0 lets the WebView choose its default scale.
     */
    private void setupWebView() {
        tariffHtmlDesc.getSettings()
                .setJavaScriptEnabled(true);
        tariffHtmlDesc.getSettings().setDomStorageEnabled(true);
        tariffHtmlDesc.getSettings().setBuiltInZoomControls(true);
        tariffHtmlDesc.getSettings().setDisplayZoomControls(false);
        tariffHtmlDesc.getSettings().setUseWideViewPort(true);
        tariffHtmlDesc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        tariffHtmlDesc.setInitialScale(0);
        tariffHtmlDesc.setWebChromeClient(new WebChromeClient());
        // Page loading is reported through pageLoadBar by the client from UrlOpener.
        tariffHtmlDesc.setWebViewClient(UrlOpener.createWebViewClient(pageLoadBar, getContext()));
        // The prepared HTML has its theme background literal replaced with the card's background
        // color; the null base URL loads it without an origin.
        tariffHtmlDesc.loadDataWithBaseURL(null,
                StringUtils.prepareHtml(crewType != null ? crewType.getHtmlTariffInfo() : "")
                        .replaceAll(getNeedleBackColor(), getInfoBackColor()),
                "text/html",
                "utf-8",
                null);
        // Long clicks are consumed and haptics turned off, so a long press in the description does
        // nothing.
        tariffHtmlDesc.setOnLongClickListener(CrewGroupDetailView::onLongClick);
        tariffHtmlDesc.setLongClickable(false);
        tariffHtmlDesc.setHapticFeedbackEnabled(false);
    }

    /**
     * The mask drops the alpha byte. Example: 0xFFF5F5F5 & 0xffffff gives "#f5f5f5".
     */
    private String getInfoBackColor() {
        return "#" + Integer.toHexString(
                ContextCompat.getColor(getContext(), R.color.crew_type_content_background_color) & 0xffffff);
    }

    /**
     * Background literal matched in the prepared HTML, chosen by the current theme; it is used as
     * a regex by replaceAll.
     */
    private String getNeedleBackColor() {
        if (ThemeUtils.isDarkTheme()) {
            return "#333333";
        }
        return "#ffffff";
    }

    /**
     * The cast picks NestedScrollView's listener type out of the overloaded
     * setOnScrollChangeListener methods.
     */
    private void setupScrollListener() {
        crewGroupScroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onScrollChanged);
    }

    /**
     * The coordinates are ignored; the state is worked out again from canScrollVertically.
     */
    private void onScrollChanged(final NestedScrollView scrollView,
            final int left,
            final int top,
            final int oldLeft,
            final int oldTop) {
        if (attached) {
            notifyScrollState();
        }
    }

    private void notifyScrollState() {
        if (attached) {
            // scrolledDown means more content lies below and scrolledUp that some lies above.
            // Example: at the top of long content the listener gets (true, false).
            final boolean scrolledDown = crewGroupScroll.canScrollVertically(1);
            final boolean scrolledUp = crewGroupScroll.canScrollVertically(-1);
            if (listener != null) {
                // Content that cannot scroll at all is reported as scrollable down
                listener.onScrollChanged((scrolledDown || scrolledUp) ? scrolledDown : true, scrolledUp);
            }
        }
    }

    /**
     * Runs 250 ms after bindData; after the redraw the scroll returns to the top so a rebound page
     * starts there, and the new state is reported.
     */
    private void invalidateViews() {
        crewGroupName.invalidate();
        currentPrice.invalidate();
        minPrice.invalidate();
        priceWithDiscount.invalidate();
        tariffCars.invalidate();
        tariffDesc.invalidate();
        tariffIncMsg.invalidate();
        tariffIncComment.invalidate();
        tariffIncMore.invalidate();
        tariffHtmlDesc.invalidate();
        crewGroupScroll.scrollTo(0, 0);
        notifyScrollState();
    }

    /**
     * Example: cost 300 with a non-final estimate gives "~"; cost 0 or a final estimate gives "".
     * A null crewType counts as non-final.
     */
    private String estimatePrefix(double cost) {
        return (crewType == null || !crewType.isEstimateIsFinal()) && cost > 0 ? "~" : "";
    }

    /**
     * Scales to 1 or 0 over 250 ms; the animator starts by itself and visibility is not changed.
     */
    private void animateScale(View view, boolean in) {
        if (in) {
            view.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(250);
        } else {
            view.animate()
                    .scaleX(0.0f)
                    .scaleY(0.0f)
                    .setDuration(250);
        }
    }

    /**
     * The clicked view is unused; the click goes through only for a visible banner with a comment
     * and a set listener, and runs 250 ms later.
     */
    private void postTariffClick(boolean isTariffOrPrize, String tariffComment, View v) {
        if (isTariffOrPrize && tariffClickListener != null && tariffComment != null) {
            tariffChangeClickable.postDelayed(this::invokeTariffClick, 250);
        }
    }

    /**
     * Runs after the delay posted by postTariffClick, reading the listener field at that moment.
     */
    private void invokeTariffClick() {
        tariffClickListener.onClick();
    }

    /**
     * Returning true consumes the long click so the WebView does not act on it.
     */
    private static boolean onLongClick(final View v) {
        return true;
    }

    /**
     * Told when the user taps a tariff, prize or auction banner that has a comment.
     */
    public interface TariffClickListener {
        void onClick();
    }
}
