/*
 * Stores the given ErrorLogger in a SpecialOrderView's loggingProvider field.
 */
package app.injection;

import logging.ErrorLogger;

public abstract class ResourceInjector {
  public static void setErrorLogger(SpecialOrderView specialOrderView, ErrorLogger errorLogger) {
    specialOrderView.loggingProvider = errorLogger;
  }
}
