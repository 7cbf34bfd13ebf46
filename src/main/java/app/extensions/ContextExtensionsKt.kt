/*
 * Gives OrderPresenter a shorthand property for the shared TopicsManager instance.
 */
package app.extensions

inline val OrderPresenter.topicsInstance: TopicsManager
    get() = TopicsManager.getInstance()
