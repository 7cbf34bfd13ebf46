/*
 * Parses one two-address JSON with Gson into four order and bundle models and checks that each of
 * TimeProvider's four per-model methods gives the offset the geo service reports for the first
 * address; an order whose only address has a title but no coordinates gets getTimeZone's zone.
 */
package time;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.TaxophoneTestRunner;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreatedBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreatedBundleStateResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The zone an order or a bundle departs in: the one the geo service gives at its first address. */
@RunWith(TaxophoneTestRunner.class)
public class TimeProviderTest {

    /**
     * The first point's lat and lon are the ones the test queries from the geo service below.
     */
    private static final String TWO_CITIES = "{\"addresses\": [{\"lat\": 54.99, \"lon\": 73.37}, {\"lat\": 55.75, \"lon\": 37.62}]}";

    private static <T> T parse(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    @Test
    public void ordersAndBundlesTakeTheZoneOfTheirDepartureOrTheServicesWithoutAPoint() {
        AppDriver.launch();
        TimeProvider time = TimeProvider.getInstance();
        // The expected offset is fetched live, so the test holds whatever zone the service reports
        // for that point.
        int departure = AppDriver.server("geo/timezone?lat=54.99&lon=73.37", null).getAsJsonObject().get("offset").getAsInt();

        assertEquals(departure, time.getOrderTimezone(parse(TWO_CITIES, CreatedOrder.class)).getOffset());
        assertEquals(departure, time.getBundleTimezone(parse(TWO_CITIES, OrderBundle.class)).getOffset());
        assertEquals(departure, time.getCreatedBundleTimezone(parse(TWO_CITIES, CreatedBundle.class)).getOffset());
        assertEquals(departure, time.resolveDepartureTimezone(parse(TWO_CITIES, CreatedBundleStateResponse.class)).getOffset());
        // Compared as whole zone objects, not as offsets.
        assertEquals(time.getTimeZone(), time.getOrderTimezone(parse("{\"addresses\": [{\"title\": \"Centre\"}]}", CreatedOrder.class)));
    }
}
