/*
 * Drives the screen shown after a ride ends: a star rating, a row of choice chips, a comment
 * sub-screen, a tips panel, photo attachments and a draggable statistics panel, all inflated and
 * wired in initLayout when the view is built. Changing the rating runs through onRatingSelected,
 * which swaps the chip list and shows or hides the favourite/black-list button for the new rating
 * band. The footer button's onPayClick branches on displayMode: in AWARD it pays the tip through
 * the listener, in any other non-FINISH mode it returns to the finish screen, and in FINISH it
 * submits feedback. Submitting sends the feedback through OrderFacade as an RxJava chain and then
 * uploads each photo held by ImageCache, saving the photo lists to the session after each step so
 * restoreFeedback and retrySend can resume. The fields rating, comment, favoriteKind,
 * feedbackSent, uploadedPhotos and displayMode are shared by most methods, and every subscription
 * is disposed when the view leaves the window.
 */
package com.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import com.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator.CancelReasonActions;
import app.dialogs2.CardAgreementDialog;
import app.client.ClientInfoRepository;
import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import alerts.AlertDialogs;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import app.favorite.model.ButtonStyle;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.media_content_provider.models.PhotoListKeeper;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.UrlOpener;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.TouchDragHandler;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.base.BasicCharsInputFilter;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.order_finish.AwardView;

import imagecache.ImageCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import logging.ErrorLogger;

import app.order.OrderFacade;

import common.ItemPair;

import app.payments.PaymentManager;

import io.reactivex.rxjava3.core.Flowable;

import org.reactivestreams.Publisher;

import requirements.RequirementsManager;

import io.reactivex.rxjava3.schedulers.Schedulers;

import app.crew.SelectedFileAdapter;

/**
 * The view itself is the listener for its AwardView, for the selected-photo adapter, for the
 * statistics view and for the TouchDragHandler created in initTouchHandler, so those parts call
 * straight back into this object. The only way out to the surrounding screen is the
 * CompletionListener set through setListener.
 */
public class FinishOrderCompletionView extends OverScrollBaseView implements AwardView.AwardListener, SelectedFileAdapter.SelectedFileListener, CancelReasonActions, NewOrderStatisticsView.OrderStatisticsListener {

    /**
     * Matches a whole id made of five groups of ASCII letters or digits sized 8, 4, 4, 4 and 12
     * and joined by hyphens. onPayClick sends a card payment only when the selected item's id
     * matches, so an id of any other shape falls through with no payment call.
     */
    private static final Pattern uuidPattern = Pattern.compile("^[A-Za-z0-9]{8}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{12}$");

    private TopBarView topBar;
    private NewOrderStatisticsView statisticsView;
    private LinkToOtherOptionView commentLink;
    private LinkToOtherOptionView awardLink;

    private RecyclerView choiceRecycler;
    private FinishOrderChoiceAdapter choiceAdapter;
    private SelectedFileAdapter filesAdapter;

    private RatingBar ratingBar;
    private FooterButtonView footerButton;

    private TextView commentTitleView;
    private EditText commentEdit;
    private AwardView awardView;

    private TextView universalButton;

    private TextView addPhotoButton;
    private RecyclerView selectedPhotosRecycler;
    private View statisticsBackground;

    private View feedbackSendBackground;
    private ProgressBar feedbackSendProgress;
    private TextView feedbackSendTitle;
    private TextView feedbackSendMsg;

    /**
     * 0 means no rating yet. It is set from the rating bar after rounding up, or from stored
     * feedback in restoreFeedback, and getChoiceAnswers, hasRating, isCommentRequired and
     * updateUniversalButton all branch on it.
     */
    private int rating = 0;
    /**
     * Holds one of "usual", "favourite" or "black". It starts from the assigned crew in
     * loadFavoriteKind, the universal button and its dialogs change it, and the send methods write
     * it back to the crew.
     */
    private String favoriteKind;
    /**
     * Kept trimmed. The text watcher rewrites it on every keystroke, and onPayClick reads it again
     * when leaving the comment sub-screen.
     */
    private String comment;

    /**
     * Each list is a group of views faded in or out together when switching between the finish,
     * comment and award sub-screens. Both must exist before showFinishScreen runs, which is why
     * initLayout builds them first.
     */
    private List commentViews;
    private List statisticsViews;

    /**
     * Decides what the footer button does in onPayClick and what hasOpenSubScreen reports. It
     * changes only through the show methods, clearAwardView and setDisplayMode.
     */
    private DisplayMode displayMode = DisplayMode.FINISH;

    private final boolean initialized;

    private View progressBackground;
    private ProgressBar transferProgress;
    private CompletionListener listener;

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Both start at -1, meaning no rating has been handled. onRatingSelected compares
     * previousChoice with the new rating to decide whether the stored answers belong to another
     * rating band and must be reset, then copies currentChoice into it.
     */
    private int previousChoice = -1;
    private int currentChoice = -1;
    /**
     * Set on the first rating choice. Until then the recycler's item-touch listener captures any
     * drag, and the empty onTouchEvent of SimpleOnItemTouchListener drops it, so the chips cannot
     * be scrolled before a rating exists.
     */
    private boolean choiceTouched;
    /**
     * Once a detailed rating change has run, setupRatingListeners no longer puts back the default
     * text above the comment.
     */
    private boolean ratingCommentEdited;
    /**
     * Limits the keep-in-favourites question to once per view instance, however often the rating
     * drops below 5.
     */
    private boolean favoriteAskShown;

    /**
     * Paths the server has already accepted, filled by uploadPhoto. hasNewImages and
     * getImagesListToRepeat compare the cache with this list to decide what still needs uploading.
     */
    private final List uploadedPhotos = new ArrayList<>();
    /**
     * Cached paths that were not in the last list passed to updatePhotos (see
     * filterUnselectedPhotos). The adapter gets it through setExistingPaths, and it is saved with
     * the other photo lists.
     */
    private final List addedPhotos = new ArrayList<>();

    /**
     * The sequence number handed to attachPhoto for the next accepted photo. It starts at 1 and
     * restorePhotos moves it past the photos already sent.
     */
    private int photoOrder = 1;
    /**
     * True once feedback has been stored, either restored from the order or set by a successful
     * send. While true, the rating bar, the chips, the comment link and the universal button
     * ignore input, and a repeat send only uploads photos that are still missing.
     */
    private boolean feedbackSent;
    /**
     * The delayed onShown notification posted in onAttachedToWindow. Both fields are kept so
     * onDetachedFromWindow can cancel it.
     */
    private Runnable pendingRunnable;
    private Handler handler;
    private int uploadCounter;
    private TouchDragHandler dragController;

    /**
     * Only a Context constructor is declared, so the view is created in code. initLayout inflates
     * the layout and wires every child before the constructor returns.
     */
    public FinishOrderCompletionView(Context context) {
        super(context);
        this.initialized = false;
        initLayout();
    }

    /**
     * setFilters replaces the whole array, so the existing filters (for example a length limit
     * from the layout) are copied first and BasicCharsInputFilter is appended to them.
     */
    private void addCommentFilter() {

        if (commentEdit == null) {
            return;
        }

        List currentFilters = new ArrayList<>(Arrays.asList(commentEdit.getFilters()));
        currentFilters.add(new BasicCharsInputFilter());
        InputFilter[] updatedFilters = new InputFilter[currentFilters.size()];
        currentFilters.toArray(updatedFilters);
        commentEdit.setFilters(updatedFilters);
    }

