package app.extensions

/**
 * A presenter of an order screen; the topicsInstance extension is declared on it.
 */
interface OrderPresenter
