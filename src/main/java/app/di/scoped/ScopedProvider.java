/*
 * Marker interface that adds nothing to javax.inject.Provider; SingletonProvider wraps it.
 */
package app.di.scoped;

import javax.inject.Provider;

public interface ScopedProvider extends Provider
{
}
