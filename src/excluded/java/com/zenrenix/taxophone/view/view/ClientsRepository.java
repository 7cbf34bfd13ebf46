/*
 * Declares an abstract class with no members, so it cannot be instantiated directly.
 */
package com.zenrenix.taxophone.view.view;

public abstract class ClientsRepository {
}
