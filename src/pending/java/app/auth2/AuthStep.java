package app.auth2;

/**
 * Reordering these constants changes their ordinals and the order of values().
 */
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

  private static final yj.a_2 lookup = yj.b_2.a(values());
}
