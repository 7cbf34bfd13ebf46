/*
 * Single-method contract that receives a DoubleGisApiFactory to inject members into.
 */
package app.di;

import doublegis.DoubleGisApiFactory;

public interface EventInjector {
    void injectMembers(DoubleGisApiFactory doubleGisApiFactory);
}
