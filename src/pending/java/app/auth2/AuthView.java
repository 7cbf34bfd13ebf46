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
import app.backpress.Callback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The callbacks are Kotlin functions, so Java lambdas passed here must return Unit.INSTANCE.
 */
public interface AuthView {

  void setupTopBar(@NonNull TopBarView topBarView, int stringRes, boolean visible, @NonNull Callback onBackListener, @NonNull TopBarView.Style style);

  void setTopBarTitle(@StringRes int resId);

  void setSubmitEnabled(boolean enabled);

  void setCodeInputState(boolean enabled);

  void selectCountry(@NonNull List<String> names, @Nullable Integer index);

  void setTimeToNextRequest(@NonNull SpannableStringBuilder timeToWait);

  void setBirthDay(@NonNull String day);

  /**
   * Calling setProfileImage with a literal null does not compile, because both overloads match.
   * Cast the argument to pick one.
   */
  void setProfileImage(@NonNull Bitmap avatar);

  void setProfileImage(@Nullable Drawable avatar);

  void setRepeatEnabled(boolean enabled);

  void showInfoMessage(@NonNull String reason, @NonNull Function1<? super Boolean, Unit> onClick);

  void showOptionalDialog(@NonNull Function0<Unit> onRegister);

  void showCountryList(@NonNull List<String> items, @NonNull Function1<? super Integer, Unit> selected);

  void showSelectionList(@NonNull List<String> items, @NonNull AgreementsView.AgreementListener listener, @NonNull String title);

  void hideProgress();

  void showConfirmation(@NonNull String title, @NonNull Function0<Unit> onSubmit);

  void showInfoDialog(@NonNull String title, @NonNull Function0<Unit> onSubmit);

  /**
   * Texts and actions are interleaved and many are Strings, so a swapped argument still compiles.
   * Keep the order exactly.
   */
  void showMultiChoiceDialog(
      @NonNull String title,
      @NonNull Function1<? super Integer, Unit> actionOne,
      @NonNull String textOne,
      @NonNull String textTwo,
      @NonNull Function1<? super Integer, Unit> actionTwo,
      @NonNull String textThree,
      @NonNull String textFour,
      @NonNull Function1<? super Integer, Unit> actionThree,
      @NonNull Function0<Unit> actionFour,
      @NonNull String textFive,
      @NonNull Function1<? super Integer, Unit> actionFive,
      @NonNull String textSix,
      @NonNull Function0<Unit> cancelAction
  );

  void showTwoChoiceDialog(@NonNull String title, @NonNull String textOne, @NonNull Function0<Unit> actionOne, @NonNull Function0<Unit> actionTwo, @NonNull Function0<Unit> actionThree);

  void showMessageWithActions(@NonNull String title, @NonNull String textOne, @NonNull Function1<? super Integer, Unit> actionOne, @NonNull String textTwo, @NonNull Function0<Unit> actionTwo);

  void showActionMessage(
      @NonNull SpannableStringBuilder message,
      int magicValue,
      @NonNull Function1<? super Integer, Unit> actionOne,
      @NonNull Function0<Unit> actionTwo,
      @NonNull Function0<Unit> actionThree,
      @NonNull Function0<Unit> onAction
  );

  void showClickableMessage(
      @NonNull SpannableStringBuilder message,
      int magicValue,
      @NonNull Function1<? super Integer, Unit> onSubAction,
      @NonNull Function0<Unit> actionOne,
      @NonNull Function0<Unit> actionTwo);

  /**
   * The final flag decides whether the dialog can be cancelled.
   */
  void showFormDialog(
      @NonNull String title,
      @NonNull Function1<? super String, Unit> onFirstAction,
      @NonNull String hint,
      @NonNull Function1<? super Integer, Unit> onSecondAction,
      @NonNull String code,
      @NonNull Function1<? super String, Unit> onThirdAction,
      @NonNull Function0<Unit> onFourthAction,
      @NonNull Function0<Unit> onFifthAction,
      @NonNull String mail,
      @NonNull Function1<? super Integer, Unit> onCancelable,
      boolean cancelable
  );

  /**
   * Several neighbouring parameters share a type, so match arguments by position and type rather
   * than by name.
   */
  void showLoginDialog(
      @NonNull Function0<Unit> onSubAction,
      @NonNull String ignore,
      @NonNull String onFirstAction,
      @NonNull Function1<? super Integer, Unit> title,
      @NonNull String empty,
      @NonNull String mail,
      @NonNull String not,
      @NonNull Function1<? super Integer, Unit> onSelect,
      @NonNull String message,
      @NonNull Function1<? super String, Unit> layoutName,
      @NonNull String onCancelable,
      @NonNull Function0<Unit> onSecondAction,
      @NonNull Function0<Unit> onThirdAction,
      @NonNull Function0<Unit> onFourthAction,
      boolean onInflate,
      boolean onCancel
  );

  /**
   * Implementations must always return a view, never null.
   */
  @NonNull
  Button getAuthorizeActionButton();

  @NonNull
  Button getMailConfirmationActionButton();

  @NonNull
  View getRepeatButton();

  @NonNull
  View getCodeInputView();

}
