/*
 * Hosts a chat screen for an order. It inflates a layout, lists messages loaded through
 * OrderFacade, lets the user type or pick a template answer and send it, and can send the current
 * location as a coordinates message. In STATE mode it keeps live streams of messages and read
 * state open, tracks which messages were read and shows an unread badge. In HISTORY mode it is
 * read-only and loads further pages as the user scrolls up. The host sets the work mode, the order
 * or history item, the display state and a Listener, then calls refresh(); attach and detach
 * register and release the keyboard tracking and the streams, and every subscription runs on the
 * io scheduler and delivers to handlers on the main thread.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.MessagesDecoration;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;
import com.zenrenix.taxophone.view.view.base.CustomLinearLayoutManager;
import com.zenrenix.taxophone.view.view.base.ExtendedCharsInputFilter;
import com.zenrenix.taxophone.view.view.main_menu.ChatTopBarView;

import app.analytics.Analytics;
import app.crew.ChatAnswerAdapter;
import app.crew.MessagesAdapter;
import app.favorite.model.MarkersDisplayingType;
import app.order.OrderFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import crews.CrewRepository;

import logging.ErrorLogger;

import analytics.AnalyticsProvider;

import alerts.AlertDialogs;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Completable;

/**
 * Receives row callbacks from MessagesAdapter (read reports, location taps, index selection) and
 * shares the read-tracking fields between those callbacks, the load streams and the attach/detach
 * lifecycle.
 */
public class ChatView extends BaseCustomView implements MessagesAdapter.MessagesListener {

    /**
     * Recomputed on every global layout pass and compared with lastKeyboardState, so the keyboard
     * listener fires only when the state actually changes, not on each layout.
     */
    private KeyboardState keyboardState;
    private KeyboardState lastKeyboardState;

    /**
     * Static, so it is evaluated once when the class is first loaded; onKeyboardLayout compares
     * the view's height with this value.
     */
    public static final int screenHeight = ScreenUtils.getScreenHeight();
    /**
     * The keyboard counts as open when the view is shorter than the screen by more than this
     * amount; at density 2 the threshold is 400 px.
     */
    public static final int keyboardThreshold = ScreenUtils.dpToPx(200);
    /**
     * Field initializers run after the superclass constructor and before init(), so getResources()
     * already works here and the list exists when setupAnswersRecycler passes it to the adapter.
     */
    private final List<String> standardMessages = getStandardMessagesList();

    private KeyboardStateListener keyboardListener;
    private Handler handler;
    private Runnable pendingRunnable;
    /**
     * Kept as one object because removeOnGlobalLayoutListener matches by reference; a fresh method
     * reference made on detach would not remove the one added on attach.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = this::onKeyboardLayout;
    private Listener listener;
    /**
     * Only VISIBLE lets afterTextChanged build a draft and lets keyboard changes reach
     * keyboardListener; the host changes it through setDisplayState.
     */
    private AccelerationView.DisplayState displayState = AccelerationView.DisplayState.HIDDEN;
    private ProgressBar loadingProgress;
    private ProgressBar sendProgress;
    private TextView emptyText;
    private ImageView emptyImage;
    private ChatTopBarView topBar;
    private ImageButton locationButton;
    private ImageButton sendButton;
    private EditText messageInput;
    private RecyclerView answersRecycler;
    private RecyclerView messagesRecycler;
    private View messagesButton;
    private TextView messagesCount;
    private View answersDelimiter;

    /**
     * Decides which branches refresh, displayMessages, the unread logic and applyWorkMode take.
     */
    private WorkMode workMode;

    /**
     * At most one of these two is non-null, because each setter clears the other; hasOrder and
     * getIdForRequest read them.
     */
    private CreatedOrder createdOrder;
    private OrdersHistoryItem historyItem;

    /**
     * The message that a send would deliver. It is rebuilt from the input on each edit while
     * VISIBLE, or replaced by a location message, and is reset to null after a successful send.
     * When it is null, onSendClick and sendMessage do nothing.
     */
    private ChatMessage draftMessage;
    private MessagesAdapter messagesAdapter;
    private CustomLinearLayoutManager messagesLayoutManager;

    /**
     * Held apart from the composite so the message stream alone can be stopped before a send and
     * on detach, and then restarted by loadMessages.
     */
    private Disposable loadMessagesSubscription;
    /**
     * The read-state stream from subscribeOrderUpdates; cancelCrewRequest stops it on detach, and
     * reloadState cancels it before subscribing again.
     */
    private Disposable crewSubscription;
    /**
     * Every subscription is also added here; disposeSubscriptions disposes them all.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Id of the newest message counted as read. After initState it is only ever raised. It is
     * saved through OrderFacade, drives the unread count and the initial scroll position, and is
     * reported by saveLastRead on detach.
     */
    private long lastReadId;
    /**
     * Highest message id the adapter reported through onMessageRead while messagesReadable was
     * true; it is saved with saveLastReadMessageId.
     */
    private long latestMessageId;

    private CrewInfo crewInfo;

    /**
     * True while a one-shot layout listener from onMessagesLaidOut is registered, so repeated
     * calls do not stack listeners.
     */
    private boolean layoutListenerAdded;
    /**
     * Turned off when a send starts and back on when the next message list arrives, so read
     * reports that come in during a send do not move latestMessageId.
     */
    private boolean messagesReadable = true;
    private boolean internetAvailable = true;
    /**
     * Set on each attach and consumed by the first displayMessages call that gets a non-empty
     * list, which then jumps to a start position.
     */
    private boolean needsInitialScroll;
    /**
     * Set when the user taps the unread badge; while true, scrolling does not recompute the badge.
     * Both attach and detach reset it.
     */
    private boolean manualScroll = false;
    private boolean itemDecorationAdded;

    /**
     * Smallest message id seen at the top of the list while scrolling up in HISTORY mode; zero
     * means tracking has not started yet.
     */
    private long oldestHistoryId;
    /**
     * Counts how many times a smaller oldest id was seen; reaching the history page size triggers
     * the next page load and resets the count.
     */
    private int historyLoadCount;

    /**
     * Режим работы.
     */
    public enum WorkMode {

        /**
         * Live chat: the input group, top bar and send button are shown, read state is tracked and
         * the message and read-state streams stay open.
         */
        STATE,
        /**
         * Read-only chat of an order from history: input controls and templates are hidden, and
         * messages come from loadHistoryMessages.
         */
        HISTORY
    }

    /**
     * Состояние клавиатуры.
     */
    enum KeyboardState {

        STATE_OPENED,
        STATE_CLOSED
    }

    /**
     * Интерфейс обработчика изменения состояния клавиатуры.
     */
    public interface KeyboardStateListener {
        /**
         * Called from onKeyboardLayout only when the computed state differs from the previous one
         * and the view is VISIBLE.
         */
        void onStateChanged(KeyboardState state);
    }

    public ChatView(Context context) {
        super(context);
        // Both constructors run the same init(), so views and listeners exist whether the view is
        // created in code or inflated from XML.
        init();
    }

    public ChatView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Инициализация.
     */
    private void init() {
        // Attaching to this view makes the layout's views its children, so bindViews can find them
        // with findViewById; every setup step below depends on those fields.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_view, this, true);

        bindViews();
        setupInputFilters();
        setupIcons();
        // crewInfo is still null at this point, so the top bar gets the active order's crew;
        // setupTopBar runs again on each attach.
        setupTopBar();
        setupKeyboardListener();
        setupInputWatcher();
        // The messages adapter must exist before the scroll listener and onMessagesLaidOut, which
        // both read it.
        setupMessagesRecycler();
        setupAnswersRecycler();
        setupScrollListener();
        // Registers the first one-shot listener that marks the adapter's last message read once
        // the list has been laid out.
        onMessagesLaidOut();
        setupSendClick();
        setupLocationClick();
        // Resets the display and keyboard state and seeds both read ids from OrderFacade's stored
        // values.
        initState();
        setupMessagesButton();
    }