    private void addCommentWatcher() {

        if (commentEdit != null) {
            commentEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    // The stored comment follows every edit, so leaving the screen by any path
                    // still sees the latest trimmed text.
                    if (charSequence != null) {
                        comment = charSequence.toString().trim();

                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
    }

    /**
     * Used when feedback is restored outside the requirements flow. Each non-blank line is matched
     * against the eight known choice titles, and an answer in the current rating's list whose
     * title resource equals the match is marked selected. A line that matches no title maps to 0,
     * which no resource id equals, so it selects nothing.
     */
    private void applyCommentLines(String[] lines) {

        if (lines.length > 0) {

            List choiceAnswers = getChoiceAnswers(rating);

            if (choiceAnswers != null) {
                for (String line : lines) {
                    if (line != null && !line.trim().isEmpty()) {
                        for (FinishOrderAnswer answer : (List<FinishOrderAnswer>) choiceAnswers) {
                            if (answer.getTitle() == findChoiceStringRes(line.trim())) {
                                answer.setSelected(true);
                            }
                        }
                    }
                }
                // A new Handler binds to the calling thread's Looper, here the UI thread, and the
                // adapter is refreshed with the marked answers 200 ms later.
                new Handler().postDelayed(() -> refreshAnswers(choiceAnswers), 200);
            }
        }
    }

    /**
     * True when any requirement in the facade's list is marked as chosen feedback. hasFeedbackData
     * uses it so that a chip chosen with no rating still counts as something to send.
     */
    private boolean hasSelectedRequirement() {

        List requirementsList = OrderFacade.getInstance().getRequirementsList(false);

        if (requirementsList != null && !requirementsList.isEmpty()) {
            for (Requirement next : (List<Requirement>) requirementsList) {
                if (next != null && next.isSelectedFeedback()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes a snapshot of the statistics panel's geometry and current snap side for one touch
     * event. It returns null when statistics are off or the panel is missing, and onDraggableTouch
     * passes that result straight to the drag handler.
     */
    private TouchDragHandler.DragContext buildDragState(MotionEvent ev) {

        if (OrderFacade.getInstance().isStatisticsEnabled() && statisticsView != null) {

            TouchDragHandler.DragContext state = null;

            state = new TouchDragHandler.DragContext(ev,
                    statisticsView.getDraggableTop(),
                    statisticsView.getMinSize(),
                    statisticsView.getMaxSize(),
                    statisticsView.getDetailView(),
                    statisticsView.getDraggableView(),
                    statisticsBackground, statisticsView.isTopPosition() ? TouchDragHandler.SnapPosition.TOP_POSITION : TouchDragHandler.SnapPosition.BOTTOM_POSITION);

            return state;
        }
        return null;
    }

    /**
     * Reverse lookup from a displayed title to its string resource, covering four good and four
     * bad choices. Both sides have line breaks turned into spaces first, the same way
     * getCommentText writes titles, so a title stored with a break matches its one-line form.
     * Returns 0 when nothing matches.
     */
    private int findChoiceStringRes(String title) {

        if (getContext().getString(R.string.finish_order_choice_0_good_msg).replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_0_good_msg;
        }

        if (getContext().getString(R.string.finish_order_choice_1_good_msg).replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_1_good_msg;
        }

        if (getContext().getString(R.string.finish_order_choice_2_good_msg).replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_2_good_msg;
        }

        if (getContext().getString(R.string.finish_order_choice_3_good_msg).replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_3_good_msg;
        }

        if (getContext().getString(R.string.finish_order_choice_0_bad_msg).replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_0_bad_msg;
        }

        if (getContext().getString(R.string.finish_order_choice_1_bad_msg).replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_1_bad_msg;
        }

        if (getContext().getString(R.string.finish_order_choice_2_bad_msg).replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_2_bad_msg;
        }

        if (getContext().getString(R.string.finish_order_choice_3_bad_msg).replaceAll("\\n", " ").equals(title)) {
            return R.string.finish_order_choice_3_bad_msg;
        }
        return 0;
    }

    /**
     * statisticsView and commentLink are used right away without a null check, so the layout must
     * contain both ids. The comment link starts hidden and is shown by the rating listeners once a
     * rating exists.
     */
    private void findViews() {
        topBar = findViewById(R.id.top_bar_view);
        statisticsView = findViewById(R.id.finish_order_statistics);
        statisticsView.setListener(this);
        commentLink = findViewById(R.id.finish_order_comment_link);
        commentLink.setVisibility(View.GONE);
        awardLink = findViewById(R.id.finish_order_award_link);
        choiceRecycler = findViewById(R.id.choice_recycler);
        ratingBar = findViewById(R.id.finish_order_rating);
        commentTitleView = findViewById(R.id.finish_order_rating_comment);
        footerButton = findViewById(R.id.finish_order_comment_and_button);
        commentEdit = findViewById(R.id.order_comment);
        awardView = findViewById(R.id.finish_order_award_view);
        progressBackground = findViewById(R.id.transparent_in_progress_background);
        transferProgress = findViewById(R.id.transfer_in_progress);
        universalButton = findViewById(R.id.universal_button);
        addPhotoButton = findViewById(R.id.order_statistics_add_photo);
        selectedPhotosRecycler = findViewById(R.id.order_statistics_selected_photos);
        statisticsBackground = findViewById(R.id.finish_order_statistics_background);
        feedbackSendProgress = findViewById(R.id.statistics_feedback_send_progress);
        feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title);
        feedbackSendMsg = findViewById(R.id.statistics_feedback_send_msg);
        feedbackSendBackground = findViewById(R.id.statistics_feedback_send_background);
    }

    private void focusCommentEdit() {
        showKeyboard();
        if (commentEdit != null) {
            commentEdit.requestFocus();
            // Places the caret after any restored comment so typing adds to it.
            commentEdit.setSelection(commentEdit.getText().length());
        }
    }

    private void setHistoryButtonState(Boolean shown) {
        statisticsView.setHistoryButtonEnabled(shown);

    }

    /**
     * Maps the same eight choice strings that findChoiceStringRes knows onto their icons, and
     * returns 0 for anything else. The two lists have to be kept in step.
     */
    private int getChoiceDrawable(int stringResource) {

        if (stringResource == R.string.finish_order_choice_0_good_msg) {
            return R.drawable.ic_good_driving;
        }

        if (stringResource == R.string.finish_order_choice_1_good_msg) {
            return R.drawable.ic_good_driver;
        }

        if (stringResource == R.string.finish_order_choice_2_good_msg) {
            return R.drawable.ic_good_salon;
        }

        if (stringResource == R.string.finish_order_choice_3_good_msg) {
            return R.drawable.ic_good_music;
        }

        if (stringResource == R.string.finish_order_choice_0_bad_msg) {
            return R.drawable.ic_bad_driving;
        }

        if (stringResource == R.string.finish_order_choice_1_bad_msg) {
            return R.drawable.ic_bad_driver;
        }

        if (stringResource == R.string.finish_order_choice_2_bad_msg) {
            return R.drawable.ic_bad_salon;
        }

        if (stringResource == R.string.finish_order_choice_3_bad_msg) {
            return R.drawable.ic_bad_music;
        }
        return 0;
    }

    /**
     * Ratings 0 to 2 use the low answer list, 3 the middle list, and 4 or 5 the high list. Any
     * other value, such as the initial currentChoice of -1, gives null, which toChoiceItems passes
     * on as null.
     */
    private List getChoiceAnswers(int rating) {

        if (rating == 0 || rating == 1 || rating == 2) {
            return OrderFacade.getInstance().getAnswersLow();
        }

        if (rating == 3) {
            return OrderFacade.getInstance().getAnswersMid();
        }
        if (rating == 4 || rating == 5) {
            return OrderFacade.getInstance().getAnswersHigh();
        }
        return null;
    }

    /**
     * Removes the payment overlay and spinner, then reloads the award view's payment rows.
     */
    private void hideAwardProgress() {

        if (progressBackground != null) {
            progressBackground.setVisibility(View.GONE);
        }

        if (transferProgress != null) {
            transferProgress.setVisibility(View.GONE);
        }

        if (awardView != null) {
            awardView.refreshPaymentItems();
        }
    }

    /**
     * The argument goes to smoothScrollBy as a horizontal distance in pixels, which is what
     * scrollChoices computes, not an item index.
     */
    private void scrollChoicesTo(int position) {

        if (choiceRecycler != null) {
            choiceRecycler.smoothScrollBy(position, 0);
        }
    }

    private static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Alpha goes back to 1 after the fade so that a later plain setVisibility(VISIBLE) shows the
     * view fully.
     */
    private static void hideViewFaded(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1);
    }

    /**
     * Opens the tips panel only while no tip is recorded for the order (getTipsAmount() is 0). The
     * statistics group and the comment group fade out and the award view fades in. displayMode
     * becomes AWARD only in showAwardScreen, which runs when the 200 ms fade ends.
     */
    private void showAwardState() {

        if (getTipsAmount() == 0) {

            View screen = statisticsView;
            if (screen != null && screen.isShown()) {

                for (View v : (List<View>) statisticsViews) {
                    v.animate()
                            .alpha(0)
                            .setDuration(200)
                            .withEndAction(() -> hideViewFaded(v))
                            .start();
                }
            }

            View commentEditView = commentEdit;
            if (commentEditView != null && commentEditView.isShown()) {
                for (View v : (List<View>) commentViews) {
                    if (v != null) {
                        v.animate()
                                .alpha(0)
                                .setDuration(200)
                                .withEndAction(() -> hideCommentView(v))
                                .start();
                    }
                }

                hideKeyboard(commentEdit);
            }

            // The fade-in and its analytics event happen only when the award view is not already
            // on screen, so a second tap while it is open does nothing.
            View awardScreenView = awardView;
            if (awardScreenView != null && !awardScreenView.isShown()) {
                awardView.setAlpha(0);
                awardView.setVisibility(View.VISIBLE);

                awardView.animate()
                        .alpha(1)
                        .setDuration(200)
                        .withEndAction(() -> showAwardScreen())
                        .start();

                logTipsEnter();
                awardView.setListElementsClickable(true);
            }
        }
    }

    private void hideFeedbackSend() {

        if (feedbackSendBackground != null) {
            feedbackSendBackground.setVisibility(View.GONE);
        }

        if (feedbackSendProgress != null) {
            feedbackSendProgress.setVisibility(View.GONE);
        }

        if (feedbackSendTitle != null) {
            feedbackSendTitle.setVisibility(View.GONE);
        }

        if (feedbackSendMsg != null) {
            feedbackSendMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the cached paths that are not in the given list. For example, a cache of [a, b, c]
     * and photos [b] give [a, c]. A null or empty list gives an empty result, so updatePhotos(new
     * ArrayList<>()) empties addedPhotos.
     */
    private List filterUnselectedPhotos(List photos) {

        List photosList = new ArrayList<>();
        List allPhotos = ImageCache.getInstance().getPaths();

        if (photos == null || photos.isEmpty() || allPhotos == null || allPhotos.isEmpty()) {
            return photosList;
        }

        for (String path : (List<String>) allPhotos) {
            if (path != null && !path.isEmpty()) {
                if (!photos.contains(path)) {
                    photosList.add(path);
                }
            }
        }
        return photosList;
    }

    private void hideAwardView() {
        awardView.setVisibility(View.GONE);
    }

    /**
     * Picks the crew type of the active order's group, or the default crew type when there is no
     * order, and keeps only the requirements that apply to the rating as
     * Requirement.Rating.fromInteger(rating). The result is never null, so callers can call
     * isEmpty on it directly.
     */
    private List getRequirementsForRating(int rating) {

        List requirements;
        CrewType crewType = null;

        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();

        if (activeOrder != null) {
            crewType = CrewTypeRepository.getInstance().getCrewType(activeOrder.getCrewGroupId());
        } else {
            crewType = CrewTypeRepository.getInstance().getDefaultCrewType();
        }
        List requirementsList = RequirementsManager.getInstance().getRequirements(crewType);

        if (requirementsList == null) {
            return new ArrayList<>();
        }

        requirements = new ArrayList<>();
        Requirement.Rating ratingType = Requirement.Rating.fromInteger(rating);

        for (Requirement requirement : (List<Requirement>) requirementsList) {
            if (requirement != null && requirement.isUseAttrForRating(ratingType)) {
                requirements.add(requirement);
            }
        }

        return requirements;
    }

    /**
     * Builds one chip per non-null requirement and copies its chosen state. A null list gives
     * null.
     */
    private List toRequirementItems(List requirements) {
        if (requirements != null) {

            List choiceItems = new ArrayList<>();

            for (Requirement requirement : (List<Requirement>) requirements) {
                if (requirement != null) {
                    FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(Requirement.getImageForFeedback(requirement), requirement.getName());
                    item.setSelected(requirement.isSelectedFeedback());
                    choiceItems.add(item);
                }
            }
            return choiceItems;
        }
        return null;
    }

    /**
     * A chip is selected when its answer is in the facade's current answer list or carries its own
     * selected flag. Because && binds tighter than ||, a null answer list still lets the flag
     * decide.
     */
    private List toChoiceItems(List answers) {

        if (answers != null) {

            List statisticsAnswers = OrderFacade.getInstance().getAnswerList(false);

            List choiceItems = new ArrayList<>();

            for (FinishOrderAnswer answer : (List<FinishOrderAnswer>) answers) {
                if (answer != null) {
                    FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(getChoiceDrawable(answer.getTitle()), answer.getTitle());
                    item.setSelected(statisticsAnswers != null && statisticsAnswers.contains(answer) || answer.isSelected());
                    choiceItems.add(item);
                }
            }
            return choiceItems;
        }
        return null;
    }

    /**
     * With no active order or no assigned crew the kind falls back to "usual".
     */
    private void loadFavoriteKind() {
        favoriteKind = getAvailableCrew() != null ? getAvailableCrew().getFavoriteKind() : "usual";
    }

    /**
     * The scroll container and the statistics view are always in the group. The award link joins
     * only when tips can be shown, and the comment link only once a rating exists, so a later fade
     * affects only the controls that are in use. Each rating change calls this again.
     */
    private void rebuildViewsList() {

        if (statisticsViews != null) {
            statisticsViews.clear();
        }

        List viewsList = new ArrayList<>();
        viewsList.add(findViewById(R.id.finish_order_scroll));
        viewsList.add(statisticsView);

        if (canShowTips()) {
            viewsList.add(awardLink);
        }

        if (hasRating()) {
            viewsList.add(commentLink);
        }
        statisticsViews = viewsList;
    }

    /**
     * Clears the entered tip and the award link's subtitle.
     */
    public void resetAwardState() {

        if (awardView != null) {
            awardView.resetTips();
        }

        if (awardLink != null) {
            awardLink.setSubtitle(null);
        }
    }

    private void hideChoiceRecycler() {

        choiceRecycler.setVisibility(View.INVISIBLE);
    }

    /**
     * The cache index is checked first. After removal the adapter gets rebuilt items, then a
     * removal notice and a range change so that the items after the removed one are rebound at
     * their new positions.
     */
    @Override
    public void onPhotoRemoved(int position) {
        if (position < ImageCache.getInstance().getPaths().size()) {
            ImageCache.getInstance().removeAt(position);
            List newItems = ImageCache.getInstance().getPreviewPaths();
            filesAdapter.setItems(getFilesAdapterData());
            filesAdapter.notifyItemRemoved(position);
            filesAdapter.notifyItemRangeChanged(position, newItems.size());
        }
    }

    /**
     * Nothing is removed here. The path at that position is handed to the listener with pickNew
     * false.
     */
    @Override
    public void onRemoveRequested(int position) {

        List photoPaths = ImageCache.getInstance().getPaths();

        if (position < photoPaths.size()) {
            String photoPath = (String) photoPaths.get(position);
            if (photoPath != null && !photoPath.isEmpty()) {

                if (listener != null) {
                    listener.showPhoto(photoPath, false);
                }
            }
        }
    }

    // Swallows touches on the progress overlay
    private static boolean touchConsume(View v, MotionEvent event) {
        return true;
    }

    /**
     * Every touch is consumed. When dragging is allowed, each event is turned into a DragContext
     * for the drag handler.
     */
    private boolean onDraggableTouch(View v, MotionEvent event) {
        if (isDragEnabled() && event != null) {
            dragController.onTouchEvent(buildDragState(event));
        }
        return true;
    }

    /**
     * Reports whether any cached path is missing from uploadedPhotos. The send methods use it to
     * choose between uploading the remaining photos and finishing at once.
     */
    private boolean hasNewImages() {

        boolean newImagesExist = false;
        List paths = ImageCache.getInstance().getPaths();

        if (paths != null && !paths.isEmpty()) {
            for (String path : (List<String>) paths) {
                if (path != null && !uploadedPhotos.contains(path)) {
                    newImagesExist = true;
                    break;
                }
            }
        }
        return newImagesExist;
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its own listener callbacks. The
     * context must be a FragmentActivity, otherwise the cast throws ClassCastException.
     */
    private void showCardAgreement(String path) {
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.setAgreementCode(path);
        dialog.setCancelable(false);
        dialog.setAgreementListener(getCardAgreementDialogListener());
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    /**
     * Returns to the main sub-screen and sets displayMode to FINISH at once, before any fade ends.
     * The statistics group fades in only if it is not already on screen, and the comment and award
     * groups fade out if they are.
     */
    public void showFinishScreen() {

        if (statisticsView != null && !statisticsView.isShown()) {

            for (View view : (List<View>) statisticsViews) {

                if (view != null) {
                    // The award link fades to full opacity only while no tip is recorded. Once a
                    // tip exists it stays at 0.45 alpha.
                    if (view.getId() == R.id.finish_order_award_link) {
                        view.setAlpha(0);
                        view.setVisibility(View.VISIBLE);
                        view.animate()
                                .alpha(getTipsAmount() == 0 ? 1 : 0.45f)
                                .setDuration(200)
                                .start();
                    } else {
                        view.setAlpha(0);
                        view.setVisibility(View.VISIBLE);
                        view.animate()
                                .alpha(1)
                                .setDuration(200)
                                .start();
                    }
                }
            }

            hideKeyboard(commentEdit);
        }

        if (commentEdit != null && commentEdit.isShown()) {
            for (View v : (List<View>) commentViews) {
                if (v != null) {
                    v.animate()
                            .alpha(0)
                            .setDuration(200)
                            .withEndAction(() -> hideCommentViewRaw(v))
                            .start();
                }
            }
            hideKeyboard(commentEdit);
        }

        // Alpha is set to 0 first, so the award view vanishes at once and becomes GONE when the
        // 200 ms animation ends.
        if (awardView != null && awardView.isShown()) {
            awardView.setAlpha(0);
            awardView.setVisibility(View.VISIBLE);
            awardView.animate()
                    .alpha(0)
                    .setDuration(200)
                    .withEndAction(() -> hideAwardView())
                    .start();
        }

        // The link shows the typed comment, or the default title when the comment is empty.
        if (TextUtils.isEmpty(comment)) {
            if (commentLink != null) {
                commentLink.setTitle(R.string.order_comment_title);
            }
        } else {
            if (commentLink != null) {
                commentLink.setTitle(comment);
            }
        }

        // Restores the footer after an award payment or comment edit may have disabled it or
        // changed its label.
        if (footerButton != null) {
            footerButton.setEnabled(true);
            footerButton.setClickable(true);
            footerButton.setFocusable(true);
            footerButton.setText(R.string.fragment_referral_code_checked_button);
        }

        // The subtitle is built from the stored order tips in the tips format. With a format such
        // as "%.0f" and tips of 50.0, it reads "50". Zero or less clears it.
        if (awardView != null) {
            awardView.refreshPaymentItems();

            double orderTips = OrderFacade.getInstance().getOrderTips();
            boolean hasTips = orderTips > 0;

            if (hasTips) {

                String formatString = PaymentManager.getInstance().getTipsFormat();
                if (awardLink != null) {
                    awardLink.setSubtitle(String.format(formatString, orderTips));
                }
            } else {
                if (awardLink != null) {
                    awardLink.setSubtitle(null);
                }
            }
        }
        displayMode = DisplayMode.FINISH;
    }

    /**
     * Called through the award view. With no extra, it binds a gate card on the io scheduler and
     * handles the result or error on the main thread. A non-empty extra is passed to the listener
     * as a payment page path. The subscription is kept in disposables so detaching cancels it.
     */
    @Override
    public void showMessage(String extra) {
        if (extra == null || extra.isEmpty()) {

            CardForGate card = new CardForGate("", "", "", "");
            // The pending phone is used once and then cleared, so a later bind starts without it.
            String phone = PaymentManager.getInstance().getPendingCardPhone();
            if (phone != null && !phone.isEmpty()) {
                card.setCardPhone(phone);
                PaymentManager.getInstance().setPendingCardPhone(null);
            }
            if (awardView != null) {
                awardView.setProgressVisible(true);
            }

            Disposable disposable = PaymentManager.getInstance().bindCardForGate(card).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(commonCard -> onCardResult((CommonCard) commonCard),
                    (error) -> onAwardError((Throwable) error));

            disposables.add(disposable);
        } else {
            if (listener != null) {
                listener.openPaymentPage(extra);
            }
        }
    }

    /**
     * Hides the award spinner, asks the listener to open the payment page with a null path, and
     * logs the error.
     */
    private void onAwardError(Throwable error) {

        if (awardView != null) {
            awardView.setProgressVisible(false);
        }

        if (listener != null) {
            listener.openPaymentPage(null);
        }

        ErrorLogger.getInstance().log(error);
    }

    /**
     * Tapping the dimmed background behind the expanded panel starts the collapse animation.
     */
    private void setupStatisticsClick() {
        if (OrderFacade.getInstance().isStatisticsEnabled() && statisticsBackground != null && statisticsView != null) {
            statisticsBackground.setOnClickListener(view -> onStatisticsToggle(view));
        }
    }

    /**
     * The list runs horizontally and stacks from the end, and it is scrolled to the last item, so
     * the newest photos are in view.
     */
    private void setupPhotosAdapter() {
        List<ItemPair> items = getFilesAdapterData();
        filesAdapter = new SelectedFileAdapter(getContext());
        filesAdapter.setItems(items);
        if (selectedPhotosRecycler != null) {
            selectedPhotosRecycler.setAdapter(filesAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            layoutManager.setStackFromEnd(true);
            selectedPhotosRecycler.setLayoutManager(layoutManager);
            filesAdapter.setListener(this);
            filesAdapter.notifyDataSetChanged();
            selectedPhotosRecycler.scrollToPosition(items.size() - 1);
        }
    }

    /**
     * The add-photo button and the photo list appear only in statistics mode. Otherwise this does
     * nothing.
     */
    private void showStatisticsViews() {
        if (OrderFacade.getInstance().isStatisticsMode()) {
            if (addPhotoButton != null) {
                addPhotoButton.setVisibility(View.VISIBLE);
            }

            if (selectedPhotosRecycler != null) {
                selectedPhotosRecycler.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Touches on the panel's handle go to onDraggableTouch, which feeds the drag handler.
     */
    private void setupDraggableTouch() {
        if (OrderFacade.getInstance().isStatisticsEnabled() && statisticsView != null) {
            statisticsView.getDraggableView().setOnTouchListener((view, event) -> onDraggableTouch(view, event));
        }
    }

    private void setupFooterButton() {
        if (footerButton != null) {
            footerButton.setText(R.string.fragment_referral_code_checked_button);
            footerButton.setClickListener(this::onPayClick);
        }
    }

    private void setupCommentLink() {
        if (commentLink != null) {
            commentLink.setTitle(R.string.order_comment_title);
            commentLink.setSubtitle(null);
            commentLink.setIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_user_comment));
            commentLink.getClickable().setOnClickListener(view -> onCommentClick(view));
        }
    }

    /**
     * Asks the listener to pick a new photo (null path, pickNew true). The analytics event is sent
     * only when a listener exists.
     */
    private void onAddPhotoClick(View view) {
        if (listener != null) {
            listener.showPhoto(null, true);
            logAddPhoto();
        }
    }

    /**
     * Touches on the panel body are passed on to the draggable view, so a drag that starts
     * anywhere on the panel moves it. Every event is consumed.
     */
    private boolean onStatisticsTouch(View view, MotionEvent event) {
        if (isDragEnabled() && event != null) {
            if (statisticsView != null) {
                statisticsView.getDraggableView().dispatchTouchEvent(event);
            }
        }
        return true;
    }

    /**
     * dragController must exist before onDraggableTouch first runs. Touches cannot arrive while
     * the constructor runs, so creating it after the touch listeners in initLayout still works.
     */
    private void initTouchHandler() {
        dragController = new TouchDragHandler();
        dragController.setListener(this);
    }

    private void setupRatingTouchListener() {
        if (ratingBar != null) {
            ratingBar.setOnTouchListener((view, event) -> onRatingTouch(view, event));
        }
    }

    /**
     * Shows or hides the same overlay and spinner that setPaymentInProgress drives, but leaves the
     * award rows' clickability as it is.
     */
    public void updateStatisticsVisibility(boolean shown) {

        if (progressBackground != null) {
            progressBackground.setVisibility(shown ? View.VISIBLE : View.GONE);
        }

        if (transferProgress != null) {
            transferProgress.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Showing makes the view visible and scales it to 1 over 250 ms. Hiding scales it to 0 and
     * then sets it GONE, the same state setupUniversalButton starts from.
     */
    private void animateScale(View view, boolean shown) {
        if (shown) {
            view.setVisibility(View.VISIBLE);
            // A ViewPropertyAnimator starts on the next frame even without start(), so both
            // branches animate.
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250);
        } else {
            view.animate().scaleX(0.0f).scaleY(0.0f).setDuration(250).withEndAction(() -> hideView(view));
        }
    }

    /**
     * Scrolls to the last entry of the list passed in, which updatePhotos passes after a delay.
     */
    private void scrollPhotosTo(List paths) {
        if (selectedPhotosRecycler != null && !paths.isEmpty()) {
            selectedPhotosRecycler.smoothScrollToPosition(paths.size() - 1);
        }
    }

    private static void hideViewAlpha(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1);
    }

    private void hidePhotoViews() {
        if (addPhotoButton != null) {
            addPhotoButton.setVisibility(View.GONE);
        }

        if (selectedPhotosRecycler != null) {
            selectedPhotosRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * While a payment runs, the overlay takes every touch so nothing underneath can be tapped.
     */
    private void setupProgressTouch() {
        if (progressBackground != null) {
            progressBackground.setOnTouchListener((view, event) -> touchConsume(view, event));
        }
    }

    /**
     * Shows the sending overlay with its title, message and spinner. hideFeedbackSend undoes each
     * of these.
     */
    private void showFeedbackSend() {
        if (feedbackSendBackground != null) {
            feedbackSendBackground.setVisibility(View.VISIBLE);
        }

        if (feedbackSendTitle != null) {
            feedbackSendTitle.setText(R.string.feedback_send_title);
        }

        if (feedbackSendMsg != null) {
            feedbackSendMsg.setText(R.string.feedback_send_msg);
        }

        if (feedbackSendProgress != null) {
            feedbackSendProgress.setVisibility(View.VISIBLE);
        }

        if (feedbackSendTitle != null) {
            feedbackSendTitle.setVisibility(View.VISIBLE);
        }

        if (feedbackSendMsg != null) {
            feedbackSendMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The positive button calls retrySend and the negative one only closes the dialog. The context
     * must be an AppCompatActivity for the cast.
     */
    private void showUnableToCancelDialog() {
        new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.feedback_send_failure_msg)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, this::retrySend)
                .setNegativeButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    /**
     * If the feedback itself was already accepted, only the photos not yet uploaded are sent
     * again. Otherwise the whole send for the current flow is repeated.
     */
    public void retrySend() {

        if (feedbackSent) {
            submitWithPhotos();
        } else {
            sendFeedback();
        }
    }

    // Photos that are selected but not yet uploaded
    private List<String> getImagesListToRepeat() {

        List currentImages = ImageCache.getInstance().getPaths();
        List<String> imagesToRepeat = new ArrayList<>();

        if (currentImages != null && !currentImages.isEmpty()) {
            for (String imagePath : (List<String>) currentImages) {
                if (imagePath != null && !imagePath.isEmpty() && !uploadedPhotos.contains(imagePath)) {
                    imagesToRepeat.add(imagePath);
                }
            }
        }
        return imagesToRepeat;
    }

    /**
     * Shows the tips link only when canShowTips allows it. The link can be tapped only while no
     * tip is recorded.
     */
    private void setupAwardLink() {
        if (canShowTips()) {
            if (awardLink != null) {
                awardLink.setTitle(R.string.finish_order_user_award_hint);
                awardLink.setSubtitle(null);
                awardLink.setIcon(BitmapUtils.getDrawable(getContext(), R.drawable.ic_award));
                awardLink.setVisibility(View.VISIBLE);
                awardLink.getClickable().setOnClickListener(view -> onAwardClick(view));
                awardLink.setClickableState(getTipsAmount() == 0);
            }
        } else if (awardLink != null) {
            awardLink.setVisibility(View.GONE);
        }
    }

    private void setupStatisticsTouch() {
        if (OrderFacade.getInstance().isStatisticsEnabled() && statisticsView != null) {
            statisticsView.setOnTouchListener((view, event) -> onStatisticsTouch(view, event));
        }
    }

    /**
     * Starts at zero scale and GONE, so the first animateScale(…, true) grows it from nothing.
     */
    private void setupUniversalButton() {

        if (universalButton != null) {
            universalButton.setScaleX(0);
            universalButton.setScaleY(0);
            universalButton.setVisibility(View.GONE);
            universalButton.setOnClickListener(view -> onUniversalButtonClick(view));
        }
    }

    /**
     * Asks the statistics view to redraw from its current data.
     */
    public void resetStatisticsView() {
        if (statisticsView != null) {
            statisticsView.update();
        }
    }

    /**
     * Tips are offered only when every check passes: the award view has tips, there is an active
     * order that is not a family member's, tips are enabled, at least one payment route exists,
     * and the client may use tips. Having gate payment enabled counts as a route only when gate
     * cards exist.
     */
    private boolean canShowTips() {

        AwardView awardScreenView = awardView;
        if ((awardScreenView != null ? awardScreenView.getTips() : null) == null) {
            return false;
        } else {

            CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
            if (order == null) {
                return false;
            } else if (order.isFamilyMemberOrder()) {
                return false;
            } else if (!PaymentManager.getInstance().isTipsEnabled()) {
                return false;
            } else if (!PaymentManager.getInstance().isCardPaymentEnabled() && !PaymentManager.getInstance().isGooglePayEnabled() && !PaymentManager.getInstance().isSbpEnabled() && (!PaymentManager.getInstance().isGatePaymentEnabled() || !PaymentManager.getInstance().hasGateCards())) {
                return false;
            } else {
                ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
                if (clientInfo == null) {
                    return false;
                } else {
                    return clientInfo.isCanUseTips();
                }
            }
        }
    }

    /**
     * The order of these calls matters. findViews must run first. Both view groups must be built
     * before showFinishScreen walks them. setupChoiceAdapter and setupPhotosAdapter must run
     * before restoreFeedback, which refreshes both adapters. No rating listener or footer click is
     * set here; update() adds them later. The listener is still null during construction, so no
     * listener callback fires yet.
     */
    private void initLayout() {

        // Inflates with this view as the parent and attachToRoot true, so the layout's children
        // become children of this view.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_completion_view, this, true);
        ratingCommentEdited = false;
        findViews();
        setupUniversalButton();
        setupTopBar();
        setupChoiceAdapter();
        setRatingBarUnselected();
        loadFavoriteKind();
        setupCommentLink();
        setupAwardLink();
        setupRatingTouchListener();
        rebuildViewsList();
        buildCommentViews();
        showFinishScreen();
        setupAwardView();
        setupProgressTouch();
        updateTipsSubtitle();
        addCommentWatcher();
        setupAddPhotoButton();
        setupPhotosAdapter();
        setupDraggableTouch();
        setupStatisticsTouch();
        initTouchHandler();
        setupStatisticsClick();
        restoreFeedback();
        addCommentFilter();
    }

    /**
     * Chip taps are ignored once feedback is sent. In the requirements flow the position indexes
     * the facade's requirement list, the same list onRatingSelected gave the adapter, and the
     * toggled requirement is written back. Otherwise the tapped answer is added to or removed from
     * the facade's answers.
     */
    private void onChoiceClicked(OrderFacade orderFacade, int position) {
        if (!feedbackSent) {
            if (orderFacade.isRequirementsFlow()) {
                List requirements = orderFacade.getRequirementsList(false);
                if (requirements != null && requirements.size() > position) {
                    Requirement requirement = (Requirement) requirements.get(position);
                    if (requirement != null) {
                        requirement.setSelectedFeedback(!requirement.isSelectedFeedback());
                        orderFacade.updateRequirement(requirement, false);
                        choiceAdapter.setItems(toRequirementItems(requirements));
                        choiceAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                List items = choiceAdapter.getItems();
                if (items != null && items.size() > position) {
                    FinishOrderChoiceAdapter.ChoiceItem item = (FinishOrderChoiceAdapter.ChoiceItem) items.get(position);
                    // A new FinishOrderAnswer is built from the chip's title, so containsAnswer
                    // and removeAnswer have to match answers by title rather than by object.
                    FinishOrderAnswer answer = new FinishOrderAnswer(item.getTitle());
                    if (orderFacade.containsAnswer(answer, false)) {
                        answer.setSelected(false);
                        orderFacade.removeAnswer(answer, false);
                    } else {
                        answer.setSelected(true);
                        orderFacade.addAnswer(answer, false);
                    }
                    // The list is rebuilt for currentChoice, the last rating handled, so selection
                    // flags reflect the facade after the toggle.
                    choiceAdapter.setItems(toChoiceItems(getChoiceAnswers(currentChoice)));
                    choiceAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean hasRating() {
        return rating != 0;
    }

    /**
     * The top bar starts with the comment title. showAwardScreen and showCommentScreen change the
     * title when those sub-screens open.
     */
    private void setupTopBar() {
        if (topBar != null) {
            topBar.setTitle(getContext().getString(R.string.order_comment_title));
            topBar.setClickListener(view -> onTopBarClick(view));
            topBar.setButtonsVisibility(true, false);
            topBar.setShouldShowTitle(true);
            topBar.setBackgroundType(ButtonStyle.WHITE);
            topBar.setBackBackgroundType(ButtonStyle.WHITE);
            topBar.update();
        }
    }

    /**
     * Runs while rating is still 0. In the requirements flow the chips are the rating-0
     * requirements, the list is hidden when there are none, and the same list is pushed to the
     * facade 500 ms later. In the answers flow the middle answers are loaded and the list stays
     * hidden until a rating is chosen.
     */
    private void setupChoiceAdapter() {

        choiceAdapter = new FinishOrderChoiceAdapter(getContext());
        OrderFacade orderFacade = OrderFacade.getInstance();

        boolean shouldHide;

        if (orderFacade.isRequirementsFlow()) {
            List requirements = getRequirementsForRating(rating);
            shouldHide = requirements.isEmpty();
            new Handler().postDelayed(() -> applyRequirementsList(orderFacade, requirements), 500);
            choiceAdapter.setItems(toRequirementItems(requirements));
        } else {
            List answers = orderFacade.getAnswersMid();
            choiceAdapter.setItems(toChoiceItems(answers));
            shouldHide = true;
        }

        if (choiceRecycler != null) {
            choiceRecycler.setAdapter(choiceAdapter);
            LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            choiceRecycler.setLayoutManager(lm);
            choiceRecycler.setVisibility(shouldHide ? View.INVISIBLE : View.VISIBLE);
        }
        choiceAdapter.setOnItemClickListener(position -> onChoiceClicked(orderFacade, position));

        if (choiceRecycler != null) {
            choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    // While choiceTouched is false, returning true during a drag hands the gesture
                    // to this listener, which ignores it, so no scrolling happens.
                    if (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                        return !choiceTouched;
                    }
                    return false;
                }
            });
        }
    }

    private static void applyRequirementsList(OrderFacade orderFacade, List requirements) {
        orderFacade.updateRequirements(requirements, false);
    }

    /**
     * Used as the askForComment callback: it taps the comment link in code, which opens the
     * comment sub-screen as a user tap would.
     */
    private void performLinkClick() {
        if (commentLink != null) {
            commentLink.getClickable().performClick();
        }
    }

    /**
     * After feedback is sent, returning true eats every touch so the rating cannot change. Before
     * that it only swaps the star drawable on down and up, and returns false so the RatingBar
     * still handles the gesture.
     */
    private boolean onRatingTouch(View view, MotionEvent event) {
        if (!feedbackSent) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setRatingBarSelected();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (ratingBar.getRating() == 0) {
                    setRatingBarUnselected();
                } else {
                    setRatingBarSelected();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Marks each requirement whose id equals a stored attribute id. The chips are refreshed 500 ms
     * later and only when something could match; an empty attribute or requirement list changes
     * nothing.
     */
    private void markSelectedRequirements(List attributes, List requirements) {

        if (attributes != null && !attributes.isEmpty() && !requirements.isEmpty()) {
            for (Requirement requirement : (List<Requirement>) requirements) {
                if (requirement != null) {
                    for (Feedback.Attributes attr : (List<Feedback.Attributes>) attributes) {
                        if (attr != null && requirement.getRequirementId() == attr.getId()) {
                            requirement.setSelectedFeedback(true);
                            break;
                        }
                    }
                }
            }
            new Handler().postDelayed(() -> refreshChoices(requirements), 500);
        }
    }

    /**
     * Part of the drag-handler callbacks. It turns the footer's enabled, clickable and focusable
     * states on or off together.
     */
    @Override
    public void setActionButtonEnabled(boolean enabled) {
        if (footerButton != null) {
            footerButton.setEnabled(enabled);
            footerButton.setClickable(enabled);
            footerButton.setFocusable(enabled);
        }
    }

    /**
     * Locks the rating bar and footer while feedback is sending, and every send result handler
     * unlocks them.
     */
    private void setActionEnabled(boolean enabled) {
        if (ratingBar != null) {
            ratingBar.setEnabled(enabled);
        }

        if (footerButton != null) {
            footerButton.setEnabled(enabled);
        }
    }

    public void setAwardLinkClickable(boolean clickable) {

        if (awardLink != null) {
            awardLink.setClickableState(clickable);
        }
    }

    /**
     * Same subtitle rule as in showFinishScreen, but it reads getTipsAmount, so a tip stored as an
     * order requirement is shown too.
     */
    private void updateTipsSubtitle() {

        double tips = getTipsAmount();

        if (awardView != null && awardLink != null) {
            if (tips > 0) {
                String fmt = PaymentManager.getInstance().getTipsFormat();
                awardLink.setSubtitle(String.format(fmt, tips));
            } else {
                awardLink.setSubtitle(null);
            }
        }
    }

    private void setRatingBarSelected() {
        if (ratingBar != null) {
            ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.selected_rating_bar));
        }
    }

    /**
     * When the active order already has feedback, the view is put in its sent state. The rating is
     * restored, the universal button is disabled, the comment and chosen chips are rebuilt, and
     * the session photos are reloaded. An order with no feedback leaves the fresh state untouched.
     */
    private void restoreFeedback() {

        OrderFacade orderFacade = OrderFacade.getInstance();
        CreatedOrder order = orderFacade.getActiveOrder();

        if (order == null) {
            return;
        }

        Feedback feedback = order.getFeedback();

        if (feedback == null) {
            return;
        }

        feedbackSent = true;
        rating = feedback.getRating();

        if (ratingBar != null) {
            // Posted to the rating bar's queue, so the stars are set after construction has
            // finished.
            ratingBar.post(() -> applyFeedbackRating(feedback));
        }

        if (universalButton != null) {
            universalButton.setClickable(!feedbackSent);
            universalButton.setFocusable(!feedbackSent);
            universalButton.setEnabled(!feedbackSent);
        }

        // Feedback in the requirements flow keeps the comment and the chosen attribute ids apart,
        // so each is restored directly.
        if (orderFacade.isRequirementsFlow()) {

            comment = feedback.getComment();

            if (commentLink != null && comment != null && !comment.isEmpty()) {
                commentLink.setTitle(comment);
            }

            markSelectedRequirements(feedback.getAttributes(), getRequirementsForRating(rating));

            restorePhotos();

        } else {

            String commentText = feedback.getComment();
            if (commentText != null && !commentText.isEmpty()) {

                // Carriage returns are removed first so that a "\r\n" text splits on the same
                // separator that getCommentText used.
                commentText = commentText.replaceAll("\\r", "");
                String lineSeparator = System.lineSeparator();

                if (lineSeparator != null) {
                    // The user comment is separated from the chosen answers by an empty line
                    int separatorIndex = commentText.indexOf(lineSeparator + lineSeparator);
                    // For example, "Late\n\nA\nB" splits at index 4: "Late" becomes the comment,
                    // and the whole text splits into "Late", "", "A" and "B". The blank line is
                    // skipped, and each other line selects a choice only if it equals one of the
                    // known titles.
                    if (separatorIndex != -1) {
                        String title = commentText.substring(0, separatorIndex);
                        if (commentLink != null && !title.isEmpty()) {
                            comment = title;
                            commentLink.setTitle(title);
                        }
                        String tailText = commentText.substring(separatorIndex + 1);
                        if (!tailText.isEmpty()) {
                            String[] lines = commentText.split(lineSeparator);
                            applyCommentLines(lines);
                        }
                    } else {
                        // With no blank line, every line is treated as a choice title and no
                        // comment is restored.
                        String[] lines = commentText.split(lineSeparator);
                        applyCommentLines(lines);
                    }
                }
            }

            restorePhotos();
        }
    }

    /**
     * The rating and comment events fire only when there is a rating or a comment. Every event
     * goes out with an empty Bundle.
     */
    private void logRatingChange() {
        if (rating > 0) {
            Analytics.getInstance().logEventWithParams("on_rating_change", new Bundle());
        }
    }

    private void logAddToBlack() {
        Analytics.getInstance().logEventWithParams("on_add_driver_to_black_list", new Bundle());
    }

    /**
     * Sent only when the active order holds at least one finish answer.
     */
    private void logFeedbackChange() {

        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();

        if (order != null) {
            List<FinishOrderAnswer> finishOrderAnswers = order.getFinishOrderAnswers();
            if (finishOrderAnswers != null && !finishOrderAnswers.isEmpty()) {
                Analytics.getInstance().logEventWithParams("on_feedback_change", new Bundle());
            }
        }
    }

    private void logFeedbackComment() {
        if (comment != null && !comment.isEmpty()) {
            Analytics.getInstance().logEventWithParams("on_feedback_comment", new Bundle());
        }
    }

    private void logAddToFavorite() {
        Analytics.getInstance().logEventWithParams("on_add_driver_to_favorite", new Bundle());
    }

    private void logAddPhoto() {
        Analytics.getInstance().logEventWithParams("on_add_photo", new Bundle());
    }

    private void logFinish() {
        Analytics.getInstance().logEventWithParams("on_order_finish_finish", new Bundle());
    }

    /**
     * Handles a bound gate card. With payment authorization and pre-authorization both on, an
     * authorization id retries the award payment and a missing one shows an error. Otherwise the
     * authorization path goes to an agreement dialog or the payment page, or is opened as an
     * outside intent when needToOpenSBOL is set and the path is not empty. The award spinner is
     * hidden in every branch.
     */
    private void onCardResult(CommonCard commonCard) {

        // bindCardForGate must emit a CardForGate here, otherwise this cast throws and the
        // subscribe error handler does not catch it.
        CardForGate cardForGate = (CardForGate) commonCard;

        if (PaymentManager.getInstance().isPaymentAuthorizationEnabled() && awardView != null && PaymentManager.getInstance().isPreAuthorization()) {
            if (cardForGate.getAuthorizationId() != null) {
                awardView.retryPayment(awardView.getEndListener());
            } else {
                showError(R.string.dialog_about_unable_to_cancel_order_title);
            }
            awardView.setProgressVisible(false);
            return;
        } else if (!cardForGate.needToOpenSBOL() || cardForGate.getAuthorizationPath() == null || cardForGate.getAuthorizationPath().isEmpty()) {
            if (PaymentManager.getInstance().isCardAgreementRequired()) {
                showCardAgreement(cardForGate.getAuthorizationPath());
            } else {
                if (listener != null) {
                    listener.openPaymentPage(cardForGate.getAuthorizationPath());
                }
            }
        } else {
            // The flag is set right after the intent is started, so later payment code can tell
            // that this path was taken.
            UrlOpener.openResolvableIntent(getContext(), cardForGate.getAuthorizationPath(), ErrorLogger.getInstance());
            PaymentManager.getInstance().setSbolOpened(true);
        }

        if (awardView != null) {
            awardView.setProgressVisible(false);
        }
    }

    /**
     * Switches between "favourite" and "usual". A "black" kind becomes "favourite". Only the
     * button is redrawn; the crew gets the new kind when feedback is sent.
     */
    private void toggleFavourite() {
        if (!favoriteKind.equals("favourite")) {
            favoriteKind = "favourite";

        } else {
            favoriteKind = "usual";
        }
        updateFavouriteButton();
    }

    /**
     * Switches between "black" and "usual", and writes the kind to the crew at once, unlike
     * toggleFavourite.
     */
    private void toggleBlack() {
        if (!favoriteKind.equals("black")) {
            favoriteKind = "black";

        } else {
            favoriteKind = "usual";
        }
        updateCrewFavouriteKind();
        updateBlackListButton();
    }

    /**
     * Draws the black-list button in its done or not-done state: label, accent or default text
     * colour, and icon sized by scaleIcon.
     */
    private void updateBlackListButton() {
        if (favoriteKind.equals("black")) {
            if (universalButton != null) {
                universalButton.setText(R.string.finish_order_add_crew_button_negative_done_text);
                universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            }
            Drawable drawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_black_list_done);
            if (drawable != null) {
                drawable = scaleIcon(drawable);
                universalButton.setCompoundDrawables(null, drawable, null, null);
            }
        } else {
            Drawable drawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_black_list);
            if (drawable != null) {
                drawable = scaleIcon(drawable);
                if (universalButton != null) {
                    universalButton.setCompoundDrawables(null, drawable, null, null);
                }
            }
            if (universalButton != null) {
                universalButton.setText(R.string.finish_order_add_crew_button_negative_text);
                universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
            }
        }
    }

    /**
     * Same layout as the black-list button, but the done state uses a heart icon tinted with the
     * favourite colour.
     */
    private void updateFavouriteButton() {
        if (favoriteKind.equals("favourite")) {
            if (universalButton != null) {
                universalButton.setText(R.string.finish_order_add_crew_button_positive_done_text);
                universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            }
            Drawable drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_favorite_list_done,
                    R.color.favorite_heart_color);
            if (drawable != null) {
                drawable = scaleIcon(drawable);
                universalButton.setCompoundDrawables(null, drawable, null, null);
            }
        } else {
            Drawable drawable = BitmapUtils.getDrawable(getContext(), R.drawable.ic_favorite_list);
            if (drawable != null) {
                drawable = scaleIcon(drawable);
                if (universalButton != null) {
                    universalButton.setCompoundDrawables(null, drawable, null, null);
                }
            }
            if (universalButton != null) {
                universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                universalButton.setText(R.string.finish_order_add_crew_button_positive_text);
            }
        }
    }

    /**
     * Ratings below 3 show the black-list form and 4 or 5 the favourite form. At exactly 3 the
     * button is left as it is.
     */
    private void updateUniversalButton() {
        int currentRating = rating;
        if (currentRating < 3) {
            updateBlackListButton();
        } else if (currentRating >= 4) {
            updateFavouriteButton();
        }
    }

    /**
     * setCompoundDrawables draws nothing unless bounds are set, so bounds are set here. The width
     * is extra_medium_margin and the bottom edge is 1.3 times that width, with small_margin as the
     * top offset. For example, width 40 and padding 8 give bounds (0, 8, 40, 52).
     */
    private Drawable scaleIcon(Drawable drawable) {
        if (drawable != null) {
            int width = (int) getResources().getDimension(R.dimen.extra_medium_margin);
            int height = (int) (width * 1.3);
            int padding = (int) getResources().getDimension(R.dimen.small_margin);
            drawable.setBounds(0, padding, width, height);
        }
        return drawable;
    }

    /**
     * The button asks the listener to pick a new photo.
     */
    private void setupAddPhotoButton() {
        if (addPhotoButton != null) {
            addPhotoButton.setText(R.string.order_statistics_add_photo);
            addPhotoButton.setOnClickListener(view -> onAddPhotoClick(view));
        }
    }

    private void setupAwardView() {

        if (awardView != null) {
            awardView.setListener(this);
            awardView.setListElementsClickable(true);
        }
    }

    /**
     * Stores the last payment total in analytics, if any options were loaded.
     */
    private void savePaymentTotal() {

        PaymentOptions paymentOptions = PaymentManager.getInstance().getLastPaymentOptions();

        if (paymentOptions != null) {
            Analytics.getInstance().setOrdersTotalAmount(paymentOptions.getTotalSum());
        }
    }

    private void logStatisticsExpand() {
        Analytics.getInstance().logEventWithParams("on_statistics_expand", new Bundle());
    }

    private void logTipsEnter() {
        Analytics.getInstance().logEventWithParams("on_tips_screen_enter", new Bundle());
    }

    /**
     * Nothing listens to the rating bar until this runs through update(), so rating changes are
     * not handled before the listener calls update or initViews.
     */
    private void setupRatingListeners() {
        if (!ratingCommentEdited) {
            if (commentTitleView != null) {
                commentTitleView.setText(R.string.finish_order_rating_comment);
            }
        }

        // When neither the black list nor favourites are enabled, the basic listener is used and
        // the text above the comment is always the positive one.
        if (!CrewRepository.getInstance().isBlackListEnabled() && !CrewRepository.getInstance().isFavoritesEnabled()) {
            if (ratingBar != null) {
                ratingBar.setOnRatingBarChangeListener((bar, value, fromUser) -> onRatingChangedBasic(bar, value, fromUser));
            }
        } else {
            if (ratingBar != null) {
                ratingBar.setOnRatingBarChangeListener((bar, value, fromUser) -> onRatingChangedDetailed(bar, value, fromUser));
            }
        }
    }

    /**
     * Reacts to a rating change when favourites or the black list are enabled. It sets the text
     * above the comment by rating, applies the rating band in onRatingSelected, may ask once about
     * keeping a favourite, and shows or hides the comment link.
     */
    private void onRatingChangedDetailed(RatingBar ratingBar, float rating, boolean fromUser) {

        ratingCommentEdited = true;

        // Rounds up to whole stars, so 3.5 becomes 4. RatingBar reports programmatic changes too,
        // so this can run the listener again; the nested call gets a whole value that ceil leaves
        // alone, so the nesting stops.
        ratingBar.setRating((float) Math.ceil(rating));
        this.rating = (int) ratingBar.getRating();

        int ratingInt = this.rating;

        if (ratingInt == 5) {
            String feedbackText = getResources().getString(R.string.drivers_rating_positive_text);
            if (CrewRepository.getInstance().isFavoritesEnabled()) {
                feedbackText = feedbackText + "\n" + getResources().getString(R.string.add_driver_to_favorites_text);

            }
            if (commentTitleView != null) {
                commentTitleView.setText(feedbackText);
            }
        } else if (ratingInt == 4) {

            if (commentTitleView != null) {
                commentTitleView.setText(R.string.drivers_rating_positive_text);
            }
        } else if (ratingInt < 4) {
            if (commentTitleView != null) {
                commentTitleView.setText(getResources().getString(R.string.negative_feedback_text));
            }
        }

        onRatingSelected(ratingInt);

        // Asked only while the kind in this view is "favourite" and the rating is below 5.
        // askKeepInFavorites checks the crew's stored kind again before it shows anything.
        if (!favoriteAskShown && favoriteKind.equals("favourite") && this.rating < 5) {
            favoriteAskShown = true;
            askKeepInFavorites();
        }

        // The link's visibility follows hasRating. When the animation ends the title is refreshed,
        // and a rating cleared back to 0 also clears the comment.
        PinViewAnimations.setVisibleAnimated(commentLink, hasRating(), () -> resetCommentTitleAlt());
        rebuildViewsList();
    }

    /**
     * Used when neither favourites nor the black list are enabled. It rounds the rating the same
     * way but always shows the positive text and does not set ratingCommentEdited.
     */
    private void onRatingChangedBasic(RatingBar ratingBar, float rating, boolean fromUser) {

        ratingBar.setRating((float) Math.ceil(rating));
        this.rating = (int) ratingBar.getRating();
        if (commentTitleView != null) {
            commentTitleView.setText(R.string.drivers_rating_positive_text);
        }

        onRatingSelected(this.rating);

        if (!favoriteAskShown && favoriteKind.equals("favourite") && this.rating < 5) {
            favoriteAskShown = true;
            askKeepInFavorites();
        }

        PinViewAnimations.setVisibleAnimated(commentLink, hasRating(), () -> resetCommentTitle());
        rebuildViewsList();
    }

    /**
     * Clears the comment when no rating is left, then shows either the comment or the default
     * title on the link. resetCommentTitleAlt does the same.
     */
    private void resetCommentTitle() {
        if (!hasRating()) {
            comment = null;
        }
        if (TextUtils.isEmpty(comment)) {
            if (commentLink != null) {
                commentLink.setTitle(R.string.order_comment_title);
            }
        } else {
            if (commentLink != null) {
                commentLink.setTitle(comment);
            }
        }
    }

    private void resetCommentTitleAlt() {
        if (!hasRating()) {
            comment = null;
        }
        if (TextUtils.isEmpty(comment)) {
            if (commentLink != null) {
                commentLink.setTitle(R.string.order_comment_title);
            }
        } else {
            if (commentLink != null) {
                commentLink.setTitle(comment);
            }
        }
    }

    /**
     * Applies a rating band (0, 1–2, 3 or 4–5). For each band it decides whether the stored
     * answers are reset, fades the chip list in or out, shows the matching universal button, and
     * shows or hides the photo controls. After that it reloads the chips for the new rating.
     */
    private void onRatingSelected(int selectedRating) {
        currentChoice = selectedRating;
        OrderFacade orderFacade = OrderFacade.getInstance();

        if (CrewRepository.getInstance().isFavoritesEnabled() || CrewRepository.getInstance().isBlackListEnabled()) {
            if (universalButton != null) {
                universalButton.setTag(Integer.valueOf(selectedRating));
            }
        }

        // Answers are reset unless the previous rating was also 0. The list stays visible only in
        // the requirements flow when rating 0 has requirements.
        if (selectedRating == 0) {
            setRatingBarUnselected();
            // For ratings 1 and 2 below, answers reset only when the previous rating was above 2.
            // Going from 1 to 2, or from none or 0 to 1, keeps them.
            if (previousChoice != 0) {
                orderFacade.resetAnswers(false);
            }
            choiceTouched = true;
            if (choiceRecycler != null) {
                choiceRecycler.smoothScrollToPosition(0);
            }
            if (!getRequirementsForRating(0).isEmpty() && orderFacade.isRequirementsFlow()) {
                if (choiceRecycler != null && choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate().alpha(1).setDuration(200).start();
                }
            } else {
                if (choiceRecycler != null && choiceRecycler.getVisibility() != View.INVISIBLE) {
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate().alpha(0).setDuration(200).withEndAction(() -> hideChoiceRecycler()).start();
                }
            }
            if (CrewRepository.getInstance().isFavoritesEnabled() || CrewRepository.getInstance().isBlackListEnabled()) {
                animateScale(universalButton, false);
            }
            // With no rating-0 requirements the cached photos are dropped, so the next check finds
            // the cache empty and hides the photo controls.
            if (getRequirementsForRating(0).isEmpty()) {
                hidePhotoViews();
                ImageCache.getInstance().clear();
            }
            if (ImageCache.getInstance().getPaths() != null && !ImageCache.getInstance().getPaths().isEmpty()) {
                showStatisticsViews();
            } else {
                hidePhotoViews();
            }
        } else if (selectedRating == 1 || selectedRating == 2) {
            setRatingBarSelected();
            // A 4-to-2 change crosses bands and resets; 2 to 1 stays in the same band and keeps
            // the answers.
            if (previousChoice > 2) {
                orderFacade.resetAnswers(false);
            }
            choiceTouched = true;
            if (choiceRecycler != null) {
                choiceRecycler.smoothScrollToPosition(0);
            }
            if (choiceRecycler != null && choiceRecycler.getVisibility() != View.VISIBLE) {
                choiceRecycler.setAlpha(0);
                choiceRecycler.setVisibility(View.VISIBLE);
                choiceRecycler.animate().alpha(1).setDuration(200).start();
            }
            // The black-list button appears only for ratings 1 and 2, and only when the black list
            // is enabled.
            if (CrewRepository.getInstance().isBlackListEnabled()) {
                updateBlackListButton();
                animateScale(universalButton, true);
            } else {
                animateScale(universalButton, false);
            }
            showStatisticsViews();
        } else if (selectedRating == 3) {
            setRatingBarSelected();
            // Rating 3 has its own answer list, so any other previous rating resets the answers.
            if (previousChoice != 3) {
                orderFacade.resetAnswers(false);
            }
            choiceTouched = true;
            if (choiceRecycler != null) {
                choiceRecycler.smoothScrollToPosition(0);
            }
            if (choiceRecycler != null && choiceRecycler.getVisibility() != View.VISIBLE) {
                choiceRecycler.setAlpha(0);
                choiceRecycler.setVisibility(View.VISIBLE);
                choiceRecycler.animate().alpha(1).setDuration(200).start();
            }
            if (CrewRepository.getInstance().isFavoritesEnabled() || CrewRepository.getInstance().isBlackListEnabled()) {
                animateScale(universalButton, false);
            }
            // Only the middle rating nudges the chip row sideways.
            scrollChoices();
            showStatisticsViews();
        } else if (selectedRating == 4 || selectedRating == 5) {
            setRatingBarSelected();
            // For example, 2 to 5 resets the answers, while 5 to 4 keeps them.
            if (previousChoice < 4) {
                orderFacade.resetAnswers(false);
            }
            choiceTouched = true;
            if (choiceRecycler != null) {
                choiceRecycler.smoothScrollToPosition(0);
                if (choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate().alpha(1).setDuration(200).start();
                }
            }
            if (CrewRepository.getInstance().isFavoritesEnabled()) {
                updateFavouriteButton();
                animateScale(universalButton, true);
            } else {
                animateScale(universalButton, false);
            }
            showStatisticsViews();
        }

        // In the requirements flow the same list goes to both the adapter and the facade, so a
        // chip's position indexes the facade list in onChoiceClicked.
        if (OrderFacade.getInstance().isRequirementsFlow()) {
            List requirements = getRequirementsForRating(selectedRating);
            if (choiceAdapter != null) {
                choiceAdapter.setItems(toRequirementItems(requirements));
            }
            orderFacade.updateRequirements(requirements, false);
        } else if (choiceAdapter != null) {
            choiceAdapter.setItems(toChoiceItems(getChoiceAnswers(selectedRating)));
        }
        // Updated only after the new list is in place, so the next call compares against this
        // rating.
        previousChoice = currentChoice;

        if (choiceAdapter != null) {
            // The adapter is in neutral mode only for rating 3. refreshChoices and refreshAnswers
            // apply the same rule.
            choiceAdapter.setNeutralMode(selectedRating == 3);
        }
        if (choiceAdapter != null) {
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shown only when the context is an AppCompatActivity; otherwise nothing happens. "Yes"
     * switches the black-list state.
     */
    private void showAddToBlackDialog() {

        if (getContext() instanceof AppCompatActivity) {
            new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.add_driver_to_black_dialog_message)
                    .setPositiveButton(R.string.app_yes, () -> toggleBlack())
                    .setNegativeButton(R.string.app_no, null)
                    .setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.generateTag());
        }
    }

    private void showAddToWhiteDialog() {

        if (getContext() instanceof AppCompatActivity) {
            new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.add_driver_to_white_dialog_message)
                    .setPositiveButton(R.string.app_yes, () -> toggleFavourite())
                    .setNegativeButton(R.string.app_no, null)
                    .setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.generateTag());
        }
    }

    /**
     * Reads the crew's stored kind, not favoriteKind, and asks only when favourites are enabled
     * and the rating is below 5. The dialog cannot be cancelled, so one of its two buttons must
     * decide.
     */
    private void askKeepInFavorites() {
        String crewKind = getAvailableCrew() != null ? getAvailableCrew().getFavoriteKind() : "usual";
        if (CrewRepository.getInstance().isFavoritesEnabled() && crewKind.equals("favourite") && rating < 5) {
            new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                    .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                    .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                    .setPositiveButton(R.string.app_yes, () -> keepInFavorites())
                    .setNegativeButton(R.string.app_no, () -> removeFromFavorites())
                    .setCancelable(false)
                    .show(null);
        }
    }

    /**
     * Keeps the crew a favourite, redraws the button for the current rating and writes the kind
     * back to the crew.
     */
    private void keepInFavorites() {
        favoriteKind = "favourite";
        updateUniversalButton();
        updateCrewFavouriteKind();
    }

    /**
     * A "black" choice made in this view is kept. Any other kind becomes "usual" before the crew
     * is updated.
     */
    private void removeFromFavorites() {
        if (!"black".equals(favoriteKind)) {
            favoriteKind = "usual";
        }
        updateUniversalButton();
        updateCrewFavouriteKind();
    }

    private void setRatingBarUnselected() {
        if (ratingBar != null) {
            ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.unselected_rating_bar));
        }
    }

    /**
     * Does nothing once feedback is sent. The tag holds the rating stored by onRatingSelected. For
     * 1 or 2 it asks before adding to the black list, or removes the crew from it without asking.
     * For 4 or 5 it asks before adding to favourites, or asks whether to keep an existing
     * favourite. A tag that does not parse is logged.
     */
    private void onUniversalButtonClick(View view) {
        if (!feedbackSent) {
            Object tag = view.getTag();
            if (tag != null) {
                try {
                    // Rating 3 and any other value fall through both branches, so a tap then does
                    // nothing.
                    int choiceValue = Integer.parseInt(tag.toString());
                    if (choiceValue == 1 || choiceValue == 2) {
                        if (!favoriteKind.equals("black")) {
                            showAddToBlackDialog();
                        } else {
                            toggleBlack();
                        }
                    } else if (choiceValue == 4 || choiceValue == 5) {
                        if (!favoriteKind.equals("favourite")) {
                            showAddToWhiteDialog();
                        } else {
                            new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                                    .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                                    .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                                    .setPositiveButton(R.string.app_yes, () -> setFavoriteAndUpdate())
                                    .setNegativeButton(R.string.app_no, () -> setUsualAndUpdate())
                                    .setCancelable(false)
                                    .show(null);
                        }
                    }
                } catch (NumberFormatException ex) {
                    ErrorLogger.getInstance().log(ex);
                }
            }
        }
    }

    /**
     * Only the button is redrawn; the crew gets the kind at send time. setUsualAndUpdate below
     * writes the crew right away.
     */
    private void setFavoriteAndUpdate() {
        favoriteKind = "favourite";
        updateUniversalButton();
    }

    private void setUsualAndUpdate() {
        favoriteKind = "usual";
        updateUniversalButton();
        updateCrewFavouriteKind();
    }

    // Scrolls the answers so that a partly visible item hints at more content
    private void scrollChoices() {
        int layoutWidth = (int) getResources().getDimension(R.dimen.answer_item_width);
        int padding = (int) getResources().getDimension(R.dimen.small_margin);
        int screenWidth = ScreenUtils.getScreenWidth();
        int shift = 0;

        // Finds the first item count, up to 8, that overflows the screen by more than half an
        // item. For example, with a 1080 screen, items 300 wide and 16 padding: i=3 leaves 148
        // free, and i=4 gives -152, which overflows by more than 150, so the loop stops.
        for (int i = 1; i <= 8; i++) {
            shift = screenWidth - (i * layoutWidth + padding * 2);
            if (shift < 0 && Math.abs(shift) > 0.5 * layoutWidth) {
                break;
            }
        }
        // The scroll is at most half an item. In the example it is capped at 150 and applied 100
        // ms later. If even eight items fit, shift stays positive and nothing scrolls.
        if (shift < 0) {
            shift = (int) (Math.abs(shift) > 0.5 * layoutWidth ? 0.5 * layoutWidth : Math.abs(shift));
            int finalShift = shift;
            new Handler().postDelayed(() -> scrollChoicesTo(finalShift), 100);
        }
    }

    /**
     * ratingBar is used without a check because restoreFeedback posts this only when the bar
     * exists.
     */
    private void applyFeedbackRating(Feedback feedback) {
        ratingBar.setRating(feedback.getRating());
    }

    /**
     * Saves the cache paths, the uploaded paths and the added paths as one JSON string in the
     * session. restorePhotos reads it back, so it runs before each send and after each photo
     * upload.
     */
    private void savePhotosState() {

        ArrayList paths = ImageCache.getInstance().getPaths();
        PhotoListKeeper keeper = new PhotoListKeeper(paths, uploadedPhotos, addedPhotos);

        OrderFacade.getInstance().saveSessionPhotos(PhotoListKeeper.toJsonString(keeper));
    }

    /**
     * filesAdapter must already exist, which initLayout ensures. The cache is refilled from the
     * saved selection, and the numbering continues after the photos already sent: with 2 sent,
     * photoOrder becomes 3.
     */
    private void restorePhotos() {

        PhotoListKeeper keeper = PhotoListKeeper.fromJsonString(OrderFacade.getInstance().getSessionPhotos());

        if (!keeper.isEmpty()) {
            List selected = keeper.getSelected();
            List<String> send = keeper.getSend();
            List<String> added = keeper.getAdded();
            if (selected != null && !selected.isEmpty()) {
                ImageCache.getInstance().setPaths(new ArrayList<>(selected));
                if (send != null && !send.isEmpty()) {
                    uploadedPhotos.addAll(send);
                    photoOrder = send.size() + 1;
                    filesAdapter.setSentPaths(uploadedPhotos);
                }
                if (added != null && !added.isEmpty()) {
                    addedPhotos.addAll(added);
                    filesAdapter.setExistingPaths(addedPhotos);
                }
                updatePhotos(new ArrayList<>());
            }
        }
    }

    /**
     * Runs after the feedback request. On success it marks the feedback sent, then uploads each
     * cached photo one by one on the io scheduler and saves state after each upload. All paths
     * arrive as one list at the subscriber.
     */
    private Publisher buildPhotoUploadChain(ImageCache imageCache, Boolean succeeded) {

        if (succeeded) {
            feedbackSent = true;
            // Uploads run in order through map, so a failed attach ends the chain and the
            // remaining paths are not tried.
            return Flowable.fromIterable(imageCache.getPaths()).subscribeOn(Schedulers.io()).map(path -> uploadPhoto((String) path)).doOnNext(path -> onStatisticsPhotoSaved((String) path)).toList().toFlowable();

        } else {
            // A false result becomes an error, so the subscriber's error handler shows the retry
            // dialog.
            return Flowable.error(new Exception("feedback_error"));
        }
    }

    private Publisher buildCommentPhotoUploadChain(ImageCache imageCache, Boolean succeeded) {

        if (succeeded) {
            feedbackSent = true;
            return Flowable.fromIterable(imageCache.getPaths()).subscribeOn(Schedulers.io()).map(path -> uploadPhoto((String) path)).doOnNext(path -> onCommentPhotoSaved((String) path)).toList().toFlowable();

        } else {
            return Flowable.error(new Exception("feedback_error"));
        }
    }

    /**
     * Each uploaded path is saved at once, so a crash between uploads still leaves an accurate
     * record for restorePhotos.
     */
    private void onStatisticsPhotoSaved(String path) {
        savePhotosState();
    }

    private void onCommentPhotoSaved(String path) {
        savePhotosState();
    }

    private void onPhotoUploaded(String path) {
        savePhotosState();
    }

    /**
     * The group is fixed at construction: the top bar and the comment field, fading together. The
     * wrapper cannot be modified, unlike statisticsViews.
     */
    private void buildCommentViews() {
        commentViews = Collections.unmodifiableList(new ArrayList() {
            {
                add(topBar);
                add(commentEdit);
            }
        });
    }

    private void notifyViewShown() {
        if (listener != null) {
            listener.onShown();
        }
    }

    /**
     * The listener hears onShown one second after each attach. Keeping the runnable and handler
     * lets detach cancel it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler = new Handler();
        pendingRunnable = () -> notifyViewShown();
        handler.postDelayed(pendingRunnable, 1000);
    }

    /**
     * Writes the kind to the assigned crew and sets that crew on the active order again.
     */
    private void updateCrewFavouriteKind() {

        CrewInfo crewInfo = getAvailableCrew();

        if (crewInfo != null) {
            crewInfo.setFavoriteKind(favoriteKind);
            CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
            if (activeOrder != null) {
                activeOrder.setAssignedCrew(crewInfo);
            }
        }
    }

    /**
     * The comment field is disabled after it fades, so the hidden field stops taking input.
     * showCommentScreen enables it again.
     */
    private void hideCommentView(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1);
        commentEdit.setEnabled(false);
    }

    private void hideCommentViewRaw(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1);
        commentEdit.setEnabled(false);
    }

    /**
     * On success, uploadedPhotos is cleared, the screen unlocks, the sending overlay hides, and
     * the success text goes out through the same showError channel used for errors before the
     * listener is told feedback is finished.
     */
    private void onRequirementsFeedbackSent(List paths) {
        uploadedPhotos.clear();
        setActionEnabled(true);
        hideFeedbackSend();
        showError(R.string.finish_order_send_feedback_success);

        if (listener != null) {
            listener.onFeedbackFinished();
        }
    }

    private void onCommentFeedbackSent(List paths) {
        uploadedPhotos.clear();
        setActionEnabled(true);
        hideFeedbackSend();
        showError(R.string.finish_order_send_feedback_success);

        if (listener != null) {
            listener.onFeedbackFinished();
        }
    }

    /**
     * Used after a photo-only retry. uploadedPhotos is kept, unlike the first-send success
     * handlers.
     */
    private void onPhotosSent(List paths) {
        setActionEnabled(true);
        hideFeedbackSend();
        showError(R.string.finish_order_send_feedback_success);

        if (listener != null) {
            listener.onFeedbackFinished();
        }
    }

    /**
     * Reloads the award view and makes its rows tappable again.
     */
    public void resetAward() {
        if (awardView != null) {
            awardView.update();
            awardView.setListElementsClickable(true);
        }
    }

    /**
     * Error handler for a photo-only retry. An authorization failure is also passed to the
     * listener. The adapter is shown which paths were already sent, so the retry dialog leads to
     * uploading only the rest.
     */
    private void onSendError(Throwable error) {

        if (error instanceof AuthErrors.UnauthorizedException && listener != null) {
            listener.onUnauthorized();
        }

        setActionEnabled(true);
        hideFeedbackSend();
        ErrorLogger.getInstance().log(error);
        showUnableToCancelDialog();
        filesAdapter.setSentPaths(uploadedPhotos);
        updatePhotos(new ArrayList<>());
    }

    /**
     * Disposes every pending chain so that no result touches a detached view, and cancels the
     * delayed onShown.
     */
    @Override
    protected void onDetachedFromWindow() {

        if (disposables != null) {
            // A disposed CompositeDisposable disposes anything added later at once, so chains
            // started after this are cancelled immediately.
            disposables.dispose();
        }

        if (pendingRunnable != null && handler != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
            handler = null;
        }
        super.onDetachedFromWindow();
    }

    private void onAwardClick(View view) {
        showAwardState();
    }

    /**
     * The field is filled with the stored comment before the sub-screen opens, so earlier text can
     * be edited.
     */
    private void onCommentClick(View view) {
        if (!feedbackSent) {
            if (commentEdit != null) {
                commentEdit.setText(comment);
            }
            showCommentScreen();
        }
    }

    /**
     * Shows the completed state in the award view and puts the footer back to its normal label.
     * The award link can be tapped again only when no tip is recorded.
     */
    public void clearAwardView() {
        if (awardView != null && awardLink != null) {
            awardView.showAwardComplete();
            awardLink.setClickableState(getTipsAmount() == 0);
        }

        if (footerButton != null) {
            footerButton.setText(R.string.fragment_referral_code_checked_button);
            footerButton.setInProgress(false);
            footerButton.setEnabled(true);
        }
        hideKeyboard(commentEdit);
        // In this mode onPayClick treats the footer like the comment sub-screen: it reads the
        // comment field and returns to the finish screen.
        displayMode = DisplayMode.AWARD_COMPLETE;
    }

    /**
     * Runs when the award fade-in ends. It switches the top bar and footer labels to the tips
     * form, clears any payment progress, and only then sets displayMode to AWARD.
     */
    private void showAwardScreen() {
        if (topBar != null) {
            topBar.setTitle(getContext().getString(R.string.award_screen_title));
            topBar.setDefaultState();
            topBar.setVisibility(View.VISIBLE);
            topBar.setAlpha(1);
            topBar.update();
        }

        if (footerButton != null) {
            footerButton.setText(R.string.tips_bnt_title);
        }
        hideAwardProgress();
        awardView.update();
        displayMode = DisplayMode.AWARD;
    }

    /**
     * Error handler for the first send in the requirements flow. It matches onSendError and also
     * brings back the photo controls in statistics mode. onCommentFeedbackError does the same for
     * the comment flow.
     */
    private void onFeedbackError(Throwable error) {

        if (error instanceof AuthErrors.UnauthorizedException && listener != null) {
            listener.onUnauthorized();
        }

        setActionEnabled(true);
        hideFeedbackSend();
        ErrorLogger.getInstance().log(error);
        showUnableToCancelDialog();
        filesAdapter.setSentPaths(uploadedPhotos);
        updatePhotos(new ArrayList<>());
        showStatisticsViews();
    }

    private void onCommentFeedbackError(Throwable error) {

        if (error instanceof AuthErrors.UnauthorizedException && listener != null) {
            listener.onUnauthorized();
        }

        setActionEnabled(true);
        hideFeedbackSend();
        ErrorLogger.getInstance().log(error);
        showUnableToCancelDialog();
        filesAdapter.setSentPaths(uploadedPhotos);
        updatePhotos(new ArrayList<>());
        showStatisticsViews();
    }

    /**
     * isTipsPanelOpen uses the same check.
     */
    public boolean isAwardMode() {
        return displayMode == DisplayMode.AWARD;
    }

    /**
     * True in COMMENT, AWARD and AWARD_COMPLETE.
     */
    public boolean hasOpenSubScreen() {
        return displayMode != DisplayMode.FINISH;
    }

    /**
     * The requirements flow sends rating, comment and requirement ids; the other flow folds the
     * chosen answers into the comment text.
     */
    private void sendFeedback() {
        if (OrderFacade.getInstance().isRequirementsFlow()) {
            sendFeedbackRequest();
        } else {
            sendFeedbackCommentRequest();
        }
    }

    /**
     * Runs when the footer is pressed on the finish screen. When there is nothing to report and a
     * listener exists, the listener is told feedback is finished and nothing is sent. A low rating
     * without a comment, when a comment is required, makes the listener ask for one.
     */
    private void submitFeedback() {
        logFinish();

        if (!hasFeedbackData()) {
            if (listener != null) {
                listener.onFeedbackFinished();
                return;
            }
        }

        // The callback opens the comment sub-screen, so the user can type a comment and press the
        // footer again.
        if (isCommentRequired()) {
            if (listener != null) {
                listener.askForComment(() -> performLinkClick());
            }
        } else {
            sendFeedback();
        }
    }

    /**
     * Any rating above 0 counts as feedback. With no rating, a comment, a changed favourite state
     * or a chosen requirement is needed.
     */
    private boolean hasFeedbackData() {
        if (rating <= 0) {
            String currentComment = comment;
            if ((currentComment == null || currentComment.isEmpty()) && !isFavoriteKindChanged() && !hasSelectedRequirement()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false whenever favourites are disabled. Otherwise a switch between "favourite" and
     * "usual" counts as a change, and so does "black" in this view. For example, a crew stored as
     * "usual" with "favourite" chosen gives true.
     */
    private boolean isFavoriteKindChanged() {
        boolean favoritesEnabled = CrewRepository.getInstance().isFavoritesEnabled();
        boolean changed = false;
        if (favoritesEnabled) {
            String crewKind;
            if (getAvailableCrew() != null) {
                crewKind = getAvailableCrew().getFavoriteKind();
            } else {
                crewKind = "usual";
            }
            if (crewKind.equals("favourite") && favoriteKind.equals("usual")
                    || crewKind.equals("usual") && favoriteKind.equals("favourite") || favoriteKind.equals("black")) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * A comment is required only for ratings 1 to 3, when the facade requires comments for low
     * ratings and the comment is empty.
     */
    private boolean isCommentRequired() {
        int currentRating = rating;
        return currentRating <= 3 && currentRating > 0 && OrderFacade.getInstance().isCommentRequiredForLowRating() && TextUtils.isEmpty(comment);
    }

    /**
     * Requirements-flow send. It locks the screen and shows the sending overlay. If feedback was
     * sent before, it only uploads missing photos or finishes. Otherwise it stores the kind on the
     * crew, logs analytics, records which photos are pending, and runs the request and photo chain
     * with results on the main thread.
     */
    private void sendFeedbackRequest() {
        setActionEnabled(false);
        showFeedbackSend();

        // A repeat send never sends the feedback again. Every exit of this branch either hands
        // over to submitWithPhotos or unlocks the screen itself.
        if (feedbackSent) {
            if (hasNewImages()) {
                submitWithPhotos();
                return;
            }
            if (listener != null) {
                listener.onFeedbackFinished();
            }
            setActionEnabled(true);
            hideFeedbackSend();
            return;
        }

        // The kind chosen here is applied to the crew object before the request is built.
        if (getAvailableCrew() != null) {
            getAvailableCrew().setFavoriteKind(favoriteKind);
        }

        if (favoriteKind.equals("black")) {
            Analytics.getInstance().incrementBlackListCount();
            logAddToBlack();
        }

        if (favoriteKind.equals("favourite")) {
            Analytics.getInstance().incrementFavoritesCount();
            logAddToFavorite();
        }

        logRatingChange();
        logFeedbackChange();
        logFeedbackComment();
        Analytics.getInstance().setLastRating(rating);

        ImageCache imageCache = ImageCache.getInstance();
        // Clearing the uploaded list makes every cached photo count as pending in the saved state
        // written next.
        uploadedPhotos.clear();
        savePhotosState();

        // If a photo fails after the feedback succeeded, feedbackSent is already true, so the
        // retry dialog's repeat goes to submitWithPhotos and sends only what is missing.
        Disposable disposable = getFeedbackRequest().flatMap(succeeded -> buildPhotoUploadChain(imageCache, (Boolean) succeeded)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onRequirementsFeedbackSent((List) result), error -> onFeedbackError((Throwable) error));
        disposables.add(disposable);
    }

    /**
     * Comment-flow send. It follows the same steps as sendFeedbackRequest, but the request carries
     * the rating and the text from getCommentText instead of requirement ids.
     */
    private void sendFeedbackCommentRequest() {
        setActionEnabled(false);
        showFeedbackSend();

        if (feedbackSent) {
            if (hasNewImages()) {
                submitWithPhotos();
                return;
            }
            if (listener != null) {
                listener.onFeedbackFinished();
            }
            setActionEnabled(true);
            hideFeedbackSend();
            return;
        }

        if (getAvailableCrew() != null) {
            getAvailableCrew().setFavoriteKind(favoriteKind);
        }

        if (favoriteKind.equals("black")) {
            Analytics.getInstance().incrementBlackListCount();
            logAddToBlack();
        }

        if (favoriteKind.equals("favourite")) {
            Analytics.getInstance().incrementFavoritesCount();
            logAddToFavorite();
        }

        logRatingChange();
        logFeedbackChange();
        logFeedbackComment();
        Analytics.getInstance().setLastRating(rating);

        ImageCache imageCache = ImageCache.getInstance();
        OrderFacade orderFacade = OrderFacade.getInstance();
        savePhotosState();

        // The combined text is built on the calling thread before subscription, because
        // getCommentText reads the Context and the facade's answer list.
        Disposable disposable = orderFacade.sendCommentFeedback(rating, getCommentText()).flatMap(succeeded -> buildCommentPhotoUploadChain(imageCache, (Boolean) succeeded)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onCommentFeedbackSent((List) result), error -> onCommentFeedbackError((Throwable) error));
        disposables.add(disposable);
    }

    /**
     * Sends the rating, comment, requirements and favourite kind only when no feedback is recorded
     * in this view or on the order. Otherwise it emits TRUE, so the photo chain runs without a
     * second request.
     */
    private Flowable getFeedbackRequest() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        // With no active order the request carries order id 0.
        if (!feedbackSent && (order == null || order.getFeedback() == null)) {
            OrderFacade orderFacade = OrderFacade.getInstance();
            return orderFacade.sendFeedback(orderFacade.getRequirementsList(false), rating, comment, order != null ? order.getOrderId() : 0L, favoriteKind).toFlowable();
        }
        return Flowable.just(Boolean.TRUE);
    }

    // Joins the user comment and the chosen answers into a single text
    private String getCommentText() {
        // For example, a comment "Late" with selected answers A and B and "\n" as separator gives
        // "Late\n\nA\nB". With no comment it gives "A\nB", and with neither it gives an empty
        // string. restoreFeedback splits text at that blank line.
        String lineSeparator = System.lineSeparator();
        String currentComment = comment;
        String text = "";
        if (currentComment != null && !currentComment.isEmpty()) {
            text = "" + comment;
            if (lineSeparator != null && !lineSeparator.isEmpty()) {
                String withSeparator = text + lineSeparator;
                text = withSeparator + lineSeparator;
            }
        }

        List answers = OrderFacade.getInstance().getAnswerList(false);
        List selectedTitles = new ArrayList<>();

        if (answers != null && !answers.isEmpty()) {
            for (FinishOrderAnswer answer : (List<FinishOrderAnswer>) answers) {
                if (answer != null && answer.isSelected()) {
                    selectedTitles.add(getContext().getString(answer.getTitle()).replaceAll("\\n", " "));
                }
            }
        }
        // Titles are joined with the platform separator, or "\n" if it is null.
        return !selectedTitles.isEmpty()
                ? new StringBuilder().append(text).append(TextUtils.join(lineSeparator == null ? "\n" : lineSeparator, selectedTitles)).toString() : text;
    }

    /**
     * Pairs each preview path with the full path at the same index for the photo adapter. Pairs
     * with an empty side are dropped.
     */
    private List<ItemPair> getFilesAdapterData() {
        List previewPaths = ImageCache.getInstance().getPreviewPaths();
        List paths = ImageCache.getInstance().getPaths();
        List<ItemPair> items = new ArrayList<>();

        // When the two lists differ in length, the result is empty and the adapter shows no
        // photos.
        if (previewPaths != null && paths != null && previewPaths.size() == paths.size()) {
            int size = paths.size();
            for (int i = 0; i < size; i++) {
                String previewPath = (String) previewPaths.get(i);
                String path = (String) paths.get(i);
                if (previewPath != null && !previewPath.isEmpty() && path != null && !path.isEmpty()) {
                    items.add(new ItemPair(previewPath, path));
                }
            }
        }
        return items;
    }

    /**
     * Returns null when there is no active order or no assigned crew, so callers check before use.
     */
    private CrewInfo getAvailableCrew() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        return order != null ? order.getAssignedCrew() : null;
    }

    /**
     * Accepting the agreement opens the payment page for the agreed path, and messages from the
     * dialog go through showError. Closing or dismissing does nothing.
     */
    private CardAgreementDialog.AgreementListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.AgreementListener() {
            @Override
            public void onClose() {
            }

            @Override
            public void onAccepted(String path) {
                if (listener != null) {
                    listener.openPaymentPage(path);
                }
            }

            @Override
            public void onMessage(int messageRes) {
                showError(messageRes);
            }

            @Override
            public void onDismiss() {
            }
        };
    }

    /**
     * Always true, so every drag touch goes to the handler.
     */
    private boolean isDragEnabled() {
        return true;
    }

    /**
     * Both refresh helpers rebuild the chips and re-apply neutral mode for rating 3.
     * refreshAnswers below does the same for the answers flow.
     */
    private void refreshChoices(List requirements) {
        if (choiceAdapter != null) {
            choiceAdapter.setNeutralMode(rating == 3);
            choiceAdapter.setItems(toRequirementItems(requirements));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    private void refreshAnswers(List answers) {
        if (choiceAdapter != null) {
            choiceAdapter.setNeutralMode(rating == 3);
            choiceAdapter.setItems(toChoiceItems(answers));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Collapses the panel over 150 ms, shrinking its detail view from the current height to the
     * minimum size while the background fades from 1 to 0. When the height animation ends, the
     * height is reset and the panel is marked collapsed.
     */
    private void onStatisticsToggle(View view) {
        PropertyAnimator heightAnimator = ViewLayoutUtils.animate(statisticsView.getDetailView(),
                ViewLayoutUtils.AnimatedProperty.HEIGHT, statisticsView.getDetailView().getHeight(),
                statisticsView.getMinSize(), 150);
        heightAnimator.setEndAction(() -> onStatisticsCollapseEnd());
        PropertyAnimator alphaAnimator = ViewLayoutUtils.animate(statisticsBackground,
                ViewLayoutUtils.AnimatedProperty.ALPHA, 1, 0, 150);
        heightAnimator.start();
        alphaAnimator.start();
    }

    private void onStatisticsCollapseEnd() {
        ViewLayoutUtils.resetHeight(statisticsView.getDetailView());
        onStatisticsCollapsed();
    }

    /**
     * Rebuilds the photo list from the cache, recomputes addedPhotos against the given paths, and
     * scrolls to the newest item 500 ms later.
     */
    public void updatePhotos(List paths) {
        if (filesAdapter != null) {
            List<ItemPair> currentItems = getFilesAdapterData();
            filesAdapter.setItems(currentItems);
            addedPhotos.clear();
            // Only cached paths missing from paths are kept as added. An empty paths list leaves
            // none.
            addedPhotos.addAll(filterUnselectedPhotos(paths));
            filesAdapter.setExistingPaths(addedPhotos);
            filesAdapter.notifyDataSetChanged();
            new Handler().postDelayed(() -> scrollPhotosTo(currentItems), 500);
        }
    }

    /**
     * Uploads only the cached photos that have not been uploaded yet, one at a time on the io
     * scheduler, saving state after each. When nothing is pending, the listener is told feedback
     * is finished.
     */
    private void submitWithPhotos() {
        uploadCounter = 0;
        // Taken before any upload starts, so photos added during the upload wait for the next
        // send.
        List<String> paths = getImagesListToRepeat();

        if (!paths.isEmpty()) {
            showFeedbackSend();
            savePhotosState();

            Flowable flowable = Flowable.fromIterable(paths).subscribeOn(Schedulers.io()).map(path -> uploadPhoto((String) path)).doOnNext(path -> onPhotoUploaded((String) path));

            List uploaded = uploadedPhotos;
            // Results come back on the main thread. Success goes to onPhotosSent and any failed
            // attach goes to onSendError.
            Disposable disposable = flowable.doOnNext(path -> uploaded.add(path)).toList().toFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe(result -> onPhotosSent((List) result),
                    (error) -> onSendError((Throwable) error));
            disposables.add(disposable);
        } else if (listener != null) {
            listener.onFeedbackFinished();
        }
    }

    private void onTopBarClick(View view) {
        showFinishScreen();
    }

    /**
     * Opens the comment sub-screen and sets displayMode to COMMENT at once. The statistics group
     * fades out, the top bar and comment field fade in, and the comment field is enabled again.
     */
    private void showCommentScreen() {

        if (statisticsView != null && statisticsView.isShown()) {

            for (View view : (List<View>) statisticsViews) {
                view.animate()
                        .alpha(0)
                        .setDuration(200)
                        .withEndAction(() -> hideViewAlpha(view))
                        .start();
            }
        }

        if (commentEdit != null && !commentEdit.isShown()) {
            for (View v : (List<View>) commentViews) {
                v.setAlpha(0);
                v.setVisibility(View.VISIBLE);
                v.animate()
                        .alpha(1)
                        .setDuration(200)
                        .start();
            }
        }

        if (footerButton != null) {
            footerButton.setText(R.string.fragment_referral_code_checked_button);
        }

        if (commentEdit != null) {
            commentEdit.setEnabled(true);
        }

        if (topBar != null) {
            topBar.setTitle(getContext().getString(R.string.order_comment_title));
            topBar.setDefaultState();
            topBar.update();
        }

        // The field gets focus and the keyboard 500 ms later, after the fade.
        new Handler().postDelayed(() -> focusCommentEdit(), 500);
        displayMode = DisplayMode.COMMENT;
    }

    /**
     * Runs on the IO thread inside the upload chains. The path joins uploadedPhotos once attachPhoto
     * accepts it, or when there is nothing to upload. photoOrder numbers accepted photos in
     * sequence and moves on only after
     * attachPhoto succeeds. restorePhotos resumes it as sent count + 1, so 2 sent photos make the
     * next one 3. A rejected attach throws, which ends the whole chain in its error callback. If
     * the bitmap cannot be decoded, the path is returned without an upload and photoOrder stays as
     * is.
     */
    private String uploadPhoto(String path) throws IOException {

        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        String base64String = null;
        Bitmap bitmap = null;

        ImageCache cache = ImageCache.getInstance();

        double maxFileSize = cache.getMaxFileSize();
        double fileSize = cache.getFileSize(path);

        // Large files are downscaled before upload
        bitmap = fileSize < maxFileSize ? cache.decodeBitmap(path) : cache.decodeScaledBitmap(path);

        if (bitmap != null) {
            base64String = ImageCache.getInstance().toBase64(bitmap);
            // The pixels are freed right after encoding, because only the Base64 string is needed
            // from here.
            bitmap.recycle();
        }

        if (base64String != null && !base64String.isEmpty()) {
            // With no active order the photo is attached to order id 0. A false result throws
            // IOException, which ends the chain.
            if (!OrderFacade.getInstance().attachPhoto(photoOrder, base64String, activeOrder != null ? activeOrder.getOrderId() : 0L)) {
                throw new IOException("feedback_photo_error");
            }
            photoOrder++;
        }
        // Paths that could not be decoded are still recorded here, so later retries do not pick
        // them up again.
        if (!uploadedPhotos.contains(path)) {
            uploadedPhotos.add(path);
        }
        return path;
    }

    public void setActionButtonInProgress(boolean inProgress) {
        if (footerButton != null) {
            footerButton.setInProgress(inProgress);
        }
    }

    public void refreshStatistics() {
        if (statisticsView != null) {
            statisticsView.update();
        }
    }

    public void clearAwardCompletionState() {
        if (awardView != null) {
            awardView.clearCompletion();
        }
    }

    public void cancelAward() {
        if (awardView != null) {
            awardView.cancelAward();
        }
    }

    @Override
    public void onHistoryRequested() {
        if (listener != null) {
            listener.openHistory();
        }
    }

    @Override
    public void showError(int messageRes) {
        if (listener != null) {
            listener.showError(messageRes);
        }
    }

    public double getAwardAmount() {
        if (awardView != null) {
            return awardView.getAwardAmount();
        }
        return 0.0;
    }

    /**
     * Returns the first positive number stored on the order for the tips requirement of the
     * order's crew type. Failing that, it returns the tips the facade holds for the order, and 0
     * when there is no active order. For example, a tips requirement state of 100.0 gives 100.0,
     * while 0.0 falls through to getTipsForOrder.
     */
    public double getTipsAmount() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (order != null) {
            int crewGroupId = order.getCrewGroupId();
            CrewType crewType = CrewTypeRepository.getInstance().getCrewType(crewGroupId);
            Requirement tipsRequirement = RequirementsManager.getInstance().getTipsRequirement(crewType);
            if (tipsRequirement != null) {
                List<RequirementState> requirements = order.getRequirements();
                if (requirements != null && !requirements.isEmpty()) {
                    for (RequirementState state : requirements) {
                        if (state != null && state.getId() == tipsRequirement.getRequirementId()
                                && state.getNumberValue() != null && state.getNumberValue() > 0.0) {
                            return state.getNumberValue();
                        }
                    }
                }
            }
            return OrderFacade.getInstance().getTipsForOrder(order.getOrderId());
        }
        return 0.0;
    }

    // The statistics panel's drag handler reports here.

    @Override
    public void onDragStarted() {
        onStatisticsDragged();
    }

    @Override
    public void onExpanded() {
        onStatisticsExpanded();
    }

    @Override
    public void onCollapsed() {
        onStatisticsCollapsed();
    }

    /**
     * Only when statistics are enabled: the dimmed background appears, the panel is marked
     * expanded, and the expansion is logged.
     */
    public void onStatisticsExpanded() {
        if (OrderFacade.getInstance().isStatisticsEnabled()) {
            if (statisticsBackground != null) {
                statisticsBackground.setVisibility(View.VISIBLE);
            }
            if (statisticsView != null) {
                statisticsView.setCollapsed(false);
            }
            logStatisticsExpand();
        }
    }

    /**
     * Adds the rating listeners and the footer click. The listener must call this, directly or
     * through initViews, before ratings and the footer button respond.
     */
    public void update() {
        setupRatingListeners();
        setupFooterButton();
    }

    /**
     * The background is made visible when a drag starts, at full alpha when the panel starts at
     * the bottom and at 0 when it starts at the top.
     */
    public void onStatisticsDragged() {
        if (OrderFacade.getInstance().isStatisticsEnabled()) {
            if (statisticsView != null && statisticsBackground != null) {
                if (statisticsView.isTopPosition()) {
                    statisticsBackground.setAlpha(0);
                } else {
                    statisticsBackground.setAlpha(1);
                }
                statisticsBackground.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the background and marks the panel collapsed. The collapse animation and the drag
     * handler both end here.
     */
    public void onStatisticsCollapsed() {
        if (OrderFacade.getInstance().isStatisticsEnabled()) {
            if (statisticsBackground != null) {
                statisticsBackground.setVisibility(View.GONE);
            }
            if (statisticsView != null) {
                statisticsView.setCollapsed(true);
            }
        }
    }

    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        if (statisticsView != null) {
            statisticsView.setCurrentHistoryItem(item);
        }
    }

    /** Called by the screen once the payment options and the listener are set. */
    public void initViews() {
        update();
        updateTipsSubtitle();
        if (awardView != null) {
            awardView.refreshPaymentItems();
        }
    }

    /** While a tip is being paid the panel shows progress and its rows take no taps. */
    public void setPaymentInProgress(boolean inProgress) {
        if (progressBackground != null) {
            progressBackground.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        }
        if (transferProgress != null) {
            transferProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        }
        if (awardView != null) {
            awardView.setListElementsClickable(!inProgress);
        }
    }

    public boolean isTipsPanelOpen() {
        return displayMode == DisplayMode.AWARD;
    }

    /** A card added while the tips panel is open was added to pay the tip. */
    public boolean isAwaitingCardAdding() {
        return isTipsPanelOpen();
    }

    /**
     * The award view is set GONE at once, so showFinishScreen's fade-out for it is skipped and
     * only the finish groups fade in.
     */
    public void closeTipsPanel() {
        if (awardView != null) {
            hideAwardView();
        }
        showFinishScreen();
    }

    /** The tip went through: the panel says so and the footer leads back. */
    public void showTipsPaid() {
        clearAwardView();
        updateTipsSubtitle();
    }

    /** The payment state changed: the tip's options and subtitle are read again. */
    public void updatePaymentInfo() {
        updateTipsSubtitle();
        if (awardView != null) {
            awardView.refreshPaymentItems();
        }
    }

    public void showCardsLoading() {
        if (awardView != null) {
            awardView.showUpdatingCards();
        }
    }

    public void hideCardsLoading() {
        if (awardView != null) {
            awardView.setListElementsClickable(true);
            awardView.refreshPaymentItems();
        }
    }

    public void refreshCards() {
        if (awardView != null) {
            awardView.refreshPaymentItems();
        }
    }

    /** The error was shown: the footer button can be pressed again. */
    public void onErrorDismissed() {
        setActionButtonInProgress(false);
        setActionButtonEnabled(true);
        setPaymentInProgress(false);
    }

    /** The theme changed: icons are loaded again in the new colours. */
    public void onThemeChanged() {
        if (awardView != null) {
            awardView.resetDrawables();
        }
    }

    public void setPhotos(List<String> paths) {
        updatePhotos(paths);
    }

    /**
     * Changes only the mode the footer button and the mode queries use; no view is shown or
     * hidden.
     */
    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
    }

    /**
     * The statistics view gets the new state one second later.
     */
    public void setHistoryButtonEnabled(Boolean enabled) {
        if (statisticsView != null) {
            new Handler().postDelayed(() -> setHistoryButtonState(enabled), 1000);
        }
    }

    public void setLastLoadedPaymentOptions(PaymentOptions options) {
        if (statisticsView != null) {
            statisticsView.setLastLoadedPaymentOptions(options);
        }
    }

    public void setListElementsClickable(boolean clickable) {
        if (awardView != null) {
            awardView.setListElementsClickable(clickable);
        }
    }

    /**
     * Every listener call in this class checks for null, so events before this is set are dropped
     * silently.
     */
    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is notified and the payment total stored on every press. After that the action
     * depends on displayMode. The user counters in analytics are reset at the end of each press,
     * whichever branch ran.
     */
    public void onPayClick(View view) {
        if (listener != null) {
            listener.onActionButtonClicked();
        }

        savePaymentTotal();

        if (displayMode == DisplayMode.AWARD) {
            AwardView.PaymentItem selectedPaymentItem = awardView != null ? awardView.getSelectedPaymentItem() : null;
            if (selectedPaymentItem != null) {
                // An item with this id is paid through the listener's own callback without an
                // amount, and the other branches are skipped.
                if (selectedPaymentItem.getId().equals("google_pay")) {
                    if (listener != null) {
                        listener.onPayTipsWithGooglePay();
                    }
                } else if (selectedPaymentItem.isSavedCard()) {
                    // Saved cards and new cards go to different listener calls. In both, an id
                    // that does not match uuidPattern is ignored, so nothing is paid.
                    if (uuidPattern.matcher(selectedPaymentItem.getId()).matches() && listener != null && awardView != null) {
                        listener.payTipsWithSavedCard(awardView.getTipsValue(), selectedPaymentItem.getId());
                    }
                } else if (uuidPattern.matcher(selectedPaymentItem.getId()).matches() && listener != null && awardView != null) {
                    listener.payTipsWithCard(awardView.getTipsValue(), selectedPaymentItem.getId());
                }
            }
        } else if (displayMode != DisplayMode.FINISH) {
            // Covers COMMENT and AWARD_COMPLETE: the comment field's trimmed text becomes the
            // comment before returning to the finish screen.
            if (commentEdit != null) {
                comment = commentEdit.getText().toString().trim();
            }
            showFinishScreen();
        } else {
            submitFeedback();
        }
        // Runs after every branch, including the early return paths of submitFeedback.
        Analytics.getInstance().resetUserCounters();
    }

    public void resetAwardView() {
        if (awardView != null) {
            awardView.resetPayment();
        }
    }

    @Keep
    public enum DisplayMode {
        FINISH,
        COMMENT,
        AWARD,
        AWARD_COMPLETE
    }

    /**
     * Everything the surrounding screen must provide: history, tip payments, photo picking,
     * errors, payment pages, authorization failures and the end of the feedback flow.
     */
    public interface CompletionListener {
        void openHistory();

        void payTipsWithSavedCard(double amount, String cardId);

        void onActionButtonClicked();

        void askForComment(BaseActivity.ActionCallback callback);

        void payTipsWithCard(double amount, String cardId);

        void showPhoto(String path, boolean pickNew);

        void showError(int messageRes);

        void onPayTipsWithGooglePay();

        void openPaymentPage(String path);

        void onUnauthorized();

        void onFeedbackFinished();

        void onShown();
    }
}
