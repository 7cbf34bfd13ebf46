package app.di;

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import dagger.internal.Preconditions;
import modules.OrdersHistoryModule;

/**
 * Entry point for the OrdersHistoryActivity injector; the only path to a Builder is builder().
 */
public abstract class OrdersHistoryComponent {
    public static Builder builder() {
        return new Builder();
    }

    public abstract void inject(OrdersHistoryActivity ordersHistoryActivity);

    private static final class OrdersHistoryComponentImpl extends OrdersHistoryComponent {
        private final OrdersHistoryModule module;

        private OrdersHistoryComponentImpl(OrdersHistoryModule ordersHistoryModule) {
            this.module = ordersHistoryModule;
        }

        /**
         * Presenter and view come from the same module; nothing is cached, so each injection calls
         * the module again.
         */
        @Override
        public void inject(OrdersHistoryActivity ordersHistoryActivity) {
            ordersHistoryActivity.presenter = module.createOrdersHistoryRouter();
            ordersHistoryActivity.view = module.createOrderDetailsView();
        }
    }

    public static final class Builder {
        private OrdersHistoryModule module;

        private Builder() {
        }

        public Builder module(OrdersHistoryModule ordersHistoryModule) {
            this.module = Preconditions.checkNotNull(ordersHistoryModule);
            return this;
        }

        /**
         * Returns a new injector bound to the module held at this moment.
         */
        public OrdersHistoryComponent build() {
            Preconditions.checkBuilderRequirement(this.module, OrdersHistoryModule.class);
            return new OrdersHistoryComponentImpl(this.module);
        }
    }
}
