package app.di.scoped;

import tj.a_2;

/**
 * Adds no members; it is the parameter and result type of SingletonProvider.of.
 */
public interface ScopedProvider extends a_2
{
}
