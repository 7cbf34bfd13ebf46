package app.photo;

import app.analytics.Analytics;

import com.zenrenix.taxophone.ui.photo_viewer.PhotoViewerPresenter;

import logging.ErrorLogger;

/**
 * The ErrorLogger goes into the field named errorLogger, assigned as given without any null check.
 */
public abstract class PhotoPresenterInjector {
  public static void setAnalytics(PhotoViewerPresenter photoViewerPresenter, Analytics analytics) {
    photoViewerPresenter.analyticsProvider = analytics;
  }

  public static void setErrorLogger(PhotoViewerPresenter photoViewerPresenter, ErrorLogger errorLogger) {
    photoViewerPresenter.errorLogger = errorLogger;
  }
}
