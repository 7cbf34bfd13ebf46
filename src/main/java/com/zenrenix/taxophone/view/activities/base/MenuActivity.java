/*
 * Builds a navigation drawer around a subclass's screen and sends taps on its items to other
 * screens. A subclass calls initLayout with its content layout. That inflates the content into the
 * shared menu layout, binds the drawer header and menu items, and starts a news load. Whenever the
 * drawer settles, the header is rebuilt and refreshMenuState shows, hides, enables and labels each
 * item from the auth, client, payment and company singletons. Opening the drawer loads
 * achievements, and closing it disposes that load. The header QR code of the client id is drawn on
 * a background thread and tagged with that id, so it is redrawn only when the id changes. Icon
 * drawables are built lazily, cached in fields and dropped on configuration change.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.analytics.Analytics;
import app.auth.AuthManager;
import cache.CacheManager;
import app.client.ClientInfoRepository;
import app.radius.TaxiCompanyRepository;
import alerts.AlertDialogs;
import logging.ErrorLogger;
import locale.LocaleProvider;
import location.LocationProvider;
import timeout.TimeoutPolicy;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import rating.AppRatingManager;
import routes.RouteManager;
import app.melmeza.JaldaToOrderManager;

import com.bumptech.glide.Glide;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.Achievement;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.client_info_provider.models.FakeClientInfo;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.about.AboutActivity;
import com.zenrenix.taxophone.ui.achievement.AchievementActivity;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.bundle_simple_history.BundlesSimpleHistoryActivity;
import com.zenrenix.taxophone.ui.bundles_history.BundlesHistoryActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.settings.SettingsActivity;
import com.zenrenix.taxophone.ui.sharing.SharingActivity;
import com.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import com.zenrenix.taxophone.view.activities.SelectVtmActivity;
import com.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import com.zenrenix.taxophone.view.view.main_menu.AchievementView;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Base for screens that host the side menu. A subclass must call initLayout before the menu is
 * used and should call setMenuType. With menuType left null, refreshMenuState hides the
 * become-driver item and leaves the header's enabled state as setupHeaderClick set it. Every view
 * field below stays null until initLayout runs.
 */
public abstract class MenuActivity extends ConfigurationListenerActivity {

    /**
     * Chooses how refreshMenuState treats the header and the become-driver item. MAIN_ACTIVITY
     * shows the become-driver item when it is configured, and enables the header only while no
     * order is in progress. SELECT_CREW_ACTIVITY always disables the header tap.
     */
    public enum MenuActivityMode {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY
    }

    // Drawable cache
    private Drawable menuIconDrawable;
    /**
     * Each drawable field is filled the first time its getter runs and set back to null in
     * clearDrawableCache. After a configuration change the next getter call therefore rebuilds it
     * with the current resources.
     */
    private Drawable profileDefaultDrawable;
    private Drawable profileEditDrawable;
    private Drawable starDrawable;
    private Drawable bonusDrawable;
    private Drawable historyDrawable;
    private Drawable familyDrawable;
    private Drawable favoritesDrawable;
    private Drawable referralDrawable;
    private Drawable companyDrawable;
    private Drawable tariffsDrawable;
    private Drawable newsDrawable;
    private Drawable backDrawable;
    private Drawable settingsDrawable;
    private Drawable aboutDrawable;
    private Drawable becomeDriverDrawable;
    private Drawable testDrawable;

    // Views
    private View headerClickable;
    private View lockProfileView;
    /**
     * Stays null when the inflated layout has no drawer_layout. closeDrawer and openDrawerMenu
     * check for that, but lockDrawerMenu and unlockDrawerMenu dereference it directly.
     */
    protected DrawerLayout drawerLayout;
    private AchievementView achievementView;
    private TextView newsCounter;
    private View newsContainer;
    private TextView profileTitle;
    /**
     * The view's tag holds the id that the shown QR bitmap encodes. applyAvatar writes it, and
     * getCurrentAvatarClientId reads it so that refreshMenuState can skip regenerating an
     * identical code.
     */
    private ImageView qrCodeView;
    private ProgressBar qrProgress;
    private TextView becomeDriverItem;
    private TextView debugItem;
    private NavigationView navigationView;
    private TextView aboutItem;

    // nav items
    private ConstraintLayout menuRoot;
    private TextView ordersHistoryItem;
    private TextView bundlesHistoryItem;
    private TextView paymentMethodsItem;
    private TextView paymentMethodsSubtitle;
    private TextView familyItem;
    private TextView favoritesItem;
    private TextView referralItem;
    private TextView aboutCompanyItem;
    private TextView aboutCompanyName;
    private TextView tariffsItem;
    private TextView newsItem;
    private TextView feedbackItem;
    private TextView settingsItem;
    /**
     * Found inside the subclass's content, so it is null when that layout has no taxi_company_logo
     * view.
     */
    protected ConstraintLayout companyLogoContainer;

    /**
     * When a subclass sets this to false, a tap on the company logo no longer opens the drawer.
     * Swipes and openDrawerMenu calls are not affected.
     */
    protected boolean headerTapEnabled = true;

    /**
     * Read only in refreshMenuState, for the become-driver item and the header enabled state.
     */
    private MenuActivityMode menuType;
    /**
     * Holds the news request started in initLayout, and is disposed in onDestroy.
     */
    private Disposable vtmNewsSubscription;
    /**
     * Set when the drawer finishes opening and disposed when it closes, so achievements arriving
     * after close are not applied.
     */
    private Disposable clientSubscription;
    /**
     * Holds the latest QR generation started by loadAvatar, and is disposed in onDestroy if still
     * running.
     */
    private Disposable avatarSubscription;
    /**
     * Kept so that setupDrawerListener can remove the previous listener when initDrawer runs again
     * from onNewIntent. Without it, listeners would stack and each drawer event would fire once
     * per stacked listener.
     */
    private DrawerLayout.DrawerListener drawerListener;

    // Default no-op callback for the orders history screen
    private static void noOpOrdersCallback() {
    }

    /**
     * Callback passed to the payment options screen.
     *
     * @return {@link Runnable}.
     */
    protected abstract Object getPaymentOptionsCallback();

    /**
     * Callback passed to the orders history screen.
     * Default implementation does nothing.
     *
     * @return {@link OrdersHistoryActivity.FinishListener}.
     */
    protected OrdersHistoryActivity.FinishListener getOrdersHistoryCallback() {
        // The method reference takes no arguments, so it satisfies the listener as long as the
        // listener's method takes none either. A subclass overrides this method to react when the
        // history screen finishes.
        return MenuActivity::noOpOrdersCallback;
    }

    // Default no-op callback for the simple bundles history screen
    private static void noOpBundlesCallback() {
    }

    /**
     * Callback passed to the simple bundles history screen.
     * Default implementation does nothing.
     *
     * @return {@link BundlesSimpleHistoryActivity.CloseListener}.
     */
    protected BundlesSimpleHistoryActivity.CloseListener getBundlesHistoryCallback() {
        // Same pattern as the orders callback. BundlesSimpleHistoryActivity receives it only when
        // the simple history mode is on, as openBundlesHistory shows.
        return MenuActivity::noOpBundlesCallback;
    }

    /**
     * Runs on the main looper 150 ms after the become-driver item is tapped, while the drawer is
     * already closing.
     */
    protected void onBecomeDriver() {
    }

    /**
     * Runs from the drawer listener once the drawer is fully closed, before the achievements
     * subscription is disposed.
     */
    protected void onDrawerClosed() {
    }

    /**
     * Runs from the drawer listener when the drawer is fully open. It also runs from
     * openDrawerMenu before the drawer starts opening, so a logo tap reaches it twice, while a
     * swipe reaches it once.
     */
    protected void onDrawerOpened() {
    }

    /**
     * Order matters here. initDrawer looks up views from activity_menu, which inflateContent
     * installs with setContentView. The news request only needs the current city.
     */
    protected void initLayout(int contentId) {
        inflateContent(contentId);
        initDrawer();
        subscribeNewsList();
    }

    /**
     * Call this before the drawer first settles, because refreshMenuState reads menuType each time
     * it runs.
     */
    protected void setMenuType(MenuActivityMode menuType) {
        this.menuType = menuType;
    }

