/*
 * Enumerates eleven auth flow steps ending with UNKNOWN, and keeps a Kotlin EnumEntries list built
 * from values() in declaration order.
 */
package app.auth2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AuthStep {

  COUNTRY_SELECT,
  AUTHORIZE_PHONE,
  AUTHORIZE_LOGIN,
  CODE_CONFIRM,
  RESET_PASS_PHONE,
  RESET_PASS_CODE,
  RESET_PASS_INFO,
  MAIL_CONFIRM,
  MAIL_SUCCESS,
  PROFILE,
  UNKNOWN;

  private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());
}
