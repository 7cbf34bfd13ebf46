/*
 * Provides a form for choosing the phone number to call and the passenger name for an order. The
 * work mode picks the order: either OrderFacade's order still being assembled, or an UpdatedOrder
 * set from outside. refreshView loads both values from that order into the inputs. Afterwards the
 * mask callback keeps the encoded phone in phoneToDial for getPhoneNumber, while the name watcher
 * writes each name edit back into the order. For family accounts a list of employee check views
 * appears: tapping one fills both inputs, and the check marks follow the entered phone. A contacts
 * button opens the platform contact picker, asking for the contacts permission first, and touch
 * and focus handlers keep focus on the field last touched.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import static com.zenrenix.taxophone.view.view.main_menu.MenuCommentView.WorkMode.CREATED_ORDER;
import static com.zenrenix.taxophone.view.view.main_menu.MenuCommentView.WorkMode.UNCREATED_ORDER;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import app.auth.AuthManager;

import app.client.ClientInfoRepository;

import app.order.OrderFacade;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthProviderKeys;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import logging.ErrorLogger;

import employee.EmployeeCheckView;

import java.util.ArrayList;
import java.util.List;
import androidx.appcompat.content.res.AppCompatResources;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import ru.tinkoff.decoro.FormattedTextChangeListener;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.FormatWatcher;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

/**
 * refreshView and refreshFromModel read whichever order workMode and updatedOrder point to at call
 * time, so those setters need to run first for the values to come from the intended order.
 */
public class PhoneToDialView extends OverScrollBaseView {

    /**
     * The picker result is delivered to the hosting activity's onActivityResult under this code,
     * not to this view.
     */
    private static final int CHOOSE_CONTACT_REQUEST_CODE = 422;

    private TextView titleView;
    private TextInputLayout phoneLayout;
    private TextInputEditText phoneInput;
    private ImageButton clearPhoneButton;
    private ImageButton choosePhoneButton;
    private TextInputLayout nameLayout;
    private TextInputEditText nameInput;
    private ImageButton clearNameButton;

    /**
     * Created once in init and kept, so the same instance is added on attach and removed on
     * detach.
     */
    private TextWatcher nameWatcher;

    /**
     * Order edited in CREATED_ORDER mode; when null, reads give empty values and writes are
     * dropped.
     */
    private UpdatedOrder updatedOrder;
    /**
     * Selects which order the name and phone are read from and written to; it starts on the order
     * still being assembled.
     */
    private MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;
    /**
     * Mirror of the name input, pushed into the chosen order by applyPassengerName.
     */
    private String passengerName;
    /**
     * Encoded form of the latest masked phone text, set on every formatting pass; null until the
     * first pass.
     */
    private String phoneToDial;

    /**
     * Subscription of the latest contacts permission request, disposed one second after detach.
     */
    private Disposable contactsDisposable;

    private TextView familyTitleView;
    private LinearLayout familyMembersLayout;
    private Group familyMembersGroup;
    /**
     * Check views currently in familyMembersLayout, in list order; emptied together with the
     * layout so both stay in step.
     */
    private final List<EmployeeCheckView> employeeViews = new ArrayList<>();

    /**
     * Receives Done from either input; may be null, and Done is still consumed then.
     */
    private PhoneToDialListener listener;

    /**
     * Which field the user last touched. The focus-loss handlers use these flags to pull focus
     * back to that field, and detach clears both.
     */
    private boolean phoneFocused;
    private boolean nameFocused;
    /**
     * Delay in milliseconds for the posted focus requests, so they run after the current touch or
     * focus event has been handled.
     */
    private final long delayMillis = 200;


    public PhoneToDialView(Context context) {
        super(context);
        init();
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * Inflates the layout into this view and then wires it; bindViews has to run first because
     * every later setup step dereferences the bound views.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_phone_to_dial_view, this, true);

        bindViews();
        setupNameLayout();
        setupPhoneInput();

        setupFocusListeners();

        setupPhoneEditorAction();
        setupNameEditorAction();

        setupClearNameButton();