    /**
     * Replaces the activity's content with the menu layout, then inflates the subclass layout into
     * content_container. Inflating with a root attaches the content and returns that root, so the
     * lookups below search the whole container.
     */
    private void inflateContent(int contentId) {
        setContentView(R.layout.activity_menu);

        LinearLayout drawerLayoutContent = findViewById(R.id.content_container);
        View contentView = getLayoutInflater().inflate(contentId, drawerLayoutContent);

        View taxiCompanyLogoClickable = contentView.findViewById(R.id.taxi_company_logo_clickable);

        companyLogoContainer = contentView.findViewById(R.id.taxi_company_logo);

        // getIdentifier returns 0 when the package has no drawable named icon_menu. A non-zero id
        // loads that image with Glide; otherwise the tinted standard menu icon is shown with small
        // padding.
        int companyLogoResource = getResources().getIdentifier("icon_menu", "drawable", getPackageName());

        ImageView companyLogo = contentView.findViewById(R.id.taxi_company_logo_image);
        if (companyLogo != null) {
            if (companyLogoResource != 0) {
                taxiCompanyLogoClickable.setBackgroundResource(0);

                // This dimension is used as both the target width and the target height, so Glide
                // decodes the logo into a square of that size. Clearing the padding lets the image
                // fill the view.
                int paddingBottom = (int) getResources().getDimension(R.dimen.extra_extra_large_margin);
                companyLogo.setPaddingRelative(0, 0, 0, 0);
                // The disk cache is off, so each inflation decodes the resource again at the
                // override size.
                Glide.with(this)
                        .load(companyLogoResource)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(paddingBottom, paddingBottom)
                        .into(companyLogo);
            } else {
                int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
                companyLogo.setPaddingRelative(padding, padding, padding, padding);
                companyLogo.setImageDrawable(getMenuIconDrawable());
            }
        }
        // A tap on the logo area goes through onCompanyLogoClick, which checks headerTapEnabled
        // before opening the drawer.
        if (taxiCompanyLogoClickable != null) taxiCompanyLogoClickable.setOnClickListener(this::onCompanyLogoClick);
    }

    private void onCompanyLogoClick(View view) {
        if (headerTapEnabled) {
            openDrawerMenu();
        }
    }

    /**
     * Tinted with the accent color when first needed. The result is reused until
     * clearDrawableCache resets it.
     */
    private Drawable getMenuIconDrawable() {
        if (menuIconDrawable == null) {
            menuIconDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.icon_menu_standard, R.color.accent);
        }

