package app.di.singleton;

import tj.a_2;

/**
 * Declares nothing of its own; it is the type accepted and returned by SingletonProvider.of.
 */
public interface ScopedProvider extends a_2
{
}