    /**
     * Привязка обработчика кликов по шагу со списком сообщений.
     */
    private void setupMessagesButton() {
        // The badge starts hidden; refreshUnread shows it only when there are unread messages and
        // the list overflows its bounds.
        messagesButton.setVisibility(GONE);
        messagesCount.setText(null);
        ImageView img = findViewById(R.id.messages_img);
        img.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_chat_bottom, R.color.white));
        // Clicks are taken by the separate messages_clickable view, not by messagesButton itself.
        findViewById(R.id.messages_clickable).setOnClickListener(this::onMessagesButtonClick);
    }

    /**
     * Привяка элементов вью.
     */
    private void bindViews() {
        topBar = findViewById(R.id.top_bar_view);
        emptyText = findViewById(R.id.no_msg_text);
        emptyImage = findViewById(R.id.msg_background);
        locationButton = findViewById(R.id.get_current_location);

        sendButton = findViewById(R.id.send_message);
        // Stays disabled until afterTextChanged can build a draft from the input.
        sendButton.setEnabled(false);

        messageInput = findViewById(R.id.message_txt);
        answersRecycler = findViewById(R.id.answers_templates_recycler);

        messagesRecycler = findViewById(R.id.messages_recycler);
        // INVISIBLE keeps its place in the layout; displayMessages shows it once a non-empty list
        // arrives, and the scroll listener ignores scrolling while it is hidden.
        messagesRecycler.setVisibility(INVISIBLE);

        messagesButton = findViewById(R.id.messages_button);
        messagesCount = findViewById(R.id.messages_count);

        loadingProgress = findViewById(R.id.progress);
        loadingProgress.setVisibility(GONE);
        answersDelimiter = findViewById(R.id.answers_templates_delimiter);
        sendProgress = findViewById(R.id.send_message_progress);
        // The progress is hidden by alpha rather than visibility; sendMessage, restoreSendButton
        // and resetInputAfterSend swap the alpha of the progress and the button.
        sendProgress.setAlpha(0f);
    }

    /**
     * Инициализация состояния.
     */
    private void initState() {
        displayState = AccelerationView.DisplayState.HIDDEN;
        keyboardState = lastKeyboardState = KeyboardState.STATE_CLOSED;
        lastReadId = OrderFacade.getInstance().getStoredLastReadId();
        latestMessageId = OrderFacade.getInstance().getStoredLatestMessageId();
    }

    /**
     * Слушаем изменение высоты экрана. По изменению высоты экрана судим о показе клавиатуры и всем остальном.
     */
    private void setupLayoutListener() {
        // Added on every attach and removed on detach using the same listener object.
        getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * Привязка к списку сообщений чата.
     */
    private void setupMessagesRecycler() {
        messagesAdapter = new MessagesAdapter(getContext());
        messagesAdapter.setListener(this);
        messagesLayoutManager = new CustomLinearLayoutManager(getContext());
        messagesRecycler.setLayoutManager(messagesLayoutManager);
        // MessagesDecoration gets the adapter so it can look at message data; the spacing
        // decoration below uses the small_margin dimension.
        messagesRecycler.addItemDecoration(new MessagesDecoration(messagesAdapter));
        messagesRecycler.setAdapter(messagesAdapter);
        int margin = (int) getResources().getDimension(R.dimen.small_margin);
        MessagesAdapter.MessageSpacingDecoration decoration = new MessagesAdapter.MessageSpacingDecoration(margin, 0);
        messagesRecycler.addItemDecoration(decoration);
    }

    /**
     * Привязка к списку шаблонных сообщений помощи в чате.
     */
    private void setupAnswersRecycler() {
        ChatAnswerAdapter answersAdapter = new ChatAnswerAdapter();
        answersAdapter.setAnswers(standardMessages);
        answersAdapter.setOnItemClickListener(this::onAnswerSelected);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Each added decoration applies its offsets again, so the flag keeps the template margin
        // from being added twice.
        if (!itemDecorationAdded) {
            itemDecorationAdded = true;
            RecyclerView.ItemDecoration itemDecoration = new MarginItemDecoration(getContext(), R.dimen.medium_margin);
            answersRecycler.addItemDecoration(itemDecoration);
        }
        // Templates start transparent; displayMessages and the keyboard-closed path make them
        // opaque only when the chat is empty.
        answersRecycler.setAlpha(0f);
        answersRecycler.setLayoutManager(layoutManager);
        answersRecycler.setAdapter(answersAdapter);
        answersAdapter.notifyDataSetChanged();
    }

    /**
     * Обработка скрола списка сообщений чата.
     */
    private void setupScrollListener() {
        messagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Scroll events while the list is still hidden are ignored.
                if (recyclerView.getVisibility() == VISIBLE) {
                    // After a badge tap the badge is not recomputed until the view is attached
                    // again.
                    if (!manualScroll) {
                        refreshUnread();
                    }
                    // A negative dy means the content moved toward older messages; only then can a
                    // history page be requested.
                    if (dy < 0) {
                        trackHistoryLoad(messagesAdapter.getOldestMessage());
                    }
                }
            }
        });
    }

    /**
     * Слушаем нажатие на кнопку отправки сообщения.
     */
    private void setupSendClick() {
        sendButton.setOnClickListener(this::onSendClick);
    }

    /**
     * Слушаем нажатие на кнопку получения текущего местоположения.
     */
    private void setupLocationClick() {
        locationButton.setOnClickListener(this::onLocationClick);
    }

    /**
     * Иконки для кнопок.
     */
    private void setupIcons() {
        locationButton.setImageDrawable(BitmapUtils.getIconWithBackground(getContext(),
                R.drawable.ic_whrew_am_i_large,
                R.color.accent,
                R.color.accent_darken));

        sendButton.setImageDrawable(BitmapUtils.getTintedIcon(getContext(),
                R.drawable.ic_send_message,
                R.color.accent_button_text_color));
    }

    /**
     * Слушаем ввод текста.
     */
    private void setupInputWatcher() {
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so whitespace-only input hides the send button; the animation runs only
                // when the visibility actually changes.
                String message = s.toString().trim();
                setSendButtonVisible(!TextUtils.isEmpty(message), true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The draft is rebuilt on every edit, but only while the view is VISIBLE;
                // otherwise the draft and the button's enabled state stay as they were. The button
                // ends up enabled exactly when createMessageFromInput returned a message.
                if (displayState == AccelerationView.DisplayState.VISIBLE) {
                    sendButton.setEnabled(!s.toString().isEmpty());
                    draftMessage = createMessageFromInput();
                    sendButton.setEnabled(draftMessage != null);
                }
            }
        });
    }

    /**
     * Установка фильтров на ввод сообщения.
     */
    private void setupInputFilters() {
        // The current filters are copied first, so any filter already on the field is kept and
        // ExtendedCharsInputFilter is added after them.
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(messageInput.getFilters()));
        filters.add(new ExtendedCharsInputFilter());

        InputFilter[] filtersArray = new InputFilter[filters.size()];
        filters.toArray(filtersArray);
        messageInput.setFilters(filtersArray);
    }

    /**
     * Настройка top bar.
     */
    private void setupTopBar() {
        // A crew given through setCrewInfo wins; otherwise the active order's assigned crew is
        // used, and that may also be null.
        if (crewInfo == null) {
            crewInfo = getAssignedCrew();
        }

        topBar.setCrewInfo(crewInfo);
        topBar.setListener(new ChatTopBarView.ChatTopBarListener() {
            @Override
            public void onActionClick() {
                if (listener != null) {
                    listener.onTopBarClick();
                }
            }

            @Override
            public void onBackClick() {
                if (listener != null) {
                    // A pending delayed refresh is cancelled first, so the host's refresh is not
                    // followed by a second one from scheduleDelayedCheck.
                    cancelScheduledCallback();
                    listener.onRefresh();
                }
            }
        });
        topBar.refreshDriverView();
    }

    /**
     * Слушаем изменение состояния клавиатуры.
     */
    private void setupKeyboardListener() {
        keyboardListener = this::onKeyboardStateChanged;
    }

    /**
     * Показать заглушку "сообщений нет".
     */
    private void showEmptyState() {
        emptyText.setText(R.string.chat_no_msg);
        emptyText.setVisibility(VISIBLE);
        emptyImage.setVisibility(VISIBLE);
    }

    /**
     * Спрятать заглушку "сообщений нет".
     */
    private void hideEmptyState() {
        emptyText.setText(null);
        emptyText.setVisibility(GONE);
        emptyImage.setVisibility(GONE);
    }

    /**
     * Обработать нажатие на кнепку.
     *
     * @param view кнопка.
     */
    private void onSendClick(View view) {
        // draftMessage is null when the input is blank or when the view was not VISIBLE while the
        // user typed.
        if (draftMessage != null) {
            sendMessage();
        }
    }

    /**
     * Обработать нажатие на кнопку получения координат.
     *
     * @param view кнопка.
     */
    private void onLocationClick(View view) {
        if (listener != null) {
            // The chat is flagged as opened before the host navigates, and the analytics event is
            // logged only when a listener exists.
            OrderFacade.getInstance().setChatOpened(true);
            listener.onNavigate(MarkersDisplayingType.CHAT);
            logChatCoordEvent();
        }
    }

    /**
     * Логирование клика по кнопке местоположения водителя.
     */
    private void logChatCoordEvent() {
        // Logged with an empty parameter bundle.
        Analytics.getInstance().logEventWithParams("on_chat_coord", new Bundle());
    }

    /**
     * Обработка нажатия на сообщение о местоположении водителя.
     */
    @Override
    public void onLocationMessageClicked(long id) {
        // Searches the list for the tapped message by id; the loop stops at the first match
        // whether or not navigation happens.
        List<ChatMessage> messages = messagesAdapter.getMessages(false);

        if (messages != null && !messages.isEmpty()) {
            for (ChatMessage message : messages) {
                if (message != null && message.getId() == id) {
                    if (listener != null) {
                        String text = messagesAdapter.getMessageText(message);
                        if (text != null && !text.isEmpty()) {
                            // The text must be two numbers separated by a comma and at most one
                            // whitespace character: "10.5, 20.25" gives latitude 10.5 and
                            // longitude 20.25. Any other shape is ignored.
                            String[] parts = text.split(",\\s?");
                            if (parts.length == 2) {
                                double lat = NumberUtils.parseDouble(parts[0]);
                                double lon = NumberUtils.parseDouble(parts[1]);

                                // A zero latitude or longitude is treated as no location, and
                                // nothing happens.
                                if (lat != 0 && lon != 0) {
                                    // The Location gets an empty provider name and only its
                                    // coordinates. It is stored as the driver location and logged,
                                    // and then the pending message is cleared before the host
                                    // navigates.
                                    Location location = new Location("");
                                    location.setLatitude(lat);
                                    location.setLongitude(lon);
                                    OrderFacade.getInstance().setDriverLocation(location);
                                    AnalyticsProvider.getInstance().logLocation(location);
                                    OrderFacade.getInstance().setPendingMessage(null);
                                    listener.onNavigate(MarkersDisplayingType.DRIVER_LOCATION);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Обработать изменение состояния клавиатуры.
     *
     * @param state новое состояние.
     */
    private void onKeyboardStateChanged(KeyboardState state) {
        // Opening the keyboard hides the templates and scrolls to the end when the adapter's last
        // message is the list's last item; closing it brings the templates back only when the chat
        // is empty.
        List<ChatMessage> messages = messagesAdapter.getMessages(true);

        if (state == KeyboardState.STATE_OPENED) {
            answersRecycler.setAlpha(0f);
            answersDelimiter.setAlpha(0f);
            answersRecycler.setVisibility(GONE);
            answersDelimiter.setVisibility(GONE);

            // isMessageAtEdge(false) compares the list's last item with the adapter's last message
            // by id.
            if (messages != null && !messages.isEmpty() && isMessageAtEdge(false)) {
                scrollToPosition(messages.size() - 1);
            }
        } else if (state == KeyboardState.STATE_CLOSED) {
            if (messages == null || messages.isEmpty()) {
                answersRecycler.setAlpha(1f);
                answersDelimiter.setAlpha(1f);
                answersRecycler.setVisibility(VISIBLE);
                answersDelimiter.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Отправить сообщение.
     */
    private void sendMessage() {
        if (draftMessage != null) {
            // Read reports during the send are not saved; messagesReadable turns back on when the
            // next message list arrives.
            messagesReadable = false;
            sendButton.setAlpha(0f);
            sendButton.setEnabled(false);
            sendProgress.setAlpha(1f);

            // The message stream is stopped while the send runs; both the success and the failure
            // handler start it again through loadMessages.
            cancelMessagesLoad();

            // With no connection the request is not attempted; the dialog offers retrySend, which
            // goes through this check again.
            if (!internetAvailable) {
                showSendErrorDialog();
            } else {
                // The send starts after a 500 ms timer. The work runs on the io scheduler, and the
                // result is handled on the main thread, where the emitted value reaches
                // resetInputAfterSend.
                Disposable subscription = Completable.timer(500, TimeUnit.MILLISECONDS)
                        .andThen(OrderFacade.getInstance().sendChatMessage(draftMessage))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((sent) -> resetInputAfterSend(sent),
                                (throwable) -> handleMessageError(throwable));

                disposables.add(subscription);
            }
        }
    }

    /**
     * Показать диалог ошибки отправки сообщения.
     */
    private void showSendErrorDialog() {
        // The context must be an AppCompatActivity, or the cast throws. The dialog cannot be
        // dismissed without a choice, so the send button comes back through cancel, through a
        // retry that succeeds, or through showLoadError when a retry fails.
        new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.chat_msg_send_error_dialog_msg)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, this::retrySend)
                .setNegativeButton(R.string.app_cancel, this::restoreSendButton)
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    /**
     * Обработать нажатие на шаблонное сообщение.
     *
     * @param position позиция в списке.
     */
    private void onAnswerSelected(int position) {
        // Templates apply only while the chat has no messages. The index is bounds-checked against
        // the three strings, and setting the text runs the text watcher, which builds the draft.
        List<ChatMessage> messages = messagesAdapter.getMessages(true);

        if (messages == null || messages.isEmpty()) {
            if (position >= 0 && position < standardMessages.size()) {
                messageInput.setText(standardMessages.get(position));
            }
        }
    }

    /**
     * Прокрутка к сообщению в чате.
     *
     * @param position позиция в списке.
     */
    private void scrollToPosition(int position) {
        // Smooth scroll; callers pass size - 1 of a non-empty list, so the target is a valid
        // position.
        messagesRecycler.smoothScrollToPosition(position);
    }

    /**
     * Обработка ошибки отправки сообщения.
     *
     * @param error ошибка.
     */
    private void handleMessageError(Throwable error) {
        // An unauthorized error starts logout when the context is a DialogsActivity and shows
        // nothing else. Any other error shows the retry dialog, resets the send controls through
        // showLoadError and restarts the message stream.
        if (error instanceof AuthErrors.UnauthorizedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).startLogout();
            }
        } else {
            showSendErrorDialog();
            showLoadError(error);
            loadMessages(false);
        }
    }

    /**
     * Обновить сообщения.
     */
    @Override
    public void refresh() {
        OrderFacade orderFacade = OrderFacade.getInstance();

        // Precedence groups this as (chat unavailable and not HISTORY) or no order. HISTORY mode
        // ignores chat availability, but without an order or history item the empty state always
        // shows. Example: STATE mode, chat unavailable, order set, so the empty state shows and a
        // refresh is requested one second later.
        if (!orderFacade.isChatAvailable() && workMode != WorkMode.HISTORY || !hasOrder()) {
            showEmptyState();
            // Each pass that ends here schedules the host's onRefresh one second later, replacing
            // any earlier pending one.
            scheduleDelayedCheck();
        } else {
            updateSendVisibility();
            orderFacade.setChatWorkMode(workMode);

            if (workMode == WorkMode.STATE) {
                // The loading spinner appears only in STATE mode while the adapter holds no
                // messages.
                loadMessages(isMessagesEmpty());
                subscribeOrderUpdates();
            } else {
                loadOrderHistory();
            }

            refreshCrewInfo();
            updateDriverPhoto();
            // Putting the draft back into the input goes through the text watcher, so the send
            // button and the draft follow it.
            fillInputWithDraft();
        }
    }

    /**
     * Отписаться от обновлений состояния чата.
     */
    private void cancelCrewRequest() {
        // Does nothing when no stream was started or it is already disposed.
        if (crewSubscription != null && !crewSubscription.isDisposed()) {
            crewSubscription.dispose();
        }
    }

    /**
     * Загрузить сообщения.
     */
    private void loadMessages(boolean showProgress) {
        // Without an order nothing is requested and the spinner is not shown.
        if (hasOrder()) {
            if (showProgress) {
                loadingProgress.setVisibility(VISIBLE);
            }

            // A Flowable that drops items the consumer cannot take yet. retry resubscribes
            // whenever dispatchError returns true, that is when the host's handleError accepted
            // the error; without a listener it returns false and the error reaches showLoadError.
            loadMessagesSubscription = OrderFacade.getInstance().loadStateMessages(getIdForRequest())
                    .onBackpressureDrop()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry((throwable) -> dispatchError(throwable))
                    .subscribe((messages) -> onStateMessagesLoaded(messages),
                            (throwable) -> showLoadError(throwable));

            // The same subscription is also kept in loadMessagesSubscription, so it can be
            // cancelled on its own.
            disposables.add(loadMessagesSubscription);
        }
    }

    /**
     * Отписаться от всех запросов загрузки сообщений.
     */
    private void cancelMessagesLoad() {
        if (loadMessagesSubscription != null && !loadMessagesSubscription.isDisposed()) {
            loadMessagesSubscription.dispose();
        }
    }

    /**
     * Обновить непрочитанные.
     */
    private void refreshUnread() {
        // The badge appears only in STATE mode, and only when there are unread messages and the
        // list's content is larger than the view.
        if (workMode == WorkMode.STATE) {
            int unreadCount = getUnreadCount();

            if (unreadCount > 0 && hasScrollableContent()) {
                // The count is taken now and shown 100 ms later through a post on the badge view.
                messagesButton.postDelayed(() -> showUnreadCount(unreadCount), 100);
            } else {
                messagesButton.setVisibility(GONE);
                messagesCount.setText(null);
            }
        } else {
            messagesButton.setVisibility(GONE);
            messagesCount.setText(null);
        }
    }

    /**
     * Определить количество непрочитанных.
     */
    public int getUnreadCount() {
        // Counts the messages after the one whose id equals lastReadId, skipping those sent by
        // CLIENT. Example: ids 10, 11, 12, 13 with lastReadId 11 leave 12 and 13; if 12 came from
        // the client, the count is 1. When lastReadId is zero or not in the list, the result is 0.
        List<ChatMessage> messages = messagesAdapter.getMessages(false);

        if (lastReadId > 0 && messages != null) {
            int index = messages.size();

            for (int i = 0, size = messages.size(); i < size; i++) {
                if (i >= 0 && i < messages.size()) {
                    ChatMessage message = messages.get(i);
                    if (message != null && message.getId() == lastReadId) {
                        index = i;
                        break;
                    }
                }
            }

            // Steps past the read message itself; when it was not found, index becomes size + 1
            // and the check below returns 0.
            index += 1;

            if (index < messages.size()) {
                messages = messages.subList(index, messages.size());

                List<ChatMessage> result = new ArrayList<>();
                if (!messages.isEmpty()) {
                    for (ChatMessage message : messages) {
                        if (message != null) {
                            if (message.getSenderType() != ChatMessage.SenderType.CLIENT) {
                                result.add(message);
                            }
                        }
                    }
                }

                return result.size();
            } else {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Показать количество непрочитанных сообщений.
     */
    private void showUnreadCount(int count) {
        // Shows the count that was taken when the post was scheduled.
        messagesButton.setVisibility(VISIBLE);
        messagesCount.setText(String.valueOf(count));
    }

    /**
     * Обработчик нажатия на шаг за последним сообщением.
     *
     * @param view шаг.
     */
    private void onMessagesButtonClick(View view) {
        // Only STATE mode has the badge. Jumping to the end also sets manualScroll, so the scroll
        // listener stops refreshing the badge until the next attach.
        if (workMode == WorkMode.STATE) {
            List<ChatMessage> messages = messagesAdapter.getMessages(true);

            if (messages != null && !messages.isEmpty()) {
                scrollToPosition(messages.size() - 1);
                manualScroll = true;
                messagesButton.setVisibility(GONE);
                messagesCount.setText(null);
            }
        }
    }

    /**
     * Отписаться от всех запросов.
     */
    public void disposeSubscriptions() {
        // Once disposed, the composite also disposes any subscription added later at once, so
        // loads and sends started after this call deliver nothing.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Запустить повтор отправки сообщения.
     */
    public void retrySend() {
        // Used as the retry dialog's positive action; the draft was kept, so the same message is
        // sent again.
        sendMessage();
    }

    /**
     * Восстановить состояние кнопки после ошибки отправки сообщения.
     */
    public void restoreSendButton() {
        // Used as the dialog's negative action. It leaves draftMessage as it was, so another tap
        // on send tries the same message.
        sendButton.setEnabled(true);
        sendProgress.setAlpha(0);
        sendButton.setAlpha(1);
    }

    /**
     * Запросить данные о водителе.
     */
    private void loadCrewPhoto() {
        // Asks the repository for the crew's data based on the current crewInfo. The emitted
        // CrewInfo goes to setDriverImage; a failure is logged and, if unauthorized, starts
        // logout.
        Disposable loadingSubscription = CrewRepository.getInstance()
                .loadCrewInfo(crewInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::setDriverImage,
                        this::handleMessagesError);

        disposables.add(loadingSubscription);
    }

    /**
     * Обработать загрузку сообщений заказа.
     */
    private void onMessagesLoaded(@Nullable List<ChatMessage> messages) {
        // History loads land here, and read tracking is turned back on only in STATE mode. The
        // host's onMessagesUpdated is called after the list is shown.
        if (workMode == WorkMode.STATE) {
            messagesReadable = true;
        }

        displayMessages(messages);

        Listener currentListener = listener;
        if (currentListener != null) {
            currentListener.onMessagesUpdated();
        }
    }

    /**
     * Items of the live STATE stream land here; read tracking is turned back on and, unlike
     * onMessagesLoaded, the host is not notified.
     */
    private void onStateMessagesLoaded(@Nullable List<ChatMessage> messages) {
        messagesReadable = true;
        displayMessages(messages);
    }

    /**
     * Обработать ошибку получения данных о водителе.
     */
    private void handleMessagesError(Throwable error) {
        // Every error is logged; an unauthorized one also starts logout when the context is a
        // DialogsActivity.
        if (error instanceof AuthErrors.UnauthorizedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).startLogout();
            }
        }

        ErrorLogger.getInstance().log(error);
    }

    /**
     * Отобразить сообщения в списке.
     */
    private void displayMessages(@Nullable List<ChatMessage> messages) {
        // The spinner is hidden on every result, empty or not.
        loadingProgress.setVisibility(GONE);

        if (messages == null || messages.isEmpty()) {
            showEmptyState();

            // Templates appear only when the keyboard was closed at the last layout pass, and only
            // in STATE mode; HISTORY keeps them hidden.
            if (lastKeyboardState == KeyboardState.STATE_CLOSED) {
                answersRecycler.setAlpha(1f);

                if (workMode == WorkMode.STATE) {
                    answersRecycler.setVisibility(VISIBLE);
                    answersDelimiter.setVisibility(VISIBLE);
                    answersDelimiter.setAlpha(1f);
                } else {
                    answersRecycler.setVisibility(GONE);
                    answersDelimiter.setVisibility(GONE);
                    answersDelimiter.setAlpha(0f);
                }
            }
        } else {
            // HISTORY merges into the current list with per-item notifications. STATE replaces the
            // list and re-arms the one-shot listener that marks the last message read.
            if (workMode == WorkMode.HISTORY) {
                updateHistoryMessages(messages);
            } else {
                messagesAdapter.setMessages(messages);
                messagesAdapter.notifyDataSetChanged();
                onMessagesLaidOut();
            }

            hideEmptyState();
            messagesRecycler.setVisibility(VISIBLE);

            answersRecycler.setAlpha(0f);
            answersDelimiter.setAlpha(0f);
            answersRecycler.setVisibility(GONE);
            answersDelimiter.setVisibility(GONE);

            // On the first non-empty list after attach, STATE puts the message with id lastReadId
            // at the top, or the first item when that id is not in the list, while HISTORY jumps
            // to the newest message.
            if (needsInitialScroll) {
                needsInitialScroll = false;
                if (workMode == WorkMode.STATE) {
                    messagesLayoutManager.scrollToPositionWithOffset(getFirstUnreadMessagePos(), 0);
                } else {
                    messagesLayoutManager.scrollToPositionWithOffset(messages.size() - 1, 0);
                }
            }

            // The badge is recomputed on every non-empty result, since new items may be unread.
            refreshUnread();
        }
    }

    /**
     * Загрузка истории для режима работы - история заказа.
     */
    private void loadOrderHistory() {
        if (hasOrder()) {
            // Unlike loadMessages, the spinner is always shown here.
            loadingProgress.setVisibility(VISIBLE);

            // No retry is attached; results go through onMessagesLoaded, so the host hears
            // onMessagesUpdated.
            Disposable subscription = OrderFacade.getInstance().loadHistoryMessages(getIdForRequest())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((messages) -> onMessagesLoaded(messages),
                            (throwable) -> showLoadError(throwable));

            disposables.add(subscription);
        }
    }

    /**
     * Обработать результат сохранения последнего прочитанного сообщения.
     */
    private void updateLastReadLoaded(OrderFacade orderFacade, Long lastRead) {
        // The flag is true only when the returned id equals the local lastReadId.
        orderFacade.setLatestMessageRead(lastRead == lastReadId);
    }

    private void handleOrderError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).startLogout();
            }
        }

        // Every failure is logged after the unauthorized check.
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Подписаться на обновления состояния чата заказа.
     */
    private void subscribeOrderUpdates() {
        OrderFacade orderFacade = OrderFacade.getInstance();

        // Each emitted id is compared with lastReadId to set OrderFacade's latest-message-read
        // flag. Errors the host accepts cause a resubscribe, and others go to handleCrewError.
        // reloadState cancels the previous subscription before calling this.
        crewSubscription = orderFacade.loadReadState(getIdForRequest())
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry((throwable) -> dispatchError(throwable))
                .subscribe((readState) -> updateReadStatus(orderFacade, readState),
                        (throwable) -> handleCrewError(throwable));

        disposables.add(crewSubscription);
    }

    /**
     * Обработать обновление информации о заказе путем проверки последнего прочитанного сообщения сохраненного в мобиле.
     */
    private void updateReadStatus(OrderFacade orderFacade, Long readState) {
        // readState is unboxed for the comparison with lastReadId.
        orderFacade.setLatestMessageRead(readState == lastReadId);
    }

    /**
     * Обработать ошибку получения информации о заказе.
     */
    private void handleCrewError(Throwable error) {
        if (error instanceof AuthErrors.UnauthorizedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).startLogout();
            }
        }

        // Every failure is logged after the unauthorized check.
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Отложенный повторный запрос обновления.
     */
    private void scheduleDelayedCheck() {
        // Keeps at most one check pending by removing any earlier one first. new Handler() binds
        // to the Looper of the thread that calls this.
        cancelScheduledCallback();
        handler = new Handler();
        pendingRunnable = this::onPendingDelayElapsed;
        handler.postDelayed(pendingRunnable, 1000);
    }

    /**
     * Отменить отложенный запрос обновления.
     */
    private void cancelScheduledCallback() {
        // Both fields are cleared only when a runnable was pending, and afterwards nothing
        // scheduled by scheduleDelayedCheck will run.
        Handler currentHandler = handler;
        if (currentHandler != null) {
            Runnable runnable = pendingRunnable;
            if (runnable != null) {
                currentHandler.removeCallbacks(runnable);
                handler = null;
                pendingRunnable = null;
            }
        }
    }

    /**
     * When the delay ends, the host is asked to refresh; nothing is reloaded here directly.
     */
    private void onPendingDelayElapsed() {
        Listener currentListener = listener;
        if (currentListener != null) {
            currentListener.onRefresh();
        }
    }

    /**
     * Обновить видимость кнопки отправки по черновику сообщения.
     */
    private void updateSendVisibility() {
        // Set without animation, so the button state right after refresh matches the stored draft;
        // in HISTORY mode applyWorkMode has already hidden the button.
        if (workMode == WorkMode.STATE) {
            setSendButtonVisible(draftMessage != null && !TextUtils.isEmpty(draftMessage.getText()), false);
        }
    }

    /**
     * Обновить список сообщений с учетом полученного обновления.
     */
    private void updateHistoryMessages(List<ChatMessage> receivedMessages) {
        // An empty previous list gets a full refresh.
        List<ChatMessage> prevMessages = messagesAdapter.getMessages(true);

        if (prevMessages == null || prevMessages.isEmpty()) {
            messagesAdapter.setMessages(receivedMessages);
            messagesAdapter.notifyDataSetChanged();
        } else {
            // The adapter takes the new list. Each item not contained in the previous list (by
            // equals) is reported as inserted at its index, and an item whose id matches a
            // previous one is reported as changed only when its status differs.
            messagesAdapter.setMessages(receivedMessages);
            List<ChatMessage> messages = messagesAdapter.getMessages(true);

            if (messages != null && !messages.isEmpty()) {
                for (int i = 0, size = messages.size(); i < size; i++) {
                    if (i < messages.size()) {
                        ChatMessage message = messages.get(i);
                        if (message != null) {
                            if (!prevMessages.contains(message)) {
                                messagesAdapter.notifyItemInserted(i);
                            } else {
                                ChatMessage prevMessage = null;
                                for (ChatMessage candidate : prevMessages) {
                                    if (candidate != null && candidate.getId() == message.getId()) {
                                        prevMessage = candidate;
                                        break;
                                    }
                                }
                                if (prevMessage != null) {
                                    ChatMessage.Status status = message.getStatus();
                                    if (prevMessage.getStatus() != status) {
                                        messagesAdapter.notifyItemChanged(i);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                messagesAdapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isMessagesEmpty() {
        List<ChatMessage> messages = messagesAdapter.getMessages(true);
        // True only in STATE mode with no messages, which is when refresh and resetInputAfterSend
        // show the loading spinner.
        return workMode == WorkMode.STATE && (messages == null || messages.isEmpty());
    }

    /**
     * Создать сообщение из введенного текста.
     */
    private ChatMessage createMessageFromInput() {
        // Blank or whitespace-only input yields null, which keeps the send button disabled.
        if (!(messageInput.getText() == null || messageInput.getText().toString().trim().isEmpty())) {
            ChatMessage message = new ChatMessage(messageInput.getText().toString().trim());
            message.setStatus(ChatMessage.Status.SENDING);
            // The random id identifies the local copy until the next list from the message stream
            // replaces the adapter contents.
            message.setId(NumberUtils.randomInt(0, Integer.MAX_VALUE - 1));
            message.setSenderType(ChatMessage.SenderType.CLIENT);
            message.setReceiverType(ChatMessage.SenderType.DRIVER);

            // The time is set only when OrderFacade has a time zone, and it is formatted in that
            // zone.
            TaxophoneTimeZone timeZone = OrderFacade.getInstance().getTimeZone();
            if (timeZone != null) {
                message.setTime(DateUtils.formatWithZone(new Date(), timeZone));
            }

            return message;
        }

        return null;
    }

    /**
     * Определяем - виден пользователь на последнем значимом сообщении или нет.
     *
     * @param lastSignificant выбор между последним и предпоследним сообщением.
     * @return true если пользователь видит последнее/предпоследнее сообщение.
     */
    private boolean isMessageAtEdge(boolean lastSignificant) {
        // With lastSignificant the second-to-last item is taken; on a one-item list that index is
        // -1, the get throws, and the catch logs it and returns false.
        try {
            List<ChatMessage> messages = messagesAdapter.getMessages(true);

            if (messages != null && !messages.isEmpty()) {
                ChatMessage message;

                if (lastSignificant) {
                    message = messages.get(messages.size() - 2);
                } else {
                    message = messages.get(messages.size() - 1);
                }

                ChatMessage lastMessage = messagesAdapter.getLastMessage();
                // True when the chosen item has the same id as the adapter's last message.
                return message != null && lastMessage != null && message.getId() == lastMessage.getId();
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
        }

        return false;
    }

    /**
     * Сообщение прочитано пользователем.
     *
     * @param uniqueId уникальный идентификатор сообщения.
     */
    @Override
    public void onMessageRead(long uniqueId) {
        // Both ids only move forward: the reported message can raise latestMessageId, and the
        // adapter's last message can raise lastReadId.
        markMessageRead(uniqueId);
        markLatestRead();
    }

    /**
     * Отметить конкретное сообщение прочитанным.
     */
    private void markMessageRead(long uniqueId) {
        List<ChatMessage> messages = messagesAdapter.getMessages(true);
        if (messages != null && !messages.isEmpty()) {
            for (ChatMessage message : messages) {
                // The id is stored only when it is larger than the current latestMessageId and no
                // send is in progress.
                if (message != null && message.getId() == uniqueId
                        && message.getId() > latestMessageId && messagesReadable) {
                    latestMessageId = message.getId();
                    OrderFacade.getInstance().saveLastReadMessageId(latestMessageId);
                    break;
                }
            }
        }
    }

    @Override
    public void onIndexSelected(int position) {

    }

    /**
     * Отметить последнее сообщение в списке прочитанным.
     */
    private void markLatestRead() {
        List<ChatMessage> messages = messagesAdapter.getMessages(true);

        if (messages != null && !messages.isEmpty()) {
            ChatMessage lastMessage = messagesAdapter.getLastMessage();
            // Raising lastReadId also saves it and clears OrderFacade's latest-message-read flag.
            if (lastMessage != null && lastMessage.getId() > lastReadId) {
                lastReadId = lastMessage.getId();
                OrderFacade.getInstance().saveLastReadId(lastMessage.getId());
                OrderFacade.getInstance().setLatestMessageRead(false);
            }
        }
    }

    /**
     * Поиск сообщения в списке по уникальному идентифкатору.
     *
     * @param uniqueId уникальный идентификатор сообщения.
     * @return сообщение.
     */
    @Nullable
    private ChatMessage findMessageById(long uniqueId) {
        // Linear search by id; returns null when the list is missing, empty or has no match.
        List<ChatMessage> messages = messagesAdapter.getMessages(false);
        if (messages != null && !messages.isEmpty()) {
            for (ChatMessage message : messages) {
                if (message != null && message.getId() == uniqueId) {
                    return message;
                }
            }
        }

        return null;
    }

    /**
     * Отследить прокрутку к старым сообщениям для режима работы чата - история чата.
     */
    private void trackHistoryLoad(ChatMessage oldestMessage) {
        // Counts only in HISTORY mode and only for positive ids. Example with a page size of 3:
        // the first upward scroll sees oldest id 50 (count 1), later ones see 40 (count 2) and 30
        // (count 3), so the count resets to 0, the host is told and the next page loads. Scrolls
        // that reveal no smaller id change nothing.
        if (oldestMessage != null && oldestMessage.getId() > 0 && workMode == WorkMode.HISTORY) {
            if (oldestHistoryId == 0) {
                historyLoadCount = 1;
                oldestHistoryId = oldestMessage.getId();
            } else {
                if (oldestMessage.getId() < oldestHistoryId) {
                    oldestHistoryId = oldestMessage.getId();
                    historyLoadCount += 1;
                    if (historyLoadCount == OrderFacade.getInstance().getHistoryPageSize()) {
                        historyLoadCount = 0;

                        Listener currentListener = listener;
                        if (currentListener != null) {
                            currentListener.onHistoryRequested();
                        }

                        loadOrderHistory();
                    }
                }
            }
        }
    }

    /**
     * Слушатель прикрепления к окну.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach arms the initial scroll, starts keyboard tracking, tells the host, clears
        // manual-scroll mode and rebuilds the top bar with the crew known at this point.
        needsInitialScroll = true;
        setupLayoutListener();
        Listener currentListener = listener;
        if (currentListener != null) {
            currentListener.onAttached();
        }
        manualScroll = false;
        setupTopBar();
    }

    /**
     * Слушатель откреплегние от окна.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Teardown order: stop keyboard tracking and the pending refresh, stop the read-state
        // stream, report the last read id, hide the keyboard and stop the message stream. Then the
        // host is told, before the superclass detaches. The composite is not disposed here, so the
        // saveLastRead request still runs.
        getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        cancelScheduledCallback();
        cancelCrewRequest();
        saveLastRead();
        hideKeyboard(messageInput);
        cancelMessagesLoad();
        manualScroll = false;

        Listener currentListener = listener;
        if (currentListener != null) {
            currentListener.onDetached();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Сохранить ID последнего прочитанного сообщения.
     */
    private void saveLastRead() {
        // Only STATE mode with a positive lastReadId reports it; the response sets OrderFacade's
        // latest-message-read flag.
        if (lastReadId > 0 && workMode == WorkMode.STATE) {
            OrderFacade orderFacade = OrderFacade.getInstance();
            Disposable subscription = orderFacade.loadLastReadState(lastReadId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((response) -> updateLastReadLoaded(orderFacade, response),
                            (throwable) -> handleOrderError(throwable));

            disposables.add(subscription);
        }
    }

    /**
     * После раскладки списка отметить последнее сообщение прочитанным.
     */
    private void onMessagesLaidOut() {
        // The listener stays registered through layout passes until the adapter has a last
        // message. It then removes itself and, if that message is newer, raises lastReadId to its
        // id and saves it through OrderFacade.
        if (!layoutListenerAdded) {
            layoutListenerAdded = true;
            messagesRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ChatMessage lastMessage = messagesAdapter.getLastMessage();
                    if (lastMessage != null) {
                        messagesRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        layoutListenerAdded = false;
                        if (lastReadId < lastMessage.getId()) {
                            lastReadId = lastMessage.getId();
                            OrderFacade.getInstance().saveLastReadId(lastMessage.getId());
                            OrderFacade.getInstance().setLatestMessageRead(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Сброс текста после успешной отправки сообщения.
     */
    private void resetInputAfterSend(boolean sent) {
        // The draft must be added to the list before it is cleared below; the message stream then
        // restarts, with the spinner only when the list is still empty.
        addLocalMessage();
        boolean showProgress = isMessagesEmpty();
        loadMessages(showProgress);
        // Clearing the text runs the text watcher, which hides the send button and, when VISIBLE,
        // rebuilds the draft as null.
        messageInput.setText(null);
        sendButton.setEnabled(true);
        draftMessage = null;
        sendProgress.setAlpha(0);
        sendButton.setAlpha(1);

        List<ChatMessage> messages = messagesAdapter.getMessages(true);
        // isMessageAtEdge(true) looks at the item before the one just added; with fewer than two
        // items it returns false and no scroll happens.
        if (messages != null && !messages.isEmpty() && isMessageAtEdge(true)) {
            scrollToPosition(messages.size() - 1);
        }

        OrderFacade.getInstance().setPendingMessage(null);
    }

    /**
     * Обработка ошибки загрузки сообщений.
     */
    private void showLoadError(Throwable error) {
        // Unauthorized errors only start logout. Other errors are logged, the spinner is hidden
        // and, in STATE mode, the send button replaces the progress again without clearing the
        // draft.
        if (error instanceof AuthErrors.UnauthorizedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).startLogout();
            }
        } else {
            ErrorLogger.getInstance().log(error);
            loadingProgress.setVisibility(GONE);

            if (workMode == WorkMode.STATE) {
                sendButton.setEnabled(true);
                sendProgress.setAlpha(0f);
                sendButton.setAlpha(1f);
            }
        }
    }

    /**
     * Просигнализировать об ошибке.
     *
     * @param error обект ошибки.
     * @return обработана ошибка или нет: true - обрабатывать не требуется, false - иначе.
     */
    private boolean dispatchError(Throwable error) {
        // Serves as the retry predicate of both streams: true from the host's handleError
        // resubscribes, false lets the error reach the subscriber.
        if (listener != null) {
            return listener.handleError(error);
        }

        return false;
    }

    /**
     * Задать состояние пункта действия top bar.
     *
     * @param enabled состояние.
     */
    public void setActionState(boolean enabled) {
        // Ignored while topBar is null.
        if (topBar != null) {
            topBar.setActionState(enabled);
        }
    }

    public void setWorkMode(@NonNull WorkMode workMode) {
        // Visibility changes apply at once, and the adapter is told the mode.
        this.workMode = workMode;
        applyWorkMode();
    }

    public void setCreatedOrder(@Nullable CreatedOrder createdOrder) {
        // Setting an order clears any history item, so getIdForRequest uses the order's id.
        this.createdOrder = createdOrder;
        this.historyItem = null;
    }

    public void setHistoryItem(@Nullable OrdersHistoryItem historyItem) {
        this.historyItem = historyItem;
        this.createdOrder = null;
    }

    public void setInternetAvailable(boolean available) {
        // Read only when a send starts.
        internetAvailable = available;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void setDisplayState(@NonNull AccelerationView.DisplayState displayState) {
        // Gates draft building in the text watcher and keyboard notifications in onKeyboardLayout.
        this.displayState = displayState;
    }

    public void setCrewInfo(@Nullable CrewInfo crewInfo) {
        // Takes effect on the next setupTopBar, refreshCrewInfo or updateDriverPhoto.
        this.crewInfo = crewInfo;
    }

    /**
     * Применить режим работы.
     */
    private void applyWorkMode() {
        // STATE shows the input group, top bar and send button; HISTORY hides them and the
        // templates as well.
        findViewById(R.id.new_msg_group).setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);
        topBar.setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);
        sendButton.setVisibility(workMode == WorkMode.STATE ? VISIBLE : GONE);

        if (workMode == WorkMode.HISTORY) {
            answersRecycler.setVisibility(GONE);
            answersDelimiter.setVisibility(GONE);
        }

        if (messagesAdapter != null) {
            messagesAdapter.setWorkMode(workMode);
        }
    }

    /**
     * Есть ли прокручиваемое содержимое в списке сообщений.
     */
    public boolean hasScrollableContent() {
        // A scroll range larger than the view in either direction means the content overflows,
        // which refreshUnread requires before showing the badge.
        return messagesRecycler.computeHorizontalScrollRange() > messagesRecycler.getWidth() ||
                messagesRecycler.computeVerticalScrollRange() > messagesRecycler.getHeight();
    }

    /**
     * Обновить информацию об экипаже.
     */
    private void refreshCrewInfo() {
        // crewInfo is filled only when missing; the top bar is redrawn either way.
        if (crewInfo == null) {
            crewInfo = getAssignedCrew();
        }

        topBar.refreshDriverView();
    }

    /**
     * Обновить фото водителя.
     */
    private void updateDriverPhoto() {
        // A crew without a photo triggers a repository load, and one with a photo is decoded
        // directly. Without a crew, the active order's crew is fetched for later calls, and the
        // top bar shows a placeholder icon now, or no image when photos are disabled.
        if (crewInfo != null) {
            String driverPhoto = crewInfo.getDriverPhoto();
            if (driverPhoto == null || driverPhoto.isEmpty()) {
                loadCrewPhoto();
            } else {
                setDriverImage(crewInfo);
            }
        } else {
            crewInfo = getAssignedCrew();
            if (CrewRepository.getInstance().isDriverPhotoEnabled()) {
                topBar.setDriverDrawable(BitmapUtils.getTintedDrawable(getContext(),
                        R.drawable.ic_driver,
                        R.color.secondary_text_color));
                topBar.refreshDriverView();
            } else {
                topBar.setDriverDrawable(null);
                topBar.refreshDriverView();
            }
        }
    }

    /**
     * Задать или убрать видимость кнопки отправки сообщения.
     *
     * @param visible видимость.
     * @param animate выполнять анимацию.
     */
    private void setSendButtonVisible(boolean visible, boolean animate) {
        // Without animation the visibility is set directly; with it, the animation starts only
        // when the button is not already in the requested state.
        if (!animate) {
            sendButton.setVisibility(visible ? VISIBLE : GONE);
        } else {
            if (visible) {
                if (sendButton.getVisibility() != VISIBLE) {
                    PinViewAnimations.setVisibleAnimated(sendButton, true, null);
                }
            } else {
                if (sendButton.getVisibility() == VISIBLE) {
                    PinViewAnimations.setVisibleAnimated(sendButton, false, null);
                }
            }
        }
    }

    /**
     * Заполнить строку ввода текстом черновика.
     */
    private void fillInputWithDraft() {
        // setText runs the text watcher, so the button's visibility follows the restored draft.
        if (draftMessage != null) {
            messageInput.setText(draftMessage.getText());
        } else {
            messageInput.setText(null);
        }
    }

    /**
     * Добавить локальное сообщение.
     */
    private void addLocalMessage() {
        // When the adapter has no list, a one-item list is created, reported with
        // notifyItemInserted(0) and passed through displayMessages to reveal the list and hide the
        // empty state. Otherwise the draft is appended and the last position is reported as
        // inserted.
        List<ChatMessage> messages = messagesAdapter.getMessages(false);

        if (messages == null) {
            messages = new ArrayList<>();
            messages.add(draftMessage);
            messagesAdapter.setMessages(messages);

            messagesAdapter.notifyItemInserted(0);

            if (!messages.isEmpty()) {
                displayMessages(messages);
            }
        } else {
            messages.add(draftMessage);
            messagesAdapter.setMessages(messages);
            messagesAdapter.notifyItemInserted(messagesAdapter.getItemCount() - 1);
        }
    }

    /**
     * Создать сообщение с местоположением.
     *
     * @param location местоположение.
     * @return сообщение.
     */
    @Nullable
    private ChatMessage createLocationMessage(Location location) {
        if (location != null) {
            // formatCoordinates returns "lat, lon" with six decimals. Splitting on the comma gives
            // two parts, and the second keeps its leading space, so 10.5 and 20.25 become
            // ###{"coords":[10.500000, 20.250000]}###.
            String coordinates = formatCoordinates(location);

            if (coordinates != null) {
                String[] parts = coordinates.split(",");
                if (parts.length == 2) {
                    coordinates = String.format("###{\"coords\":[%1$s,%2$s]}###", parts[0], parts[1]);
                }

                ChatMessage message = new ChatMessage(coordinates);
                message.setStatus(ChatMessage.Status.SENDING);
                // Gets the fixed id -1, where typed messages get a random one.
                message.setId(-1);
                message.setSenderType(ChatMessage.SenderType.CLIENT);
                message.setReceiverType(ChatMessage.SenderType.DRIVER);

                TaxophoneTimeZone timeZone = OrderFacade.getInstance().getTimeZone();
                if (timeZone != null) {
                    message.setTime(DateUtils.formatWithZone(new Date(), timeZone));
                }

                return message;
            }
        }

        return null;
    }

    /**
     * Задать фото водителя.
     *
     * @param crew информация о водителе.
     */
    private void setDriverImage(CrewInfo crew) {
        // With driver photos disabled the top bar gets no image. Otherwise a null photo or the
        // literal "No photo" gives a tinted placeholder. Any other value is Base64-decoded with
        // default flags into a bitmap and cropped to a circle; if decoding yields no bitmap, the
        // previous drawable stays.
        if (CrewRepository.getInstance().isDriverPhotoEnabled()) {
            if (crew.getDriverPhoto() == null || crew.getDriverPhoto().equals("No photo")) {
                topBar.setDriverDrawable(BitmapUtils.getTintedDrawable(getContext(),
                        R.drawable.ic_driver,
                        R.color.secondary_text_color));
            } else {
                byte[] data = Base64.decode(crew.getDriverPhoto(), 0);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                if (bitmap != null) {
                    bitmap = BitmapUtils.getCircleBitmap(bitmap);
                    topBar.setDriverDrawable(new BitmapDrawable(getResources(), bitmap));
                }
            }

            topBar.refreshDriverView();
        } else {
            topBar.setDriverDrawable(null);
            topBar.refreshDriverView();
        }
    }

    private boolean hasOrder() {
        // True once either setCreatedOrder or setHistoryItem received a non-null value.
        return createdOrder != null || historyItem != null;
    }

    private CrewInfo getAssignedCrew() {
        // Null when there is no active order.
        CreatedOrder activeOrder = OrderFacade.getInstance().getActiveOrder();
        return activeOrder != null ? activeOrder.getAssignedCrew() : null;
    }

    public AccelerationView.DisplayState getDisplayState() {
        return displayState;
    }

    public void onLocationReceived(Location location) {
        // Ignores a missing location and any with a zero latitude or longitude; a valid one
        // replaces the typed draft and is sent at once.
        if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
            draftMessage = createLocationMessage(location);

            if (draftMessage != null) {
                sendMessage();
            }
        }
    }

    private int getFirstUnreadMessagePos() {
        // Returns the index of the message with id lastReadId, or 0 when it is not in the list;
        // displayMessages puts that item at the top.
        List<ChatMessage> messages = messagesAdapter.getMessages(true);

        if (messages != null && !messages.isEmpty()) {
            for (int i = 0, size = messages.size(); i < size; i++) {
                if (i < messages.size()) {
                    ChatMessage message = messages.get(i);
                    if (message != null && message.getId() == lastReadId) {
                        return i;
                    }
                }
            }
        }

        return 0;
    }

    private long getIdForRequest() {
        // createdOrder takes precedence. Without either it returns -1, though loadMessages and
        // loadOrderHistory check hasOrder first.
        if (createdOrder != null) {
            return createdOrder.getOrderId();
        } else if (historyItem != null) {
            return historyItem.getOrderId();
        } else {
            return -1;
        }
    }

    private String formatCoordinates(Location location) {
        if (location != null) {
            // Both values are rounded to six places and, when shorter, padded with zeros to
            // exactly six decimals, so 20.25 becomes 20.250000; a value printed without a dot is
            // left as it is.
            String latString = String.valueOf(NumberUtils.round(location.getLatitude(), 6));
            String lonString = String.valueOf(NumberUtils.round(location.getLongitude(), 6));

            if (latString.contains(".")) {
                String whole = latString.substring(0, latString.indexOf("."));
                String fractional = latString.substring(latString.indexOf(".") + 1);
                if (fractional.length() < 6) {
                    fractional += StringUtils.repeat("0", 6 - fractional.length());
                }
                latString = whole + "." + fractional;
            }

            if (lonString.contains(".")) {
                String whole = lonString.substring(0, lonString.indexOf("."));
                String fractional = lonString.substring(lonString.indexOf(".") + 1);
                if (fractional.length() < 6) {
                    fractional += StringUtils.repeat("0", 6 - fractional.length());
                }
                lonString = whole + "." + fractional;
            }

            // The comma and space match the split pattern in onLocationMessageClicked.
            return latString + ", " + lonString;
        }

        return null;
    }

    public void reloadState() {
        // In STATE mode both streams restart without the spinner, and each is cancelled before it
        // is subscribed again.
        if (workMode == WorkMode.STATE) {
            cancelCrewRequest();
            subscribeOrderUpdates();
            cancelMessagesLoad();
            loadMessages(false);
        }
    }

    /**
     * Host callbacks. handleError returning true makes the failed stream resubscribe.
     */
    public interface Listener {

        void onNavigate(MarkersDisplayingType markersDisplayingType);

        void onMessagesUpdated();

        void onTopBarClick();

        void onHistoryRequested();

        void onAttached();

        void onDetached();

        void onRefresh();

        boolean handleError(Throwable error);
    }

    /**
     * Adds a gap of the given dimension to the right of each item in the horizontal template list.
     */
    public static class MarginItemDecoration extends RecyclerView.ItemDecoration {

        private final int margin;

        public MarginItemDecoration(Context context, int resId) {
            margin = (int) context.getResources().getDimension(resId);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect,
                                   @NonNull View view,
                                   @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(0, 0, margin, 0);
        }
    }

    private void onKeyboardLayout() {
        // Example: with a 2000 px screen and a 400 px threshold, a view height of 1500 px means
        // open and 1700 px means closed.
        if ((screenHeight - getHeight()) > keyboardThreshold) {
            keyboardState = KeyboardState.STATE_OPENED;
        } else {
            keyboardState = KeyboardState.STATE_CLOSED;
        }

        // The listener runs only on a change and only while VISIBLE. lastKeyboardState is updated
        // either way, so a change that happened while hidden is not delivered later.
        if (lastKeyboardState != keyboardState) {
            if (displayState == AccelerationView.DisplayState.VISIBLE) {
                keyboardListener.onStateChanged(keyboardState);
            }
        }

        lastKeyboardState = keyboardState;
    }

    private List<String> getStandardMessagesList() {
        // The strings are read once during construction. The list is unmodifiable, and its order
        // gives the template positions that onAnswerSelected indexes.
        return Collections.unmodifiableList(new ArrayList<String>() {
            {
                add(ChatView.this.getResources().getString(R.string.chat_answer_hello));
                add(ChatView.this.getResources().getString(R.string.chat_answer_where_you));
                add(ChatView.this.getResources().getString(R.string.chat_answer_go));
            }
        });
    }

}