        return menuIconDrawable;
    }

    /**
     * Also runs from onNewIntent, so every step here must tolerate repeats. The drawer is looked
     * up before setupDrawerListener, because the listener is attached to it. setupNavigationHeader
     * fills the item fields through bindNavigationViews, and bindMenuItems then uses those fields,
     * so the two calls must stay in this order.
     */
    private void initDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // A 65 percent black scrim darkens the content behind the open drawer. Zero elevation
            // removes the drawer's shadow.
            int scrimColor = getResources().getColor(R.color.black65);
            drawerLayout.setScrimColor(scrimColor);
            drawerLayout.setDrawerElevation(0);
        }
        setupDrawerListener();

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            disableNavigationScrollbar();
            setupNavigationHeader();
            bindMenuItems();
        }

        // Looked up on the whole activity. configureOverScroll ignores a null view.
        configureOverScroll(findViewById(R.id.scrollable_container));
    }

    /** Over-scroll glow on the menu's scrolling list only where the system draws it well. */
    private void configureOverScroll(View view) {
        if (view != null) {
            // Build.VERSION_CODES.R is API 30, so the glow is always on for API 31 and later and
            // never on for API 30 and earlier.
            view.setOverScrollMode(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R
                    ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Runs from initDrawer and again on every drawer settle. It looks up the header views fresh
     * and rebinds the photo, rating, bonus and title from current repository state. It returns
     * before binding anything when the default profile drawable can't be loaded or there is no
     * header view. In that case the item fields also stay unbound.
     */
    private void setupNavigationHeader() {

        if (getProfileDefaultDrawable() == null)
            return;

        if (navigationView == null) return;

        View headerView = navigationView.getHeaderView(0);
        if (headerView == null) return;

        // Looked up on the whole activity rather than on the header view, so it is found wherever
        // menu_header_clickable sits in the layout.
        headerClickable = findViewById(R.id.menu_header_clickable);
        bindHeaderViews(headerView);
        bindNavigationViews();
        loadHeaderIcon(headerView);
        bindProfileEditIcon(headerView);
        bindRatingView(headerView);
        bindBonusView(headerView);

        // Signed-in users get their name or the generic profile title from updateProfileTitle.
        // Everyone else gets the anonymous title.
        if (AuthManager.getInstance().isAuthorized()) {
            updateProfileTitle();
        } else {
            showAnonymousTitle();
        }

        // Runs last so that the click listeners are attached to the header views just bound.
        setupHeaderClick();
    }

    private void bindHeaderViews(View headerView) {
        profileTitle = headerView.findViewById(R.id.menu_header_icon_need_auth);
        lockProfileView = headerView.findViewById(R.id.lock_profile);
        achievementView = headerView.findViewById(R.id.nav_item_achievement);
    }

    /**
     * Item lookups go through navigationView, and the QR view and its progress bar are taken from
     * header 0. refreshMenuState dereferences most of these fields without null checks, so each id
     * must exist in the menu layout.
     */
    private void bindNavigationViews() {
        menuRoot = navigationView.findViewById(R.id.menu_root);
        ordersHistoryItem = navigationView.findViewById(R.id.nav_item_orders_history);
        bundlesHistoryItem = navigationView.findViewById(R.id.nav_item_bundles_history);
        paymentMethodsItem = navigationView.findViewById(R.id.nav_item_payment_methods);
        paymentMethodsSubtitle = navigationView.findViewById(R.id.nav_item_payment_methods_subtitle);
        familyItem = navigationView.findViewById(R.id.nav_item_favorites_family);
        favoritesItem = navigationView.findViewById(R.id.nav_item_favorites_addresses);
        referralItem = navigationView.findViewById(R.id.nav_item_my_code);
        aboutCompanyItem = navigationView.findViewById(R.id.nav_item_about_company);
        aboutCompanyName = navigationView.findViewById(R.id.nav_item_about_company_name);
        tariffsItem = navigationView.findViewById(R.id.nav_item_tariffs);
        newsItem = navigationView.findViewById(R.id.nav_item_news);
        newsContainer = navigationView.findViewById(R.id.news_container);
        feedbackItem = navigationView.findViewById(R.id.nav_item_feedback);
        settingsItem = navigationView.findViewById(R.id.nav_item_settings);
        aboutItem = navigationView.findViewById(R.id.nav_item_about);
        becomeDriverItem = navigationView.findViewById(R.id.nav_item_become_driver);
        newsCounter = navigationView.findViewById(R.id.news_counter);
        debugItem = navigationView.findViewById(R.id.nav_item_test);
        qrCodeView = navigationView.getHeaderView(0).findViewById(R.id.qr_code);
        qrProgress = navigationView.getHeaderView(0).findViewById(R.id.qr_in_progress);
    }

    /**
     * The photo path is used only when profile.jpg exists in the app's internal files directory
     * and the repository reports the photo as available. Otherwise the padded default icon is
     * shown, centred inside. Glide skips both its memory and disk caches, so each call decodes the
     * current contents of the file into a circle of pictureSize.
     */
    private void loadHeaderIcon(View headerView) {
        int pictureSize = (int) getResources().getDimension(R.dimen.extra_large_margin);

        ImageView iconView = headerView.findViewById(R.id.menu_header_icon);
        File file = new File(getFilesDir(), "profile.jpg");
        if (file.exists() && ClientInfoRepository.getInstance().isProfilePhotoAvailable()) {
            iconView.setPaddingRelative(0, 0, 0, 0);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .override(pictureSize, pictureSize)
                    .circleCrop()
                    .into(new CustomTarget() {
                        @Override
                        public void onResourceReady(Object o, Transition transition) {
                            onBitmapReady((Bitmap) o, transition);
                        }

                        // An exception while setting the bitmap is logged instead of thrown, so a
                        // failed photo does not crash the menu.
                        public void onBitmapReady(Bitmap resource, Transition transition) {

                            try {
                                iconView.setImageBitmap(resource);
                            } catch (Exception e) {
                                ErrorLogger.getInstance().log(e);
                            }
                        }

                        // Nothing is cleared here, so the image view keeps the last bitmap it was
                        // given.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } else {
            // The default icon gets menu_header_icon_padding on every side and is scaled to fit
            // inside without cropping.
            int padding = (int) getResources().getDimension(R.dimen.menu_header_icon_padding);
            iconView.setPaddingRelative(padding, padding, padding, padding);
            Drawable profileDefaultDrawable = getProfileDefaultDrawable();
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setImageDrawable(profileDefaultDrawable);
        }
    }

    private Drawable getProfileDefaultDrawable() {
        if (profileDefaultDrawable == null) {
            profileDefaultDrawable = BitmapUtils.getDrawable(this, R.drawable.ic_profile_default);
        }

        return profileDefaultDrawable;
    }

    /**
     * Expects profile_edit_icon in the header. The icon is the cached drawable from
     * getProfileEditDrawable.
     */
    private void bindProfileEditIcon(View headerView) {
        ImageView profileEditIcon = headerView.findViewById(R.id.profile_edit_icon);
        profileEditIcon.setImageDrawable(getProfileEditDrawable());
    }


    private Drawable getProfileEditDrawable() {
        if (profileEditDrawable == null) {
            profileEditDrawable = BitmapUtils.getDrawable(this, R.drawable.ic_profile_edit);
        }

        return profileEditDrawable;
    }

    /**
     * The rating shows only for a signed-in user with client info and a rating above 0.01. A
     * rating of 0 therefore hides the view and clears its text. Text is formatted with the pattern
     * from StringUtils.getRatingFormat in the app's chosen locale, not the system default. The
     * star icon is set in both branches, so it is ready when the view becomes visible.
     */
    private void bindRatingView(View headerView) {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        TextView ratingView = headerView.findViewById(R.id.menu_header_user_rating);
        if (clientInfo != null && AuthManager.getInstance().isAuthorized() && clientInfo.getRating() > 0.01f) {
            double rating = Math.max(0, clientInfo.getRating());
            String ratingFormat = StringUtils.getRatingFormat(rating);
            Locale locale = LocaleProvider.getInstance().getLocale();

            ratingView.setText(String.format(locale, ratingFormat, rating));

            ratingView.setVisibility(View.VISIBLE);
        } else {
            ratingView.setText(null);
            ratingView.setVisibility(View.GONE);
        }

        ratingView.setCompoundDrawablesRelativeWithIntrinsicBounds(getStarDrawable(), null, null, null);
    }

    /**
     * The bonus line shows only when the client may view the balance and uses bonuses, and the
     * amount is not negative. A balance of 0 shows, while -5 hides the view. The pattern comes
     * from PaymentManager, and String.format without a locale argument uses the JVM default
     * locale.
     */
    private void bindBonusView(View headerView) {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        TextView bonusView = headerView.findViewById(R.id.menu_header_user_bonus);
        bonusView.setCompoundDrawablesRelativeWithIntrinsicBounds(getBonusDrawable(), null, null, null);
        if (clientInfo != null && clientInfo.isTaxophoneCanViewBalance() && clientInfo.useBonus()) {
            double bonusAmount = clientInfo.getBonusValue();

            if (bonusAmount >= 0) {
                String bonusText = String.format(PaymentManager.getInstance().getBonusFormat(), bonusAmount);
                bonusView.setText(bonusText);
                bonusView.setVisibility(View.VISIBLE);
            } else {
                bonusView.setVisibility(View.GONE);
            }
        } else {
            bonusView.setVisibility(View.GONE);
        }
    }

    /**
     * Untinted star, reused by every call to bindRatingView.
     */
    private Drawable getStarDrawable() {
        if (starDrawable == null) {
            starDrawable = BitmapUtils.getDrawable(this, R.drawable.ic_star);
        }

        return starDrawable;
    }

    /**
     * Bonus icon tinted with the accent button text color.
     */
    private Drawable getBonusDrawable() {
        if (bonusDrawable == null) {
            bonusDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonuses_small, R.color.accent_button_text_color);
        }

        return bonusDrawable;
    }

    /**
     * Re-enables the header on every header setup. On a drawer settle, refreshMenuState runs right
     * after this and may disable it again, so its mode rules decide the final state. The
     * achievement tap is wired only if the view is visible at this moment, which reflects the
     * previous refreshMenuState call.
     */
    private void setupHeaderClick() {
        View headerClickable = this.headerClickable;
        if (headerClickable != null) {
            headerClickable.setEnabled(true);
            headerClickable.setOnClickListener(this::onMenuItemClick);
        }

        if (achievementView != null && achievementView.getVisibility() == View.VISIBLE) {
            achievementView.getClickableView().setOnClickListener(this::onMenuItemClick);
        }
    }

    /**
     * Any earlier listener is removed before the new one is added, so repeated initDrawer calls
     * leave exactly one listener on the drawer.
     */
    private void setupDrawerListener() {
        if (drawerLayout != null) {
            if (drawerListener != null) {
                drawerLayout.removeDrawerListener(drawerListener);
            }
            drawerListener = new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Starts the achievements load each time the drawer is fully open, then
                    // notifies the subclass.
                    subscribeClientInfo();
                    MenuActivity.this.onDrawerOpened();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    MenuActivity.this.onDrawerClosed();

                    // Disposing here stops a load still in flight from updating the achievement
                    // view after the drawer is gone.
                    if (clientSubscription != null) {
                        clientSubscription.dispose();
                        clientSubscription = null;
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // The drawer settles while animating open or closed after a release or a
                    // programmatic open or close. The header and items are therefore rebuilt
                    // before each transition finishes, from whatever state the singletons hold at
                    // that moment.
                    if (newState == DrawerLayout.STATE_SETTLING) {
                        setupNavigationHeader();
                        refreshMenuState();
                    }
                }
            };
            drawerLayout.addDrawerListener(drawerListener);
        }
    }

    /**
     * Does nothing when the repository has no client info. Otherwise the request for that client
     * id runs on the IO scheduler, and the result is delivered on the main thread. Errors go to
     * the error logger.
     */
    private void subscribeClientInfo() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        if (clientInfo != null) {
            clientSubscription = ClientInfoRepository.getInstance().loadAchievements(clientInfo.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onClientInfoLoaded, ErrorLogger.getInstance()::log);
        }
    }

    /**
     * The delivered list is ignored. updateAchievements reads the achievements back from the
     * repository.
     */
    private void onClientInfoLoaded(List<?> payments) {
        updateAchievements();
    }

    /**
     * Requests the news list for the current city once per initLayout. The result is discarded by
     * onNewsListLoaded and errors are logged. The subscription is disposed in onDestroy.
     */
    private void subscribeNewsList() {
        String city = LocationProvider.getInstance().getCity();
        vtmNewsSubscription = TimeoutPolicy.getInstance().loadNews(city)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(MenuActivity::onNewsListLoaded, ErrorLogger.getInstance()::log);
    }

    private static void onNewsListLoaded(List<?> news) {
        // Stub method to complete subscription
    }

    /**
     * Icon ids that have a cached getter reuse that single drawable, so items sharing an id share
     * one instance. Any other positive id gets a freshly tinted drawable. A non-positive id or a
     * null view does nothing. Alpha is applied only below 255, so a cached drawable keeps any
     * lower alpha given to it earlier.
     */
    private void setMenuItemIcon(TextView textView, int iconId, int alpha) {
        int menuIconSize = (int) getResources().getDimension(R.dimen.menu_item_size);
        int menuIconMargin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);

        if (iconId > 0 && textView != null) {
            Drawable menuItemDrawable;
            if (iconId == R.drawable.icon_history_menu) {
                menuItemDrawable = getHistoryDrawable();
            } else if (iconId == R.drawable.ic_family) {
                menuItemDrawable = getFamilyDrawable();
            } else if (iconId == R.drawable.icon_favorites) {
                menuItemDrawable = getFavoritesDrawable();
            } else if (iconId == R.drawable.icon_referral_code_menu_item) {
                menuItemDrawable = getReferralDrawable();
            } else if (iconId == R.drawable.icon_tariffs) {
                menuItemDrawable = getTariffsDrawable();
            } else if (iconId == R.drawable.icon_news_menu) {
                menuItemDrawable = getNewsDrawable();
            } else if (iconId == R.drawable.ic_back) {
                menuItemDrawable = getBackDrawable();
            } else if (iconId == R.drawable.ic_settings) {
                menuItemDrawable = getSettingsDrawable();
            } else if (iconId == R.drawable.icon_about) {
                menuItemDrawable = getAboutDrawable();
            } else if (iconId == R.drawable.ic_become_driver) {
                menuItemDrawable = getBecomeDriverDrawable();
            } else if (iconId == R.drawable.ic_test) {
                menuItemDrawable = getTestDrawable();
            } else {
                menuItemDrawable = BitmapUtils.getTintedDrawable(this, iconId, R.color.order_history_header_icon_color);
            }

            if (menuItemDrawable != null) {
                if (alpha < 255) {
                    menuItemDrawable.setAlpha(alpha);
                }
                // Bounds run from margin to size on both axes. With a size of 24 px and a margin
                // of 4 px, for example, the icon is drawn in a 20 x 20 px box offset by 4 px.
                // setCompoundDrawables uses these bounds as they are.
                menuItemDrawable.setBounds(
                        menuIconMargin,
                        menuIconMargin,
                        menuIconSize,
                        menuIconSize);
                // setCompoundDrawables takes absolute left and right slots, so right-to-left
                // layouts put the icon on the right to keep it at the start of the text.
                if (ThemeUtils.isRtl()) {
                    Drawable finalMenuItemDrawable = menuItemDrawable;
                    textView.setCompoundDrawables(null, null, finalMenuItemDrawable, null);
                } else {
                    Drawable finalMenuItemDrawable = menuItemDrawable;
                    textView.setCompoundDrawables(finalMenuItemDrawable, null, null, null);
                }
            }
        }
    }

    /**
     * Unlike setMenuItemIcon, this has no check on iconId. The history icon id is answered with
     * the cached company drawable, and any other id is tinted fresh: the selected-text color in a
     * dark theme, otherwise the header text color. The box is taller than it is wide. The top is
     * smallest_margin and the bottom is 1.25 times the size, so a 24 px size ends at 30 px.
     */
    private void setMenuItemIconTinted(TextView textView, int iconId, int alpha) {
        int menuIconSize = (int) getResources().getDimension(R.dimen.menu_item_size);
        int menuIconMargin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);
        int smallPadding = (int) getResources().getDimension(R.dimen.smallest_margin);

        if (textView != null) {
            Drawable menuItemDrawable;
            if (iconId == R.drawable.icon_history_menu) {
                menuItemDrawable = getCompanyDrawable();
            } else {
                int colorResource = ThemeUtils.isDarkTheme(this) ? R.color.attrs_selected_text_color :
                        R.color.order_history_header_text_color;

                menuItemDrawable = BitmapUtils.getTintedDrawable(this, iconId, colorResource);
            }

            if (menuItemDrawable != null) {
                if (alpha < 255) {
                    menuItemDrawable.setAlpha(alpha);
                }
                menuItemDrawable.setBounds(
                        menuIconMargin,
                        smallPadding,
                        menuIconSize,
                        (int) (menuIconSize * 1.25));
                if (ThemeUtils.isRtl()) {
                    Drawable finalMenuItemDrawable = menuItemDrawable;
                    textView.setCompoundDrawables(null, null, finalMenuItemDrawable, null);
                } else {
                    Drawable finalMenuItemDrawable = menuItemDrawable;
                    textView.setCompoundDrawables(finalMenuItemDrawable, null, null, null);
                }
            }
        }
    }

    /**
     * Casts the NavigationView's first child to NavigationMenuView. The cast throws
     * ClassCastException if that child is some other view type.
     */
    private void disableNavigationScrollbar() {
        if (navigationView != null) {
            NavigationMenuView menuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (menuView != null) {
                menuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    /** The menu's state changed (sign-in, orders, bonuses): its items show it. */
    public void onMenuStateChanged() {
        refreshMenuState();
    }

    /**
     * Returns only when navigationView is null. Otherwise it assumes the header and item fields
     * were bound by setupNavigationHeader, and dereferences them directly. It runs on every drawer
     * settle and whenever onMenuStateChanged is called.
     */
    protected void refreshMenuState() {
        if (navigationView == null) {
            return;
        }

        achievementView.setVisibility(isClientInfoReady() ? View.VISIBLE : View.GONE);
        achievementView.updateView();

        // The menu list's top margin is set to the measured height of the header container, so the
        // list starts below a header whose height varies with the rating, bonus and QR rows.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) menuRoot.getLayoutParams();

        if (layoutParams != null) {
            View headerContainer = findViewById(R.id.header_menu_container);
            layoutParams.topMargin = ViewLayoutUtils.measureHeight(headerContainer);
            menuRoot.setLayoutParams(layoutParams);
        }

        boolean isLoggedIn = AuthManager.getInstance().isAuthorized();
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        if (clientInfo != null) {
            clientInfo = new ClientInfo(clientInfo);
        }

        // The QR code needs all three: a signed-in user, the repository flag enabled, and loaded
        // client info.
        boolean shouldShowQr = isLoggedIn && ClientInfoRepository.getInstance().isQrCodeEnabled() && clientInfo != null;


        // An active order in either manager shows the lock badge and disables settings. The same
        // flag later disables the payment methods item.
        boolean orderProfileLock = OrderFacade.getInstance().hasActiveOrders()
                || JaldaToOrderManager.getInstance().hasActiveOrders();
        lockProfileView.setVisibility(orderProfileLock ? View.VISIBLE : View.GONE);
        settingsItem.setEnabled(!orderProfileLock);

        if (shouldShowQr) {
            qrCodeView.setVisibility(View.VISIBLE);

            // Both branches swap in a FakeClientInfo carrying the employee id, so the QR encodes
            // that id instead of the client's own. An employee id of 42, for example, makes the QR
            // encode "42".
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                int employeeId = clientInfo.getEmployeeId();
                clientInfo = new FakeClientInfo();
                clientInfo.setId(employeeId);
            } else if (clientInfo.getEmployeeId() > 0) {
                int employeeId = clientInfo.getEmployeeId();
                clientInfo = new FakeClientInfo();
                clientInfo.setId(employeeId);
            }
            // Regenerates only when the id differs from the one tagged on the view, or when the
            // view holds no bitmap. With tag 42, id 42 and a bitmap shown, nothing happens. With
            // id 43, the image is cleared, the spinner shows and a new code is generated.
            if (clientInfo.getId() != getCurrentAvatarClientId() || !hasQrCodeBitmap()) {
                qrCodeView.setImageBitmap(null);
                qrProgress.setVisibility(View.VISIBLE);
                loadAvatar(clientInfo);
            }
        } else {
            qrCodeView.setVisibility(View.GONE);
            qrProgress.setVisibility(View.GONE);
            qrCodeView.setImageBitmap(null);
        }

        ClientInfoRepository.getInstance().getClientInfo();
        // History and favourite addresses need a signed-in user. Bundles history needs client info
        // plus the bundles flag.
        ordersHistoryItem.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        favoritesItem.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        bundlesHistoryItem.setVisibility((canShowBundlesHistory()) ? View.VISIBLE : View.GONE);

        VtmInfo vtmInfo = LocationProvider.getInstance().getCurrentVtm();
        // The tariffs item hides when the current company has no tariffs URL, whether that URL is
        // null or empty.
        String tariffsString = TaxiCompanyRepository.getInstance().getTariffsUrl(vtmInfo);
        boolean phoneIsEmpty = TextUtils.isEmpty(tariffsString);
        tariffsItem.setVisibility(phoneIsEmpty ? View.GONE : View.VISIBLE);

        // The debug item is always hidden here, whatever bindMenuItems set up.
        debugItem.setVisibility(View.GONE);

        AppRatingManager ratingManager = AppRatingManager.getInstance();
        // The become-driver item appears only when the feature is enabled, its link is non-empty,
        // and this screen is in MAIN_ACTIVITY mode.
        boolean needBecomeDriverMenu = ratingManager.isBecomeDriverEnabled()
                && !ratingManager.getBecomeDriverLink().isEmpty();
        becomeDriverItem.setVisibility(needBecomeDriverMenu
                && menuType == MenuActivityMode.MAIN_ACTIVITY ? View.VISIBLE : View.GONE);

        TimeoutPolicy timeoutPolicy = TimeoutPolicy.getInstance();
        // With both news and actions enabled the item reads as news. With only one enabled it
        // takes that section's title. With neither enabled the label keeps whatever text it had
        // before. A signed-out user, or a disabled news section, hides both the item and its
        // counter.
        if (isLoggedIn && timeoutPolicy.isNewsSectionEnabled()) {
            newsItem.setVisibility(View.VISIBLE);
            if (timeoutPolicy.isActionsEnabled() && timeoutPolicy.isNewsEnabled()) {
                newsItem.setText(R.string.nav_item_news);
            } else {
                if (timeoutPolicy.isNewsEnabled() && !timeoutPolicy.isActionsEnabled()) {
                    newsItem.setText(R.string.push_provider_channel_name_news);
                } else if (!timeoutPolicy.isNewsEnabled() && timeoutPolicy.isActionsEnabled()) {
                    newsItem.setText(R.string.actions_tab_title);
                }
            }
            updateNewsCounter();
        } else {
            newsItem.setVisibility(View.GONE);
            newsCounter.setVisibility(View.GONE);
        }

        // The family item needs a super user and visible payments.
        familyItem.setVisibility(isFamilySuperUser() && !shouldHidePayments() ? View.VISIBLE : View.GONE);

        // The subtitle is first shown or hidden together with the item. When payments are shown,
        // the subtitle flag decides again below.
        paymentMethodsItem.setVisibility(canShowPayments() ? View.VISIBLE : View.GONE);
        paymentMethodsSubtitle.setVisibility(canShowPayments() ? View.VISIBLE : View.GONE);
        if (canShowPayments()) {
            paymentMethodsItem.setEnabled(!orderProfileLock);

            if (AppRatingManager.getInstance().isPaymentSubtitleEnabled()) {
                paymentMethodsSubtitle.setVisibility(View.VISIBLE);

                // Absolute left and right padding are mapped to start and end for the current
                // direction, so setPaddingRelative keeps the horizontal padding and changes only
                // the top and bottom. With the subtitle, the item gets a small top and medium
                // bottom, plus the tinted icon at alpha 150. Without it, the item gets normal
                // padding on both sides and the plain icon at full alpha.
                int startPadding = ThemeUtils.isLtr() ? paymentMethodsItem.getPaddingLeft() :
                        paymentMethodsItem.getPaddingRight();
                int endPadding = ThemeUtils.isLtr() ? paymentMethodsItem.getPaddingRight() :
                        paymentMethodsItem.getPaddingLeft();
                paymentMethodsItem.setPaddingRelative(
                        startPadding,
                        (int) getResources().getDimension(R.dimen.small_margin),
                        endPadding,
                        (int) getResources().getDimension(R.dimen.medium_margin));

                setMenuItemIconTinted(paymentMethodsItem, R.drawable.icon_balance, 150);
            } else {
                paymentMethodsSubtitle.setVisibility(View.GONE);

                int startPadding = ThemeUtils.isLtr() ? paymentMethodsItem.getPaddingLeft() :
                        paymentMethodsItem.getPaddingRight();
                int endPadding = ThemeUtils.isLtr() ? paymentMethodsItem.getPaddingRight() :
                        paymentMethodsItem.getPaddingLeft();
                paymentMethodsItem.setPaddingRelative(
                        startPadding,
                        (int) getResources().getDimension(R.dimen.normal_margin),
                        endPadding,
                        (int) getResources().getDimension(R.dimen.normal_margin));

                setMenuItemIcon(paymentMethodsItem, R.drawable.icon_balance, 255);
                // Re-lays out the parent after the padding change in the no-subtitle branch. The
                // subtitle branch does not request this.
                paymentMethodsItem.getParent().requestLayout();
            }
        }

        referralItem.setVisibility(AppRatingManager.getInstance().isInviteFriendsEnabled() ? View.VISIBLE : View.GONE);

        // Select-crew screens always lock the header. The main screen unlocks it only while no
        // order is in progress.
        if (menuType == MenuActivityMode.SELECT_CREW_ACTIVITY) {
            if (headerClickable != null) {
                headerClickable.setEnabled(false);
            }
        } else if (menuType == MenuActivityMode.MAIN_ACTIVITY) {
            if (headerClickable != null) {
                headerClickable.setEnabled(!OrderFacade.getInstance().isOrderInProgress(true));
            }
        }

        // Shown only when hasCompanyContacts finds at least one contact channel for the current
        // company.
        feedbackItem.setVisibility(hasCompanyContacts() ? View.VISIBLE : View.GONE);

        updateAchievements();
    }

    /**
     * The available count is the number of received achievements, and the total is the list size.
     * With 5 achievements and 2 received, the view gets 2 and 5. A null or empty list gives 0 and
     * 0. Runs at the end of each refresh and after each achievements load.
     */
    private void updateAchievements() {
        if (achievementView != null) {
            List<Achievement> familyWithPhones = ClientInfoRepository.getInstance().getAchievements();

            achievementView.setAvailable(countActiveClients(familyWithPhones));
            achievementView.setTotal(countClients(familyWithPhones));
            achievementView.updateView();
        }
    }

    /**
     * Gives each bound item its icon, label and click handler. The news item gets only its icon,
     * because its label is chosen in refreshMenuState and taps are taken on its container. The
     * payment item's icon is also set later, in refreshMenuState. Items whose field is null are
     * skipped.
     */
    private void bindMenuItems() {
        if (navigationView != null) {
            menuRoot.setOnClickListener(this::onMenuItemClick);
        }

        if (ordersHistoryItem != null) {
            setMenuItemIcon(ordersHistoryItem, R.drawable.icon_history_menu, 255);
            ordersHistoryItem.setText(R.string.activity_orders_history_title_list_view);
            ordersHistoryItem.setOnClickListener(this::onMenuItemClick);
        }

        if (bundlesHistoryItem != null) {
            setMenuItemIcon(bundlesHistoryItem, R.drawable.icon_history_menu, 255);
            bundlesHistoryItem.setText(R.string.bundles_history_menu_title);
            bundlesHistoryItem.setOnClickListener(this::onMenuItemClick);
        }

        if (paymentMethodsItem != null) {
            paymentMethodsSubtitle.setText(R.string.menu_payment_item_subtitle);
            paymentMethodsItem.setText(R.string.nav_item_payments_methods);
            paymentMethodsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (familyItem != null) {
            setMenuItemIcon(familyItem, R.drawable.ic_family, 255);
            familyItem.setText(R.string.nav_item_favorites_family_msg);
            familyItem.setOnClickListener(this::onMenuItemClick);
        }

        if (favoritesItem != null) {
            setMenuItemIcon(favoritesItem, R.drawable.icon_favorites, 255);
            favoritesItem.setText(R.string.menu_item_favorite_addresses);
            favoritesItem.setOnClickListener(this::onMenuItemClick);
        }

        if (referralItem != null) {
            setMenuItemIcon(referralItem, R.drawable.icon_referral_code_menu_item, 255);
            referralItem.setText(R.string.menu_bottom_invite_friends);
            referralItem.setOnClickListener(this::onMenuItemClick);
        }

        if (aboutCompanyItem != null) {
            setMenuItemIconTinted(aboutCompanyItem, R.drawable.icon_comany_menu_item, 150);
            aboutCompanyItem.setText(R.string.nav_item_about_company);
            // Shows the current company's name. The text is null when no company is selected.
            aboutCompanyName.setText(getVtmCompanyName());
            aboutCompanyItem.setOnClickListener(this::onMenuItemClick);
        }

        if (tariffsItem != null) {
            setMenuItemIcon(tariffsItem, R.drawable.icon_tariffs, 255);
            tariffsItem.setText(R.string.menu_item_tariffs);
            tariffsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (newsItem != null) {
            setMenuItemIcon(newsItem, R.drawable.icon_news_menu, 255);
            newsContainer.setOnClickListener(this::onMenuItemClick);
        }

        if (feedbackItem != null) {
            setMenuItemIcon(feedbackItem, R.drawable.ic_back, 150);
            feedbackItem.setText(R.string.nav_item_feedback);
            feedbackItem.setOnClickListener(this::onMenuItemClick);
        }

        if (settingsItem != null) {
            setMenuItemIcon(settingsItem, R.drawable.ic_settings, 150);
            settingsItem.setText(R.string.nav_item_settings);
            settingsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (aboutItem != null) {
            setMenuItemIcon(aboutItem, R.drawable.icon_about, 255);
            aboutItem.setText(R.string.activity_about_company_title);
            aboutItem.setOnClickListener(this::onMenuItemClick);
            // A long press on the about item can offer to clear cached data and restart.
            aboutItem.setOnLongClickListener(this::onAboutLongClick);
        }

        if (debugItem != null) {
            setMenuItemIcon(debugItem, R.drawable.ic_test, 150);
            debugItem.setText("Debug item");
            debugItem.setOnClickListener(this::onMenuItemClick);
        }

        if (becomeDriverItem != null) {
            setMenuItemIcon(becomeDriverItem, R.drawable.ic_become_driver, 150);
            becomeDriverItem.setText(R.string.nav_item_become_driver);
            becomeDriverItem.setOnClickListener(this::onMenuItemClick);
        }
    }

    /**
     * Acts only when a current city is known and the is_cleanable bool resource is true. It
     * returns true in every case, so the long press is consumed and no ordinary click follows it.
     */
    private boolean onAboutLongClick(View view) {
        String currentCity = LocationProvider.getInstance().getCity();
        if (currentCity != null && !currentCity.isEmpty() && getResources().getBoolean(R.bool.is_cleanable)) {
            confirmCacheClear(currentCity);
        }

        return true;
    }

    /**
     * The positive button clears the caches for the given city and restarts. The negative button
     * only dismisses the dialog.
     */
    private void confirmCacheClear(String city) {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle("Attention")
                .setMessage("Do you wanna drop saved cache files and restart app?")
                .setPositiveButton(R.string.app_yes, () -> resetCacheAndRestart(city))
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(null);
    }

    /**
     * Clears both city caches before the restart, because restartApp ends the process.
     */
    private void resetCacheAndRestart(String city) {
        CacheManager.getInstance().clearCache(city);
        RouteManager.getInstance().clearCache(city);

        restartApp();
    }

    private String getVtmCompanyName() {
        VtmInfo vtmInfo = LocationProvider.getInstance().getCurrentVtm();
        return vtmInfo != null ? vtmInfo.getCompanyName() : null;
    }

    /**
     * Signed-out users never see the counter. Counts show as 0 hidden, 1 to 99 as the number, and
     * 100 or more as "99+". A negative count leaves the visibility as it was. The constraint ratio
     * is updated even when the counter is hidden. For example, 7 stays square, while 42 and 150
     * use the wide shape.
     */
    private void updateNewsCounter() {
        if (!AuthManager.getInstance().isAuthorized()) {
            newsCounter.setVisibility(View.GONE);
            return;
        }

        String city = LocationProvider.getInstance().getCity();
        long newsCount = TimeoutPolicy.getInstance().getUnreadNewsCount(city);
        if ((newsCount == 0)) {
            newsCounter.setVisibility(View.GONE);
        } else if (newsCount > 0 && newsCount < 100) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText(String.valueOf(newsCount));
        } else if (newsCount >= 100) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText("99+");
        }

        if (newsCounter.getParent() instanceof ConstraintLayout) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone((ConstraintLayout) newsCounter.getParent());
            // Counts of two or more digits get the wide 2:1 shape, while single digits stay
            // square.
            if (newsCount > 9) {
                constraintSet.setDimensionRatio(newsCounter.getId(), "2:1");
            } else {
                constraintSet.setDimensionRatio(newsCounter.getId(), "1:1");
            }
            constraintSet.applyTo((ConstraintLayout) newsCounter.getParent());
        }
    }

    /**
     * Both the repository's payment-methods flag and the payment manager's options check must
     * pass.
     */
    private boolean canShowPayments() {
        if (!ClientInfoRepository.getInstance().isPaymentMethodsEnabled()) return false;
        return PaymentManager.getInstance().isPaymentOptionsAvailable();
    }

    /**
     * Sends the dedicated achievements event and the generic named event, both with an empty
     * bundle.
     */
    public void logAchievementOpen() {
        Analytics.getInstance().onAchievementsOpened();
        Analytics.getInstance().logEventWithParams("on_achievement_open", new Bundle());
    }

    /**
     * Dispatches by view id. Each action is posted to the main looper 150 ms later, while the
     * drawer starts closing at once. Gated items check their condition again at tap time: bundles,
     * family, visible news and visible achievements. A tap on menu_root or on the debug item
     * matches no action and only closes the drawer. Any non-null view closes the drawer, even when
     * its gate fails.
     */
    private void onMenuItemClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.menu_header_clickable) {
                logProfileMenuOpen();
                new Handler(Looper.getMainLooper()).postDelayed(this::openProfile, 150);
            } else if (id == R.id.nav_item_orders_history) {
                logOrdersMenuOpen();
                new Handler(Looper.getMainLooper()).postDelayed(this::openOrdersHistory, 150);
            } else if (id == R.id.nav_item_bundles_history) {
                if (canShowBundlesHistory()) {
                    new Handler(Looper.getMainLooper()).postDelayed(this::openBundlesHistory, 150);
                }
            } else if (id == R.id.nav_item_payment_methods) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openPaymentOptions, 150);
            } else if (id == R.id.nav_item_favorites_family) {
                if (isFamilySuperUser() && !shouldHidePayments()) {
                    new Handler(Looper.getMainLooper()).postDelayed(this::openFamily, 150);
                }
            } else if (id == R.id.nav_item_favorites_addresses) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openFavorites, 150);
            } else if (id == R.id.nav_item_my_code) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openReferralSharing, 150);
            } else if (id == R.id.nav_item_about_company) {
                logCompaniesMenuOpen();
                new Handler(Looper.getMainLooper()).postDelayed(this::openCompany, 150);
            } else if (id == R.id.nav_item_tariffs) {
                logTariffsMenuOpen();
                new Handler(Looper.getMainLooper()).postDelayed(this::openTariffs, 150);
            } else if (id == R.id.news_container) {
                if (newsItem.getVisibility() == View.VISIBLE) {
                    logNewsMenuOpen();
                    new Handler(Looper.getMainLooper()).postDelayed(this::openNews, 150);
                }
            } else if (id == R.id.nav_item_feedback) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openFeedback, 150);
            } else if (id == R.id.nav_item_settings) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openSettings, 150);
            } else if (id == R.id.nav_item_about) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openAbout, 150);
            } else if (id == R.id.nav_item_test) {
                // The debug item opens nothing
            } else if (id == R.id.nav_item_become_driver) {
                new Handler(Looper.getMainLooper()).postDelayed(this::onBecomeDriver, 150);
            } else if (id == R.id.achievements_view_clickable) {
                if (achievementView.getVisibility() == View.VISIBLE) {
                    new Handler(Looper.getMainLooper()).postDelayed(this::openAchievements, 150);
                }
            }
            closeDrawer();
        }
    }

    /**
     * Closes every open drawer. It is a no-op when the layout has no DrawerLayout.
     */
    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Starts a chooser for plain-text sharing, titled with the referral sharing string.
     */
    protected void shareText(String text) {
        Intent intent = createShareIntent(text);
        startActivity(intent);
    }

    private Intent createShareIntent(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");

        return Intent.createChooser(
                sendIntent,
                getString(R.string.activity_referral_sharing_text_title)
        );
    }

    private void logTariffsMenuOpen() {
        Analytics.getInstance().logEventWithParams("on_menu_tariffs", new Bundle());
    }

    private void logOrdersMenuOpen() {
        Analytics.getInstance().logEventWithParams("on_menu_orders_history", new Bundle());
    }

    private void logCompaniesMenuOpen() {
        Analytics.getInstance().logEventWithParams("on_menu_companies_list", new Bundle());
    }

    private void logFamilyMenuOpen() {
        Analytics.getInstance().logEventWithParams("on_menu_family_open", new Bundle());
    }

    /**
     * Signed-out taps on the header open the sign-in screen without logging this event.
     */
    private void logProfileMenuOpen() {
        if (AuthManager.getInstance().isAuthorized()) {
            Analytics.getInstance().logEventWithParams("on_menu_open_profile", new Bundle());
        }
    }

    private void logNewsMenuOpen() {
        Analytics.getInstance().logEventWithParams("on_menu_news", new Bundle());
    }

    private void logInviteWithReferral() {
        Analytics.getInstance().logEventWithParams("on_invite_friends_with_referral", new Bundle());
    }

    private void logInviteWithoutReferral() {
        Analytics.getInstance().logEventWithParams("on_invite_friends_without_referral", new Bundle());
    }

    private void logPaymentOptionsMenuOpen() {
        Analytics.getInstance().logEventWithParams("on_payment_options_opened_from_menu", new Bundle());
    }

    /**
     * Decides whether the achievement view is shown. It needs loaded client info and the
     * achievements feature enabled.
     */
    private boolean isClientInfoReady() {
        return ClientInfoRepository.getInstance().getClientInfo() != null &&
                ClientInfoRepository.getInstance().isAchievementsEnabled();
    }

    protected boolean isFamilySuperUser() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFamilyAccountForSuperUser();
    }

    /**
     * Passed to FamilyActivity when the family screen is opened.
     */
    protected void onFamilyChanged() { }

    /**
     * True only when bundles history can be shown and the simple history mode is on.
     */
    protected boolean isFamilySimpleUser() {
        return this.canShowBundlesHistory() && JaldaToOrderManager.getInstance().isSimpleHistoryEnabled();
    }

    protected boolean hasEmployeeAccounts() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.hasEmployees();
    }

    /**
     * True when there is no client info. Otherwise true only when the client uses neither bonuses
     * nor a cashless account, and payments are disabled or restricted. Because && binds tighter
     * than ||, a client with bonuses returns false whatever the payment state.
     */
    protected boolean shouldHidePayments() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();
        return clientInfo == null ||
                !clientInfo.useBonus()
                && !clientInfo.isUseCashlessAccount()
                && (!paymentManager.isPaymentsEnabled() || paymentManager.isPaymentsRestricted());
    }

    protected boolean canShowBundlesHistory() {
        return ClientInfoRepository.getInstance().getClientInfo() != null
                && JaldaToOrderManager.getInstance().isBundlesEnabled();
    }

    /**
     * Signed-out users go to the sign-in screen and signed-in users to their profile.
     */
    private void openProfile() {
        Analytics.getInstance().onMenuScreenOpened();

        if (!AuthManager.getInstance().isAuthorized()) {
            AuthActivity.start(this);
        } else {
            UserInfoActivity.start(this);
        }
    }

    private void openOrdersHistory() {
        Analytics.getInstance().onMenuScreenOpened();
        OrdersHistoryActivity.start(this, false, getOrdersHistoryCallback());
    }

    /**
     * The simple history mode passes the subclass's close callback. The full history screen takes
     * none.
     */
    private void openBundlesHistory() {
        if (JaldaToOrderManager.getInstance().isSimpleHistoryEnabled()) {
            BundlesSimpleHistoryActivity.start(this, false, getBundlesHistoryCallback());
        } else {
            BundlesHistoryActivity.start(this);
        }
    }

    /**
     * The abstract callback is cast to Runnable, so a subclass must return a Runnable or this
     * throws ClassCastException.
     */
    private void openPaymentOptions() {
        Analytics.getInstance().onPaymentOptionsOpened();
        logPaymentOptionsMenuOpen();
        PaymentOptionsActivity.start(this, (Runnable) getPaymentOptionsCallback());
    }

    private void openFamily() {
        FamilyActivity.start(this, this::onFamilyChanged);
        logFamilyMenuOpen();
    }

    private void openFavorites() {
        Analytics.getInstance().onFavoritesOpened();
        FavoriteActivity.start(this);
    }

    /**
     * Users whose client may use referral codes, with referral integration enabled, get the
     * sharing screen. Everyone else gets the share chooser with the app name and referral link,
     * and a separate analytics event.
     */
    private void openReferralSharing() {
        if (canUseReferral()) {
            Analytics.getInstance().onSharingOpened();
            SharingActivity.start(this, SharingActivity.StartMode.MENU, null);
            logInviteWithReferral();
        } else {
            shareText(getReferralShareText());
            logInviteWithoutReferral();
        }
    }

    /**
     * With a single company in the area its page opens directly. Otherwise the company picker
     * opens.
     */
    private void openCompany() {
        Analytics.getInstance().onCompanyOpened();
        if (LocationProvider.getInstance().hasSingleCompany()) {
            TaxiCompanyActivity.start(this);
        } else {
            SelectVtmActivity.start(this);
        }
    }

    private boolean canUseReferral() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        boolean canUseReferral = clientInfo != null && clientInfo.isCanUseReferralCodes();
        boolean referralIntegrationAvailable = AppRatingManager.getInstance().isReferralEnabled();

        return canUseReferral && referralIntegrationAvailable;
    }

    /**
     * The app name and the referral link are the first and second format arguments of the menu
     * share string.
     */
    private String getReferralShareText() {
        String appName = getString(R.string.app_name);
        String referralUrl = AppRatingManager.getInstance()
                .getReferralLink();
        String shareFormat = getString(R.string.ref_from_menu_item_text);

        return String.format(shareFormat, appName, referralUrl);
    }

    private void openTariffs() {
        Analytics.getInstance().onTariffsOpened();
        TariffsActivity.launch(this);
    }

    private void openNews() {
        Analytics.getInstance().onNewsOpened();
        NewsActivity.start(this, true, -1, -1, false);
    }

    private void openFeedback() {
        FeedbacksActivity.start(this);
    }

    private void openSettings() {
        SettingsActivity.start(this);
    }

    private void openAbout() {
        AboutActivity.start(this);
    }

    private void openAchievements() {
        AchievementActivity.start(this, 0);
        logAchievementOpen();
    }

    /**
     * Открывает главное меню.
     */
    private void openDrawerMenu() {
        onDrawerOpened();
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private void showAnonymousTitle() {
        profileTitle.setText(R.string.menu_top_item_user_anon);
        profileTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Signed-in users see their name, or the generic profile title when no name is stored. For a
     * signed-out user it changes nothing.
     */
    private void updateProfileTitle() {
        TextView titleView = profileTitle;
        if (AuthManager.getInstance().isAuthorized()) {
            if (AuthManager.getInstance().hasUserName()) {
                String userName = AuthManager.getInstance().getUserName();
                titleView.setText(userName);
            } else {
                titleView.setText(R.string.activity_auth_title_profile);
            }
        }
    }

    /**
     * Keep stops code shrinking from removing or renaming this method. It assumes drawerLayout is
     * not null.
     */
    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Starts the launcher activity in a fresh cleared task, then ends the process with exit code
     * 0. If there is no launch intent, nothing happens and the app keeps running.
     */
    protected void restartApp() {
        PackageManager pm = getApplicationContext().getPackageManager();
        if (pm != null) {
            Intent mStartActivity = pm.getLaunchIntentForPackage(getPackageName());
            if (mStartActivity != null) {
                startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
                Runtime.getRuntime().exit(0);
            }
        }
    }

    /**
     * The cache is cleared before the superclass handles the change, so any drawable requested
     * during that handling is rebuilt from the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        clearDrawableCache();

        super.onConfigurationChanged(newConfig);
    }

    private void clearDrawableCache() {
        menuIconDrawable = null;
        profileDefaultDrawable = null;
        profileEditDrawable = null;
        starDrawable = null;
        bonusDrawable = null;
        historyDrawable = null;
        familyDrawable = null;
        favoritesDrawable = null;
        referralDrawable = null;
        companyDrawable = null;
        tariffsDrawable = null;
        newsDrawable = null;
        backDrawable = null;
        settingsDrawable = null;
        aboutDrawable = null;
        becomeDriverDrawable = null;
        testDrawable = null;
    }

    /**
     * Disposes the news, achievements and QR subscriptions, so no result is delivered to views of
     * a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (vtmNewsSubscription != null) {
            vtmNewsSubscription.dispose();
            vtmNewsSubscription = null;
        }
        if (clientSubscription != null) {
            clientSubscription.dispose();
            clientSubscription = null;
        }
        if (avatarSubscription != null
                && !avatarSubscription.isDisposed()) {
            avatarSubscription.dispose();
            avatarSubscription = null;
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the drawer for the new intent. setupDrawerListener swaps the listener rather than
     * adding a second one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initDrawer();
    }

    /**
     * Counts non-null entries marked received. A null or empty list gives 0.
     */
    private int countActiveClients(List<Achievement> familyWithPhones) {
        if (CollectionUtils.isEmpty(familyWithPhones)) {
            return 0;
        }

        List<Achievement> activeList = new ArrayList<>();
        for (Achievement clientInfo : familyWithPhones) {
            if (clientInfo != null && clientInfo.isReceived()) {
                activeList.add(clientInfo);
            }
        }
        return activeList.size();
    }

    /**
     * Counts every entry, null ones included. A null or empty list gives 0.
     */
    private int countClients(List<Achievement> familyWithPhones) {
        if (CollectionUtils.isEmpty(familyWithPhones)) {
            return 0;
        }

        return familyWithPhones.size();
    }

    /**
     * This getter and the ones below tint a single icon with the header icon color once, and reuse
     * the result until clearDrawableCache resets it.
     */
    private Drawable getSettingsDrawable() {
        if (settingsDrawable == null) {
            settingsDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_settings, R.color.order_history_header_icon_color);
        }

        return settingsDrawable;
    }

    private Drawable getBackDrawable() {
        if (backDrawable == null) {
            backDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_back, R.color.order_history_header_icon_color);
        }

        return backDrawable;
    }

    private Drawable getAboutDrawable() {
        if (aboutDrawable == null) {
            aboutDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.icon_about, R.color.order_history_header_icon_color);
        }

        return aboutDrawable;
    }

    private Drawable getBecomeDriverDrawable() {
        if (becomeDriverDrawable == null) {
            becomeDriverDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_become_driver, R.color.order_history_header_icon_color);
        }

        return becomeDriverDrawable;
    }

    private Drawable getTestDrawable() {
        if (testDrawable == null) {
            testDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_test, R.color.order_history_header_icon_color);
        }

        return testDrawable;
    }

    private Drawable getReferralDrawable() {
        if (referralDrawable == null) {
            referralDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.icon_referral_code_menu_item, R.color.order_history_header_icon_color);
        }

        return referralDrawable;
    }

    private Drawable getHistoryDrawable() {
        if (historyDrawable == null) {
            historyDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.icon_history_menu, R.color.order_history_header_icon_color);
        }

        return historyDrawable;
    }

    private Drawable getNewsDrawable() {
        if (newsDrawable == null) {
            newsDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.icon_news_menu, R.color.order_history_header_icon_color);
        }

        return newsDrawable;
    }

    /**
     * The tint is fixed when the drawable is built: the selected-text color in a dark theme,
     * otherwise the header text color. A theme switch takes effect only after clearDrawableCache
     * drops it.
     */
    private Drawable getCompanyDrawable() {
        if (companyDrawable == null) {
            int colorResource = ThemeUtils.isDarkTheme(this) ? R.color.attrs_selected_text_color :
                    R.color.order_history_header_text_color;

            companyDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.icon_comany_menu_item, colorResource);
        }
        return companyDrawable;
    }

    private Drawable getTariffsDrawable() {
        if (tariffsDrawable == null) {
            tariffsDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.icon_tariffs, R.color.order_history_header_icon_color);
        }

        return tariffsDrawable;
    }

    private Drawable getFavoritesDrawable() {
        if (favoritesDrawable == null) {
            favoritesDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.icon_favorites, R.color.order_history_header_icon_color);
        }

        return favoritesDrawable;
    }

    private Drawable getFamilyDrawable() {
        if (familyDrawable == null) {
            familyDrawable = BitmapUtils.getTintedDrawable(this, R.drawable.ic_family, R.color.order_history_header_icon_color);
        }

        return familyDrawable;
    }

    /**
     * Draws the QR code on the IO scheduler and applies it on the main thread. Errors go to
     * onAvatarError. The same client object is passed to applyAvatar, which tags the view with its
     * id.
     */
    private void loadAvatar(ClientInfo clientInfo) {
        avatarSubscription = createAvatarSingle(clientInfo)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(bitmap -> applyAvatar(clientInfo, bitmap),
                    this::onAvatarError);
    }

    /**
     * Exceptions thrown by the callable, including WriterException and IllegalAccessException,
     * reach the subscriber as errors.
     */
    private Single<Bitmap> createAvatarSingle(ClientInfo clientInfo) {
        return Single.fromCallable(() -> createQrBitmapFor(clientInfo));
    }

    /**
     * True only when the QR view currently shows a BitmapDrawable with a non-null bitmap.
     */
    private boolean hasQrCodeBitmap() {
        ImageView imageView = qrCodeView;
        boolean hasBitmap = false;
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapDrawable
                    && ((BitmapDrawable) drawable).getBitmap() != null) {
                hasBitmap = true;
            }
        }
        return hasBitmap;
    }

    /**
     * applyAvatar stores an Integer tag, so toString yields its digits. A missing tag gives 0. A
     * tag that does not parse is logged and also gives 0, which forces a regeneration for any
     * non-zero id.
     */
    private int getCurrentAvatarClientId() {
        Object tag = qrCodeView.getTag();
        if (tag != null) {
            try {
                return Integer.parseInt(tag.toString().trim());
            } catch (NumberFormatException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        return 0;
    }

    /**
     * Side length in pixels: the screen width minus the menu end margin and the medium margin. For
     * example, 1080 - 100 - 32 gives 948.
     */
    private int computeQrSize() {
        return ScreenUtils.getScreenWidth()
                - (int)getResources().getDimension(R.dimen.menu_end_margin)
                - (int)getResources().getDimension(R.dimen.medium_margin);
    }

    private Bitmap createQrBitmapFor(ClientInfo clientInfo) throws WriterException, IllegalAccessException {
        return createQrBitmap(clientInfo);
    }

    /**
     * Encodes the decimal id as a square QR code with UTF-8 encoding and no quiet-zone margin. A
     * null client is rejected with IllegalAccessException, which the Single reports as an error.
     */
    private Bitmap createQrBitmap(ClientInfo clientInfo) throws WriterException, IllegalAccessException {
        if (clientInfo == null) {
            throw new IllegalAccessException("client cannot be null");

        }

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

        Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hintMap.put(EncodeHintType.MARGIN, 0);
        int qrSize = computeQrSize();
        BitMatrix bitMatrix = multiFormatWriter.encode(
                String.valueOf(clientInfo.getId()),
                BarcodeFormat.QR_CODE,
                qrSize,
                qrSize,
                hintMap);

        Bitmap bitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
        // Copies the matrix one pixel at a time, black for set modules and white otherwise. At 948
        // px that is about 900,000 setPixel calls, which is why this runs off the main thread.
        for (int i = 0; i < qrSize; i++) {
            for (int j = 0; j < qrSize; j++) {
                bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
            }
        }

        return bitmap;
    }

    /**
     * Hides both the QR view and its spinner and logs the error. Subclasses that are
     * PermissionsActivity also show an error message.
     */
    private void onAvatarError(Throwable e) {
        if (qrCodeView != null && qrProgress != null) {
            qrCodeView.setVisibility(View.GONE);
            qrProgress.setVisibility(View.GONE);
        }

        ErrorLogger.getInstance().log(e);

        if (this instanceof PermissionsActivity) {
            ((PermissionsActivity)this).showErrorById(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /**
     * The tag is updated even when the bitmap is null, so the next refresh sees this id and
     * regenerates only if no bitmap is shown.
     */
    private void applyAvatar(ClientInfo clientInfo, Bitmap bitmap) {
        if (qrCodeView != null && qrProgress != null) {
            qrCodeView.setTag(clientInfo.getId());
            qrProgress.setVisibility(View.GONE);

            if (bitmap != null) {
                qrCodeView.setImageBitmap(bitmap);
                qrCodeView.setVisibility(View.VISIBLE);
            } else {
                qrCodeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when no company is current. Otherwise it marks the company's cache as checked,
     * then gathers the phone, email, company URL and chat links. It returns true if any one of
     * them is non-empty. The local names are used as they stand. This runs on every
     * refreshMenuState, so the cache mark is set on each drawer settle.
     */
    private boolean hasCompanyContacts() {
        VtmInfo currentVtm = LocationProvider.getInstance().getCurrentVtm();
        String tariffs = TaxiCompanyRepository.getInstance().getCompanyPhone(currentVtm);
        if (LocationProvider.getInstance().getCurrentVtm() == null) {
            return false;
        }

        TaxiCompanyRepository.getInstance().setCacheType(CacheableData.CacheDataType.CACHE_CHECKED, currentVtm);

        String tgChannel = null;
        TaxiCompanyTimestamped taxiCompanyTimestamped = TaxiCompanyRepository.getInstance().getTimestampedCompany(currentVtm);
        if (taxiCompanyTimestamped != null) {
            TaxiCompany taxiCompany = taxiCompanyTimestamped.getTaxiCompany();
            if (taxiCompany != null) {
                tgChannel = taxiCompany.getUrl();
            }
        }
        ChatsLinks chatsLinks = TaxiCompanyRepository.getInstance().getChatsLinks();
        String viber = TaxiCompanyRepository.getInstance().getCompanyEmail(currentVtm);

        return !TextUtils.isEmpty(tariffs)
                || !TextUtils.isEmpty(viber)
                || !TextUtils.isEmpty(tgChannel)
                || chatsLinks != null && !chatsLinks.isEmpty();
    }
}