        // The watcher is only created here and attached in onAttachedToWindow, so name edits reach
        // the order only while attached.
        if (nameWatcher == null) {
            nameWatcher = getNameChangeWatcher();
        }
    }


    private void bindViews() {
        titleView = findViewById(R.id.view_title);

        phoneLayout = findViewById(R.id.other_number_layout);
        phoneInput = findViewById(R.id.other_number);
        clearPhoneButton = findViewById(R.id.clear_phone);
        choosePhoneButton = findViewById(R.id.choose_contacts_phone);

        nameLayout = findViewById(R.id.other_name_layout);
        nameInput = findViewById(R.id.other_name);
        clearNameButton = findViewById(R.id.clear_name);

        familyTitleView = findViewById(R.id.family_members_title);
        familyMembersLayout = findViewById(R.id.family_members);
        familyMembersGroup = findViewById(R.id.family_members_group);
    }

    private void setupNameLayout() {
        nameLayout.setHelperText(getResources().getText(R.string.other_name_helper_text));
        nameLayout.setHint(R.string.other_name_hint);
    }

    private void setupClearNameButton() {
        clearNameButton.setOnClickListener(this::onClearNameClick);
    }


    /**
     * Moves the cursor to the end of any text already present so typing appends to it.
     */
    private void setupPhoneInput() {
        MaskFormatWatcher maskedPhoneWatcher = createPhoneMaskWatcher();
        maskedPhoneWatcher.installOn(phoneInput);

        if (phoneInput.getText() != null) {
            phoneInput.setSelection(phoneInput.getText().length());
        }
    }

    /**
     * The mask is built from the auth token with PHONE_PREFIX_FROM replaced by PHONE_PREFIX_TO.
     * Without a token, PredefinedSlots.RUS_PHONE_NUMBER is used instead.
     */
    private MaskFormatWatcher createPhoneMaskWatcher() {
        String token = AuthManager.getInstance().getAuthToken();

        Slot[] arrayResult =
                token == null ? PredefinedSlots.RUS_PHONE_NUMBER :
                        new PhoneNumberUnderscoreSlotsParser().parseSlots(token.replace(AuthProviderKeys.PHONE_PREFIX_FROM,
                                AuthProviderKeys.PHONE_PREFIX_TO));

        // A terminated mask accepts no input past its last slot, so the phone cannot grow longer
        // than the template.
        MaskFormatWatcher maskedPhoneWatcher = new MaskFormatWatcher(MaskImpl.createTerminated(arrayResult));

        final AuthManager auth = AuthManager.getInstance();

        maskedPhoneWatcher.setCallback(new FormattedTextChangeListener() {

            @Override
            public void onTextFormatted(FormatWatcher ignored, String textPhone) {
                // Runs after every formatting pass. The trimmed text is encoded first, because
                // validity is checked on the encoded form together with the registration
                // parameters.
                final String encodedPhone = auth.encodePhone(textPhone.trim());
                final String hashLogin = auth.getHashedToken();
                final String token = auth.getAuthToken();
                // Hints change only when there is both text and an auth token; otherwise the
                // current helper or error text stays. Text equal to getHashedToken counts as
                // empty.
                if (!TextUtils.isEmpty(textPhone)) {
                    if (!TextUtils.isEmpty(token)) {
                        if (textPhone.equals(hashLogin)) {
                            showEmptyPhoneHint();
                        } else if (auth.isPhoneNumberValid(encodedPhone, auth.getRegistrationParams())) {
                            showValidPhoneHint();
                        } else {
                            showInvalidPhoneError(textPhone);
                        }
                    }
                }

                // phoneToDial is updated on every pass, even when no hint changed, and the family
                // checks are then recomputed from it.
                phoneToDial = encodedPhone;
                updateEmployeeChecks();
            }

            @Override
            public boolean beforeFormatting(String maskedPhone, String originPhone) {
                // Returning false lets each formatting pass proceed.
                return false;
            }
        });

        return maskedPhoneWatcher;
    }

    private void setupPhoneEditorAction() {
        phoneInput.setOnEditorActionListener(this::onPhoneEditorAction);
    }

    private void setupNameEditorAction() {
        nameInput.setOnEditorActionListener(this::onNameEditorAction);
    }

    private void setupFocusListeners() {
        phoneInput.setOnTouchListener(this::onPhoneTouch);
        nameInput.setOnTouchListener(this::onNameTouch);
        nameInput.setOnFocusChangeListener(this::onNameFocusChange);
    }

    /**
     * Done notifies the listener and is consumed; any other action returns false so the platform
     * handles it.
     */
    private boolean onPhoneEditorAction(TextView ignored, final int actionId, KeyEvent ignored2) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                if (listener != null) {
                    listener.onAdditionalViewDone();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Same handling as the phone field, so Done from either input reaches the listener the same
     * way.
     */
    private boolean onNameEditorAction(
            final TextView ignored,
            final int actionId,
            final KeyEvent ignored2
    ) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                if (listener != null) {
                    listener.onAdditionalViewDone();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Called only from refreshView, so the phone's focus-change handling, including the contacts
     * icon tint, is in place only after the first refresh while shown. Null views make it a no-op.
     */
    private void setupChoosePhoneButton(EditText phoneView, ImageButton chooseButton) {
        if (phoneView == null || chooseButton == null) return;

        chooseButton.setImageResource(R.drawable.ic_contacts_phone);
        phoneView.setOnFocusChangeListener((view, hasFocus) -> onPhoneFocusChange(chooseButton, view, hasFocus));
    }

    /**
     * Runs the permission request through the hosting activity; when the context is not a
     * PermissionsActivity, nothing is requested and the picker never opens.
     */
    private class ContactsPermissionHelper {

        private PermissionsActivity getPermissionsActivity() {
            Context context = getContext();
            if (context instanceof PermissionsActivity) {
                return (PermissionsActivity) context;
            } else {
                return null;
            }
        }

        private void requestPermission() {
            PermissionsActivity activity = getPermissionsActivity();
            if (activity == null) return;

            // Subscribed on an IO thread and observed on the main thread, so the result handler
            // may touch views; each request replaces the previous subscription in
            // contactsDisposable.
            contactsDisposable = activity.createContactsPermissionRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPermissionResult, this::logError);
        }

        private void onPermissionResult(Boolean granted) {
            // A grant goes back through launchContactPicker, which checks the permission again
            // before opening the picker; a denial does nothing.
            if (granted) {
                launchContactPicker();
            }
        }

        /**
         * A failed request is only logged; the picker stays closed.
         */
        private void logError(Throwable throwable) {
            ErrorLogger.getInstance().log(throwable);
        }
    }

    /**
     * checkCallingOrSelfPermission also counts the permission when this app itself holds it.
     */
    private boolean hasContactsPermission() {
        return getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The cast needs the view to sit in an AppCompatActivity. Without the permission, this only
     * starts the request and returns.
     */
    private void launchContactPicker() {
        Context context = getContext();

        if (!hasContactsPermission()) {
            new ContactsPermissionHelper().requestPermission();
            return;
        }

        // The pick action with this type asks the contacts provider for a single phone entry.
        Intent intent =
                new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone_v2");
        ((AppCompatActivity) context)
                .startActivityForResult(intent, CHOOSE_CONTACT_REQUEST_CODE);
    }

    private void onChoosePhoneClick(View view) {
        launchContactPicker();
    }


    /**
     * Runs before the field handles the touch and returns false, so normal tap handling still
     * happens. It marks the phone as the field to hold focus, opens the keyboard, and requests
     * focus again after delayMillis. Touches while detached are ignored.
     */
    private boolean onPhoneTouch(View view, MotionEvent motionEvent) {
        if (isAttachedToWindow()) {
            phoneFocused = true;
            nameFocused = false;
            postDelayed(this::requestPhoneFocus, delayMillis);
            onInputTouched(phoneInput);
        }
        return false;
    }

    // The keyboard opens for the touched field.
    private void onInputTouched(TextInputEditText input) {
        showKeyboard(input);
    }

    private void requestPhoneFocus() {
        phoneInput.requestFocus();
    }

    /**
     * Mirror of onPhoneTouch for the name field: it sets nameFocused and clears phoneFocused.
     */
    private boolean onNameTouch(View view, MotionEvent motionEvent) {
        if (isAttachedToWindow()) {
            phoneFocused = false;
            nameFocused = true;
            postDelayed(this::requestNameFocus, delayMillis);
            onInputTouched(nameInput);
        }
        return false;
    }

    private void requestNameFocus() {
        nameInput.requestFocus();
    }

    /**
     * When the name field loses focus while it is the last touched field, the phone is unfocused,
     * the name takes focus back at once, and it asks again after delayMillis.
     */
    private void onNameFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            if (nameFocused) {
                phoneInput.clearFocus();
                nameInput.requestFocus();
                postDelayed(this::requestNameFocusDelayed, delayMillis);
            }
        }
    }

    private void requestNameFocusDelayed() {
        nameInput.requestFocus();
    }

    private void requestPhoneFocusDelayed() {
        phoneInput.requestFocus();
    }

    /**
     * Tints the contacts icon with the accent colour while the phone has focus and with the
     * disabled colour otherwise. On focus loss while the phone is the last touched field, focus is
     * pulled back the same way as for the name.
     */
    private void onPhoneFocusChange(ImageButton chooseButton, View phoneView, boolean hasFocus) {
        Context context = getContext();

        int colorRes = hasFocus ? R.color.accent : R.color.accent_button_disabled_text_color;
        Drawable selectedDrawable =
                BitmapUtils.tintDrawable(context, R.drawable.ic_contacts_phone, colorRes);
        chooseButton.setImageDrawable(selectedDrawable);

        if (!hasFocus) {
            if (isAttachedToWindow()) {
                if (isAttachedToWindow()) {
                    if (phoneFocused) {
                        nameInput.clearFocus();
                        phoneInput.requestFocus();
                        postDelayed(this::requestPhoneFocusDelayed, delayMillis);
                    }
                }
            }
        }
    }

    /**
     * The error is switched off before the helper text is enabled, since the layout shows either
     * an error or helper text. If the phone was last touched, focus is requested again after
     * delayMillis.
     */
    private void showEmptyPhoneHint() {
        Context context = getContext();
        if (phoneLayout != null) {
            phoneLayout.setErrorEnabled(false);
            phoneLayout.setError(null);
            phoneLayout.setHelperTextEnabled(true);
            phoneLayout.setHelperText(context.getString(R.string.phone_to_dial_empty_hint));
            phoneLayout.setHelperTextColor(
                    AppCompatResources.getColorStateList(context, R.color.secondary_accent_color));

            if (phoneFocused) {
                postDelayed(this::focusPhoneAfterEmpty, delayMillis);
            }
        }
    }

    /**
     * Clears the helper text and shows an error formatted with computeHash of the typed phone.
     */
    private void showInvalidPhoneError(String userPhone) {
        Context context = getContext();
        if (phoneLayout != null) {
            phoneLayout.setHelperTextEnabled(false);
            phoneLayout.setHelperText(null);
            phoneLayout.setErrorEnabled(true);
            final int hash = AuthManager.getInstance().computeHash(userPhone);
            phoneLayout.setError(context.getString(R.string.phone_to_dial_error_hint, hash));

            if (phoneFocused) {
                postDelayed(this::focusPhoneAfterError, delayMillis);
            }
        }
    }

    /**
     * Same layout steps as the empty hint, but with the correct-number message.
     */
    private void showValidPhoneHint() {
        Context context = getContext();
        if (phoneLayout != null) {
            phoneLayout.setErrorEnabled(false);
            phoneLayout.setError(null);
            phoneLayout.setHelperTextEnabled(true);
            phoneLayout.setHelperText(context.getString(R.string.phone_to_dial_number_correct_hint));
            phoneLayout.setHelperTextColor(AppCompatResources.getColorStateList(context, R.color.secondary_accent_color));

            if (phoneFocused) {
                postDelayed(this::focusPhoneAfterValid, delayMillis);
            }
        }
    }

    /**
     * The three focusPhoneAfter methods are posted by the three hint methods, and each only
     * refocuses the phone.
     */
    private void focusPhoneAfterValid() {
        phoneInput.requestFocus();
    }

    private void focusPhoneAfterEmpty() {
        phoneInput.requestFocus();
    }

    private void focusPhoneAfterError() {
        phoneInput.requestFocus();
    }

    private void onClearNameClick(View view) {
        clearName();
    }

    /**
     * Writes null as the passenger into the order chosen by workMode, then empties the input.
     */
    private void clearName() {
        String name = null;

        if (workMode == UNCREATED_ORDER) {
            OrderFacade.getInstance().setPassengerName(name);
        } else if (workMode == CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setPassenger(name);
            }
        }

        // While attached, setText also runs nameWatcher, which pushes the now-empty text through
        // applyPassengerName before the next line sets the field to null.
        nameInput.setText(name);
        passengerName = name;
    }

    private void onClearPhoneClick(View view) {
        clearPhone();
    }

    /**
     * Clears the phone in the chosen order and puts the mask prefix back into the input. It also
     * clears the passenger name and every family check.
     */
    private void clearPhone() {
        String phone = null;

        if (workMode == UNCREATED_ORDER) {
            OrderFacade.getInstance().setPhoneToDial(phone);
        } else if (workMode == CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setPhoneToDial(phone);
            }
        }

        // resetPhoneHint sets the input text, which runs the mask callback and so updates
        // phoneToDial.
        if (phoneInput != null) {
            resetPhoneHint();
        }

        String name = null;
        nameInput.setText(name);
        passengerName = name;

        // passengerName is null here, so null is written as the passenger of the chosen order.
        applyPassengerName();
        uncheckEmployees();
    }

    /**
     * Only a client that is not an entity and whose info marks it as a family account for a super
     * user counts; no current client gives false.
     */
    private boolean isFamilyAccount() {
        final ClientInfoRepository repository = ClientInfoRepository.getInstance();
        final ClientInfo clientInfo = repository.getCurrentClient();
        if (clientInfo == null) {
            return false;
        }

        if (clientInfo.isEntityClientType()) {
            return false;
        }

        return clientInfo.isFamilyAccountForSuperUser();
    }

    /**
     * Checks the tapped view, unchecks every other one, then copies the employee's phone and name
     * into the inputs. A null employee or view leaves everything unchanged.
     */
    private void selectEmployee(final EmployeeCheckView checkedEmployeeView, ClientInfo.Employee selectedEmployee) {
        if (selectedEmployee == null) {
            return;
        }

        if (checkedEmployeeView == null) {
            return;
        }

        checkedEmployeeView.setChecked(true);
        checkedEmployeeView.refreshView();

        if (employeeViews != null && !employeeViews.isEmpty()) {
            for (EmployeeCheckView employeeView : employeeViews) {
                if (employeeView != checkedEmployeeView) {
                    employeeView.setChecked(false);
                    employeeView.refreshView();
                }
            }
        }

        // Setting the inputs runs the mask callback and the name watcher, so phoneToDial,
        // passengerName and the order follow, and the checks are recomputed by phone match.
        fillFromEmployee(selectedEmployee);
    }

    /**
     * The mask callback then runs on the empty text and updates phoneToDial from it.
     */
    public void clearPhoneInput() {
        phoneInput.setText(null);
    }

    /**
     * Returns the entered phone, or null when nothing beyond the empty mask was entered.
     */
    public String getPhoneNumber() {
        // Besides returning it, the call stores the re-encoded, trimmed value back in phoneToDial.
        final AuthManager auth = AuthManager.getInstance();

        if (phoneToDial != null) {
            final String prepareValue = phoneToDial.trim();
            phoneToDial = auth.encodePhone(prepareValue);

            // The comparison value is getHashedToken with every opening bracket removed, then
            // trimmed; an encoded phone equal to it gives null.
            final String hashLogin =
                    auth.getHashedToken().replaceAll("\\(", "");
            final String phoneHashString = hashLogin.trim();
            if (!TextUtils.isEmpty(phoneToDial) && phoneToDial.equals(phoneHashString)) {
                return null;
            }
            return phoneToDial;
        }

        return null;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    @Override
    public void refreshView() {
        // Does nothing unless this view and its ancestors are visible. Click listeners are bound
        // here rather than in init, and the window is switched to adjust-nothing so the keyboard
        // neither resizes nor pans it.
        if (isShown()) {
            clearPhoneButton.setOnClickListener(this::onClearPhoneClick);
            choosePhoneButton.setOnClickListener(this::onChoosePhoneClick);

            setupChoosePhoneButton(phoneInput, choosePhoneButton);

            setSoftInputAdjustNothing();

            // The phone is loaded before the name, and each setText runs that field's watcher.
            refreshPhone();
            refreshPassengerName();

            setDescriptionText();

            // The family list is rebuilt on every refresh, so its checks reflect the phone just
            // loaded.
            updateFamilyMembers();
        }
    }

    /**
     * Reloads both inputs from the chosen order without touching listeners, the window mode or the
     * family list, then re-syncs the checks with phoneToDial.
     */
    public void refreshFromModel() {
        refreshPhone();
        refreshPassengerName();
        updateEmployeeChecks();
    }

    /**
     * A missing order gives a null name, which empties the input.
     */
    private void refreshPassengerName() {
        if (workMode == UNCREATED_ORDER) {
            String passengerName = getPassengerName();
            this.passengerName = passengerName;
            nameInput.setText(passengerName);
        } else if (workMode == CREATED_ORDER) {
            String passengerName = getPassengerNameForCreatedOrder();
            this.passengerName = passengerName;
            nameInput.setText(passengerName);
        }
    }

    /**
     * An empty normalized phone puts the mask prefix into the input instead.
     */
    private void refreshPhone() {
        final String phoneAddress = AuthManager.getInstance().normalizePhone(getCallBackPhone());

        if (!TextUtils.isEmpty(phoneAddress)) {
            phoneInput.setText(phoneAddress);
        } else {
            resetPhoneHint();
        }
    }

    /**
     * For CREATED_ORDER this gives an empty string when there is no order, no phone, or a phone
     * equal to getStoredToken. For example, an order whose phone equals the stored token makes
     * refreshPhone show only the mask prefix.
     */
    private String getCallBackPhone() {
        if (workMode == UNCREATED_ORDER) {
            final UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
            if (order != null) {
                return order.getPhoneToDial();
            }
        } else if (workMode == CREATED_ORDER) {
            if (updatedOrder != null) {

                String userPhone = AuthManager.getInstance().getStoredToken();
                if (updatedOrder.getPhoneToDial() != null) {

                    if (!updatedOrder.getPhoneToDial().equals(userPhone)) {
                        return updatedOrder.getPhoneToDial();
                    } else {
                        return "";
                    }
                }
            }
        }

        return "";
    }

    private String getPassengerName() {
        final UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order != null) {
            return order.getPassengerName();
        }
        return null;
    }

    private String getPassengerNameForCreatedOrder() {
        if (updatedOrder != null) {
            return updatedOrder.getPassenger();
        }
        return null;
    }

    /**
     * Does nothing when getHashedToken returns null. The prefix is set as text, not as a hint, so
     * it passes through the mask callback.
     */
    private void resetPhoneHint() {
        if (phoneInput != null) {
            final String hint = AuthManager.getInstance().getHashedToken();
            if (hint != null) {
                // Keep the mask only up to and including the first opening bracket
                final String hintText = hint.replaceAll("\\(.*", "\\(");

                if (phoneInput != null) {
                    phoneInput.setText(hintText);
                    phoneInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.black));
                }
            }
        }
    }

    /**
     * Applies only when hosted by MainActivity, and undoes the adjust-nothing mode that
     * refreshView sets.
     */
    private void setSoftInputAdjustPan() {
        final Context context = getContext();
        if (context instanceof MainActivity) {
            ((AppCompatActivity) context).getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void setSoftInputAdjustNothing() {
        final Context context = getContext();
        if (context instanceof MainActivity) {
            ((AppCompatActivity) context).getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Shown only for family accounts with a non-empty employee list; the layout and employeeViews
     * are emptied before rebuilding, so repeated refreshes do not duplicate rows.
     */
    private void updateFamilyMembers() {
        List<ClientInfo.Employee> employeeList = getEmployeeList();
        boolean familyAccount = isFamilyAccount();

        if (familyAccount && employeeList != null) {
            familyMembersGroup.setVisibility(VISIBLE);
            familyTitleView.setText(R.string.select_family_member_title);

            familyMembersLayout.removeAllViews();
            employeeViews.clear();

            addEmployeeViews(employeeList);
        } else {
            familyMembersGroup.setVisibility(GONE);
        }
    }

    /**
     * No client or an empty list gives null, so callers test only for null; a null list from the
     * client also comes back as null.
     */
    private List<ClientInfo.Employee> getEmployeeList() {
        final ClientInfoRepository repository = ClientInfoRepository.getInstance();
        final ClientInfo clientInfo = repository.getCurrentClient();

        if (clientInfo == null) {
            return null;
        }

        final List<ClientInfo.Employee> employees = clientInfo.getEmployees();
        if (employees != null && employees.isEmpty()) {
            return null;
        }

        return employees;
    }

    /**
     * Clears focus left over from before attach, moves the cursor to the end, and starts listening
     * to name edits; detach removes the watcher, keeping one registration per attach.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        phoneInput.clearFocus();
        nameInput.clearFocus();

        if (phoneInput.getText() != null) {
            phoneInput.setSelection(phoneInput.getText().length());
        }

        nameInput.addTextChangedListener(nameWatcher);
    }

    @Override protected void onDetachedFromWindow() {
        // The contacts request is disposed one second later rather than now, so a permission
        // result arriving within that second still reaches onPermissionResult.
        new Handler().postDelayed(this::disposeContactsRequest, 1000L);

        if (nameWatcher != null) {
            nameInput.removeTextChangedListener(nameWatcher);
        }

        // The touch flags are cleared before clearFocus, so the focus-loss handlers fired by
        // clearFocus do not pull focus back.
        phoneFocused = false;
        nameFocused = false;
        phoneInput.clearFocus();
        nameInput.clearFocus();

        setSoftInputAdjustPan();
        super.onDetachedFromWindow();
    }

    private void disposeContactsRequest() {
        if (contactsDisposable != null) {
            if (!contactsDisposable.isDisposed()) {
                contactsDisposable.dispose();
            }
        }
    }

    /**
     * Each change stores the full text as passengerName and writes it to the chosen order; the
     * clear button is shown only while that name is non-empty.
     */
    private TextWatcher getNameChangeWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after
            ) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count
            ) {
                passengerName = s.toString();
                applyPassengerName();
            }

            @Override
            public void afterTextChanged(final Editable s) {
                clearNameButton.setVisibility(
                        !TextUtils.isEmpty(passengerName) ? VISIBLE : GONE);
            }
        };
    }

    /**
     * Without an order for the current mode, nothing is written.
     */
    private void applyPassengerName() {
        if (workMode == UNCREATED_ORDER) {
            UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
            if (order != null) {
                order.setPassengerName(passengerName);
            }
        } else if (workMode == CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setPassenger(passengerName);
            }
        }
    }

    public void setListener(PhoneToDialListener listener) {
        this.listener = listener;
    }

    public void setUpdatedOrder(final UpdatedOrder order) {
        this.updatedOrder = order;
    }

    public void setWorkMode(final MenuCommentView.WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * Removes every ellipsis character from the string resource before showing it as the title.
     */
    public void setDescriptionText() {
        String newDescriptionText =
                getResources().getString(R.string.menu_select_other_phone_desc);

        String removingText = "…";

        if (newDescriptionText.contains(removingText)) {
            newDescriptionText = newDescriptionText.replaceAll(removingText, "");
        }

        titleView.setText(newDescriptionText);
    }

    private void fillFromEmployee(ClientInfo.Employee employee) {
        if (employee != null) {
            phoneInput.setText(employee.getPhone());
            nameInput.setText(employee.getName());
        }
    }

    /**
     * Skipped while phoneToDial is null or empty, so an empty phone leaves the checks as they are;
     * otherwise each view is checked exactly when its phone equals phoneToDial, ignoring case.
     */
    private void updateEmployeeChecks() {
        if (phoneToDial != null && !phoneToDial.isEmpty()) {
            if (employeeViews != null && !employeeViews.isEmpty()) {
                for (EmployeeCheckView employeeCheckView : employeeViews) {
                    employeeCheckView.setChecked(employeeCheckView.getPhone().equalsIgnoreCase(phoneToDial));
                    employeeCheckView.refreshView();
                }
            }
        }
    }

    private void uncheckEmployees() {
        if (employeeViews != null && !employeeViews.isEmpty()) {
            for (EmployeeCheckView employeeCheckView : employeeViews) {
                employeeCheckView.setChecked(false);
                employeeCheckView.refreshView();
            }
        }
    }

    private void onEmployeeClick(final EmployeeCheckView employeeCheckView, final ClientInfo.Employee employee, final View employeeView) {
        selectEmployee(employeeCheckView, employee);
    }

    /**
     * A null phoneToDial leaves every new view unchecked, because equalsIgnoreCase with null is
     * false. Each view goes both into the layout and into employeeViews.
     */
    private void addEmployeeViews(final List<ClientInfo.Employee> employeeList) {
        if (employeeList == null || employeeList.isEmpty()) {
            return;
        }

        for (ClientInfo.Employee employee : employeeList) {

            EmployeeCheckView employeeCheckView = new EmployeeCheckView(getContext());
            employeeCheckView.setEmployee(employee);

            employeeCheckView.setChecked(employee.getPhone().equalsIgnoreCase(phoneToDial));

            employeeCheckView.setOnClickListener(view -> onEmployeeClick(employeeCheckView, employee, view));

            familyMembersLayout.addView(employeeCheckView);
            employeeViews.add(employeeCheckView);
        }
    }

    /**
     * onAdditionalViewDone is fired by IME Done from either the phone field or the name field.
     */
    public interface PhoneToDialListener {

        void onAdditionalViewDone();
    }

    /** The typed phone and its hint are cleared. */
    public void reset() {
        clearPhoneInput();
        resetPhoneHint();
    }
}
