package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.payments.PaymentManager;

/** The facade's state, computed from the addresses it holds and the server's answers (the screens' calls, in their order). */
@RunWith(TaxophoneTestRunner.class)
public class OrderFacadeTest {

    private static AddressBeforeCreating place(String title, double lat, double lon) {
        AddressBeforeCreating address = new AddressBeforeCreating(title);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    /** The app started on a fresh order, the map centre's address (as the map hands it on) its departure. */
    private static OrderFacade orderFrom(AddressBeforeCreating departure) {
        AppDriver.launch();
        OrderFacade facade = OrderFacade.getInstance();
        facade.resetOrderState();
        facade.setCachedDepartureAddress(departure);
        return facade;
    }

    @Test
    public void routeDefinedAndOrderCreatableFollowTheAddresses() {
        AppDriver.launch();
        OrderFacade facade = OrderFacade.getInstance();
        facade.resetOrderState();
        assertFalse(facade.isAddressSet() || facade.isOrderCreatable() || facade.isRouteDefined());

        facade = orderFrom(place("Lenina 1", 54.9885, 73.369));
        assertTrue(facade.isAddressSet() && facade.isOrderCreatable());
        assertFalse(facade.isRouteDefined());

        UncreatedOrder order = facade.getUncreatedOrder();
        order.setDestinationAddress(new AddressBeforeCreating("Mira 5"));
        assertFalse(facade.isRouteDefined());
        assertFalse(facade.isStrictAddressesCheckPassed());
        assertEquals("Mira 5", facade.getStrictCheckAddresses());

        order.setDestinationAddress(place("Lermontova 20", 54.975, 73.395));
        assertTrue(facade.isRouteDefined() && facade.isStrictAddressesCheckPassed());
        facade.setOrderCreating(true);
        assertFalse(facade.isOrderCreatable());
        facade.setOrderCreating(false);
    }

    @Test
    public void aStopIsAddedAfterTheDestination() {
        OrderFacade facade = orderFrom(place("Lenina 1", 54.9885, 73.369));
        UncreatedOrder order = facade.getUncreatedOrder();
        order.setDestinationAddress(place("Gagarina 3", 54.983, 73.376));
        // ArrivalAddressViews adds an empty stop, then the address search fills the stop being edited.
        order.addDestinationAddress(null);
        facade.setRetryCount(order.getDestinationAddressesCount() - 1);
        order.setDestinationAddressAtIndex(place("Lermontova 20", 54.975, 73.395), Math.max(facade.getSelectedCrewGroup(), 0));
        assertEquals("Gagarina 3", order.getDestinationAddressAtIndex(0).getTitle());
        assertEquals("Lermontova 20", order.getDestinationAddressAtIndex(1).getTitle());

        // No crew type is chosen yet: every one is priced (the stop's index is no crew type).
        OrderPreliminaryInfo info = facade.calculatePreliminaryCost(order).blockingGet();
        assertEquals(3, info.getCostItem().size());
    }

    @Test
    public void theActiveOrderFollowsTheServersAnswers() {
        OrderFacade facade = orderFrom(place("Lenina 1", 54.9885, 73.369));
        facade.getUncreatedOrder().setDestinationAddress(place("Lermontova 20", 54.975, 73.395));
        PaymentManager.getInstance().getPaymentOptions().setUseCashless();
        facade.createOrder();
        AppDriver.settle();
        CreatedOrder order = facade.getActiveOrder();
        assertNotNull(order);
        long id = order.getOrderId();
        assertTrue(facade.isRestoringOrder() && facade.isCrewSearchActive());
        // The order being made is empty again: the estimate is the followed order's (its route, its crew type).
        assertEquals(order.getCrewGroupId(), facade.loadPreliminaryInfo(null).blockingGet().getCostItem().get(0).getCrewGroupId());
        assertFalse(facade.isOrderAccepted() || facade.hasCancellationPenalty());
        until(facade, facade::isOrderAccepted);
        assertTrue(facade.isCrewOnRoute() && !facade.hasCancellationPenalty());
        assertFalse(facade.isCrewSearchActive() || facade.hasActiveTrip() || facade.isActiveOrderEnded());

        // Opening it from the current orders keeps it while the order being made starts over.
        facade.selectOrder(id, false, false);
        facade.resetOrderState();
        assertEquals(id, facade.getActiveOrderId());

        facade.sendChatMessage("I am at the entrance", String.valueOf(id), null).blockingAwait();
        assertEquals(1L, (long) facade.loadMessagesSince(-1, id).blockingGet());

        until(facade, facade::hasActiveTrip);
        until(facade, facade::isActiveOrderEnded);
        assertEquals("finished", facade.observeOrderState(true, false).blockingFirst().getState());
        assertEquals("cashless", stored(id).get("pay_system").getAsString());

        facade.getUncreatedOrder().setDepartureAddress(place("Gagarina 3", 54.983, 73.376));
        facade.createOrder();
        AppDriver.settle();
        long second = facade.getActiveOrderId();
        OrderCancelReason reason = new OrderCancelReason();
        reason.setCustomReason("Plans changed");
        facade.setCancelReason(reason);
        facade.cancelOrder(second).blockingAwait();
        assertEquals("Plans changed", stored(second).get("abort_reason").getAsString());
    }

    /** Reloads the order followed (as the crew screen polls it) until the state holds. */
    private static void until(OrderFacade facade, java.util.function.BooleanSupplier state) {
        for (int i = 0; i < 100 && !state.getAsBoolean(); i++) {
            AppDriver.wait(250);
            facade.loadCurrentOrder().blockingGet();
        }
        assertTrue(state.getAsBoolean());
    }

    /** The order as the stand-in server keeps it (the ended ones are in the history). */
    private static JsonObject stored(long id) {
        for (JsonElement order : AppDriver.server("orders?type=history&order_id=" + id, null)
                .getAsJsonObject().getAsJsonArray("orders")) {
            return order.getAsJsonObject();
        }
        throw new AssertionError("no order " + id);
    }
}
