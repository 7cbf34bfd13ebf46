/*
 * Declares the family-member screen's contract: a display mode, the member and phone being edited,
 * the invite form with its payment choices and send button, the contact, selection and search
 * lists, and several progress indicators. Callbacks are Kotlin function types that return Unit, so
 * Java callers must return Unit.INSTANCE from them.
 */
package com.zenrenix.taxophone.ui.family;

import app.backpress.Callback;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import familymodels.FamilyMember;
import familymodels.PaymentSelection;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface FamilyMemberView {

  /**
   * Four modes, in declaration order MAIN, INVITE, EDIT, REQUEST; setDisplayMode takes one and
   * getDisplayMode returns one.
   */
  enum FamilyDisplayMode {
    MAIN,
    INVITE,
    EDIT,
    REQUEST;

    /**
     * Built once from values(), so it lists the four constants in declaration order.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
  }

  void setupTopBar(TopBarView actionBar, Callback backClickAction);

  /** The screen's name for setupTopBar. */
  default void setup(TopBarView actionBar, Callback backClickAction) {
    setupTopBar(actionBar, backClickAction);
  }
  void setDisplayMode(FamilyDisplayMode displayMode);
  void setTopBarTitle(String title);
  String getFamilyMemberPhone();
  void setFamilyMember(FamilyMember familyMember);
  FamilyMember getFamilyMember();
  void setInviteVisible(boolean inviteVisible);
  FamilyDisplayMode getDisplayMode();
  void setEditable(boolean editable);
  void showConfirm(String message, boolean isDelete, Function0<Unit> confirmAction);
  void setLoading(boolean loading);
  void clearSelection();
  /**
   * setContactsList and setSelectionList take their arguments in the same order: a Boolean
   * callback, then an enabled flag.
   */
  void setContactsList(Function1<? super Boolean, Unit> action, boolean enabled);
  void setSelectionList(Function1<? super Boolean, Unit> action, boolean enabled);
  /**
   * The ? super bounds let a callback over a supertype, such as Function1<Object, Unit>, be passed
   * for both the String callback and the Employee callback.
   */
  void setInviteContacts(List<ClientInfo.Employee> alreadyInvitedList, Function1<? super String, Unit> onInviteAction, Function1<? super ClientInfo.Employee, Unit> onScrollAction);
  void showInviteForm();
  /**
   * Thirteen positional arguments, five of them Strings and five booleans, mixed together.
   * Swapping two arguments of the same type compiles without error, so callers must keep this
   * exact order.
   */
  void setupInviteForm(Function1<? super PaymentSelection, Unit> handler, Function0<Unit> addFundsHandler, boolean isCashless, String paymentSubtitle, String paymentComment, String paymentAmount, boolean isCardsInclude, boolean isSberPay, boolean isCreateClient, List<CardForStorage> cards, boolean isBonusInclude, String bonusAmount, String cardCommission);
  void showError(String message);
  void setInviteMemberButtonState(boolean enable);
  void setSearchList(Function1<? super FamilyMember, Unit> action, String searchQuery);
  String getFamilyMemberName();
  void setCommonLoadProgress(boolean loading);
  void hideInviteForm();
  void setInviteMemberSendHandler(Function0<Unit> handler);
  void setSelectedItems(List<PaymentSelection> list);
  void setInviteMemberSendState(boolean enable);
  void showSendProgress();
  void hideSendProgress();
  ArrayList getSelectedItems();
  boolean isInviteValid();
  boolean isEditMode();
  void setPaymentSubtitle(String subtitle);
  void clearInviteForm();
  void setSendInviteButtonText(String text);
  void setSendEnabled(boolean enabled);

  /** Runs once the layout's views are bound. */
  void onBindLayout();

  /** Shows a placeholder row while the cards list is being refreshed. */
  void showUpdatingCards();

  void showInviteResult(boolean success);

  void dismissSnackbar();

  void setAddCardEnabled(boolean enabled);
}
