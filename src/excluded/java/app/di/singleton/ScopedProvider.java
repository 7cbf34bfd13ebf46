/*
 * Marker interface that adds nothing to javax.inject.Provider.
 */
package app.di.singleton;

import javax.inject.Provider;

public interface ScopedProvider extends Provider
{
}
