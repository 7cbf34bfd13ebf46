/*
 * Declares the screen side of the auth flow that the presenter drives: top bar setup, enable
 * switches for submit, repeat and code input, builders that show each step's screen, dialogs, and
 * accessors for the main buttons and the code input. The presenter passes behaviour in as Kotlin
 * Function0 and Function1 values, so user actions come back through those lambdas rather than
 * through methods on this interface. The default methods at the end only rename: each forwards its
 * arguments unchanged to setCodeText, setSubmitEnabled or setRepeatEnabled.
 */
package app.auth2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import agreements.AgreementsView;
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement;
import com.zenrenix.taxophone.ui.auth.models.CountryItem;
import app.backpress.Callback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface AuthView {

  /**
   * Takes both a back-press Callback and a TopBarView.Callback, either of which may be null; the
   * title arrives here as a plain int, while setTopBarTitle marks its id as a string resource.
   */
  void setupTopBar(@NonNull TopBarView topBarView, int stringRes, boolean visible, @Nullable Callback onBackListener, @Nullable TopBarView.Callback topBarCallback);

  void setTopBarTitle(@StringRes int resId);

  void setSubmitEnabled(boolean enabled);

  void setCodeInputState(boolean enabled);

  void updateAgreements(@Nullable List<UserAgreement> agreements, @Nullable Integer index);

  void setTimeToNextRequest(@Nullable SpannableStringBuilder timeToWait);

  void setBirthDay(@NonNull String day);

  /**
   * The Bitmap overload requires a value, while the Drawable overload below accepts null.
   */
  void setProfileImage(@NonNull Bitmap avatar);

  void setProfileImage(@Nullable Drawable avatar);

  void setRepeatEnabled(boolean enabled);

  void showInfoMessage(@NonNull String reason, @NonNull Function1<? super Boolean, Unit> onClick);

  void showOptionalEmailView(@NonNull Function0<Unit> onRegister);

  void showCountrySelectionView(@NonNull List<CountryItem> items, @NonNull Function1<? super Integer, Unit> selected);

  void showAgreements(@Nullable List<UserAgreement> items, @NonNull AgreementsView.AgreementListener listener, boolean darkTheme);

  void hideProgress();

  void showEmailConfirmationView(@NonNull String title, @NonNull Function0<Unit> onSubmit);

  void showInfoDialog(@NonNull String title, @NonNull Function0<Unit> onSubmit);

  /**
   * Takes thirteen arguments in a fixed positional order of titles, texts and callbacks of mixed
   * nullability; callers must match positions exactly, because neighbouring parameters share the
   * String or Function1 type and a swap still compiles.
   */
  void showAuthMultiChoiceView(
      @NonNull String title,
      @Nullable Function1<? super String, Unit> actionOne,
      @Nullable String textOne,
      @Nullable String textTwo,
      @NonNull Function1<? super String, Unit> actionTwo,
      @NonNull String textThree,
      @NonNull String textFour,
      @Nullable Function1<? super String, Unit> actionThree,
      @NonNull Function0<Unit> actionFour,
      @Nullable String textFive,
      @NonNull Function1<? super Boolean, Unit> actionFive,
      @Nullable String textSix,
      @NonNull Function0<Unit> cancelAction
  );

  void showResetPassInfoView(@NonNull String title, @NonNull String textOne, @NonNull Function0<Unit> actionOne, @NonNull Function0<Unit> actionTwo, @NonNull Function0<Unit> actionThree);

  void showAuthPhoneView(@NonNull String title, @NonNull String textOne, @NonNull Function1<? super String, Unit> actionOne, @NonNull String textTwo, @NonNull Function0<Unit> actionTwo);

  /**
   * The int argument is passed through as given; the last callback returns a Boolean rather than
   * Unit, so the view can get an answer back from the presenter.
   */
  void showAuthCodeView(
      @Nullable SpannableStringBuilder message,
      int magicValue,
      @NonNull Function1<? super String, Unit> actionOne,
      @NonNull Function0<Unit> actionTwo,
      @NonNull Function0<Unit> actionThree,
      @NonNull Function0<Boolean> onAction
  );

  void showAuthCodeResetPassView(
      @Nullable SpannableStringBuilder message,
      int magicValue,
      @NonNull Function1<? super String, Unit> onSubAction,
      @NonNull Function0<Unit> actionOne,
      @NonNull Function0<Boolean> actionTwo);

  void showAuthLoginView(
      @NonNull String title,
      @NonNull Function1<? super String, Unit> onFirstAction,
      @NonNull String hint,
      @NonNull Function1<? super String, Unit> onSecondAction,
      @NonNull String code,
      @Nullable Function1<? super String, Unit> onThirdAction,
      @Nullable Function0<Unit> onFourthAction,
      @NonNull Function0<Unit> onFifthAction,
      @Nullable String mail,
      @NonNull Function1<? super Boolean, Unit> onCancelable,
      boolean cancelable
  );

  /**
   * Parameter names here do not match their types (title is a callback, onFirstAction a String),
   * so callers must follow the declared types and positions, not the names.
   */
  void showAuthLoginPasswordView(
      @NonNull Function0<Unit> onSubAction,
      @Nullable String ignore,
      @NonNull String onFirstAction,
      @Nullable Function1<? super String, Unit> title,
      @NonNull String empty,
      @NonNull String mail,
      @NonNull String not,
      @NonNull Function1<? super String, Unit> onSelect,
      @NonNull String message,
      @Nullable Function1<? super String, Unit> layoutName,
      @NonNull String onCancelable,
      @Nullable Function0<Unit> onSecondAction,
      @NonNull Function0<Unit> onThirdAction,
      @NonNull Function0<Unit> onFourthAction,
      boolean onInflate,
      boolean onCancel
  );

  /**
   * These accessors are annotated non-null, so the presenter can use the returned buttons and
   * views directly.
   */
  @NonNull
  Button getAuthorizeActionButton();

  @NonNull
  Button getMailConfirmationActionButton();

  @NonNull
  View getRepeatButton();

  @NonNull
  View getCodeInputView();

  void setCodeText(@Nullable String code, @NonNull Function1<? super String, Unit> inputHandler);

  void showCodeBlocked(boolean blocked);

  void setSubtitles(@Nullable String subtitles, @Nullable Function0<Unit> onCityChange);

  void hideKeyboard();

  // The same two switches under the names the presenter's pieces use.
  default void setCodeInput(@Nullable String code, @NonNull Function1<? super String, Unit> inputHandler) {
    // Forwards both arguments unchanged to setCodeText.
    setCodeText(code, inputHandler);
  }

  /**
   * These three names share one effect: each forwards its flag unchanged to setSubmitEnabled, so
   * calling any of them overrides what the others set.
   */
  default void setWaitIndicatorVisible(boolean visible) {
    setSubmitEnabled(visible);
  }

  default void showResendTimer(boolean visible) {
    setSubmitEnabled(visible);
  }

  default void showCodeTimer(boolean visible) {
    setSubmitEnabled(visible);
  }

  /**
   * These four all forward their flag unchanged to setRepeatEnabled, so passing true to any of
   * them calls setRepeatEnabled(true).
   */
  default void setInputsLocked(boolean locked) {
    setRepeatEnabled(locked);
  }

  default void setWaitingState(boolean waiting) {
    setRepeatEnabled(waiting);
  }

  default void disableContinueView(boolean disabled) {
    setRepeatEnabled(disabled);
  }

  default void setRepeatBlocked(boolean blocked) {
    setRepeatEnabled(blocked);
  }

}
