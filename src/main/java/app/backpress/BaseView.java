package app.backpress;

/**
 * What every screen's view contract extends: the common type its presenter, router and module
 * hold it by.
 */
public interface BaseView {
}
