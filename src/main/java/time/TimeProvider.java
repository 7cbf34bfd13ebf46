package time;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreatedBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreatedBundleStateResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderParams;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.di2.TaxophoneHttpClientModule;
import app.network.HttpClientCreator;
import app.order.OrderFacade;
import geocoding.GeocoderApi;
import http.HttpConfig;
import io.reactivex.rxjava3.core.Single;
import locale.LocaleProvider;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Response;

/**
 * The time as the server sees it. Two things separate it from the device's clock: the server's
 * clock runs ahead or behind by serverTimeOffset seconds (taken from the Date header of the main
 * server's answer), and the service works in its own time zone (a TaxophoneTimeZone, offset in
 * minutes) while the device may be in another. "Server time" is a server wall-clock reading;
 * "local time" a device wall-clock reading of the same moment.
 */
public class TimeProvider {

    private static TimeProvider instance;

    /** Server clock minus device clock, in seconds. */
    private volatile long serverTimeOffset;

    /** The zone the service works in; the device's until one is known. */
    private volatile TaxophoneTimeZone timeZone;

    public static synchronized TimeProvider getInstance() {
        if (instance == null) {
            instance = new TimeProvider();
        }
        return instance;
    }

    public static TimeProvider provide() {
        return getInstance();
    }

    // --- Clock offset ---

    /** A name made from a moment, e.g. for a photo file: the date in the given pattern. */
    public String createName(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public long getServerTimeOffset() {
        return serverTimeOffset;
    }

    public long getTimeOffset() {
        return serverTimeOffset;
    }

    /**
     * Asks the main server for its clock (the Date header of its answer) and keeps the difference
     * to the device clock. Emits the server's current time.
     */
    public Single<Date> loadServerTime() {
        return Single.fromCallable(() -> {
            OkHttpClient client = new TaxophoneHttpClientModule(new HttpClientCreator("TAXOPHONE_API"))
                    .provideHttpClientBuilder().build();
            Request request = new Request.Builder().url(HttpConfig.getBaseUrl()).head().build();
            try (okhttp3.Response response = client.newCall(request).execute()) {
                Date serverDate = response.headers().getDate("Date");
                if (serverDate == null) {
                    throw new IllegalStateException("The server sent no Date header");
                }
                serverTimeOffset = (serverDate.getTime() - System.currentTimeMillis()) / 1000L;
                return serverDate;
            }
        });
    }

    // --- Zones ---

    private static int minutes(TaxophoneTimeZone zone) {
        return zone == null ? TaxophoneTimeZone.CURRENT.getOffset() : zone.getOffset();
    }

    private static Date shift(Date date, long millis) {
        return date == null ? null : new Date(date.getTime() + millis);
    }

    /** The wall-clock difference from the device's zone to the given one, in milliseconds. */
    private static long zoneShift(TaxophoneTimeZone to) {
        return (minutes(to) - TaxophoneTimeZone.CURRENT.getOffset()) * 60_000L;
    }

    /** The zone the service works in (the device's until a zone was requested). */
    public TaxophoneTimeZone getTimeZone() {
        TaxophoneTimeZone zone = timeZone;
        return zone != null ? zone : TaxophoneTimeZone.CURRENT;
    }

    public TaxophoneTimeZone getCurrentTimeZone() {
        return TaxophoneTimeZone.CURRENT;
    }

    /**
     * Asks the geo service for the time zone at the departure address of the order being made and
     * keeps it as the service's zone and as the order's departure zone.
     */
    public Single<TaxophoneTimeZone> requestTimeZone() {
        return Single.fromCallable(() -> {
            OrderFacade facade = OrderFacade.getInstance();
            if (facade.getDepartureAddress() == null) {
                return getTimeZone();
            }
            TaxophoneTimeZone zone = zoneAt(facade.getDepartureAddress());
            timeZone = zone;
            facade.getUncreatedOrder().setDepartureTimezone(zone);
            return zone;
        });
    }

    /** The time zone at the address's point, as the geo service answers it. */
    private static TaxophoneTimeZone zoneAt(Address address) {
        Response<?> response = GeocoderApi.getInstance().getTimezone(address.getLongitude(), address.getLatitude());
        if (response == null || !response.isSuccessful() || !(response.body() instanceof JsonObject)) {
            throw new IllegalStateException("The time zone request failed");
        }
        JsonObject body = (JsonObject) response.body();
        JsonElement data = body.has("data") ? body.get("data") : body;
        TaxophoneTimeZone zone = new Gson().fromJson(data, TaxophoneTimeZone.class);
        if (zone == null) {
            throw new IllegalStateException("The time zone answer is empty");
        }
        return zone;
    }

    /**
     * The zone at an order's departure (its first address), asked of the geo service; the
     * service's zone when the departure has no point or the request fails.
     */
    private TaxophoneTimeZone departureTimezone(List<AddressAfterCreating> addresses) {
        if (addresses == null || addresses.isEmpty() || !addresses.get(0).withCoordinates()) {
            return getTimeZone();
        }
        try {
            return zoneAt(addresses.get(0));
        } catch (IllegalStateException e) {
            return getTimeZone();
        }
    }

    public String formatTimeZone(TaxophoneTimeZone zone) {
        int offset = minutes(zone);
        char sign = offset < 0 ? '-' : '+';
        offset = Math.abs(offset);
        return String.format(Locale.US, "UTC%c%02d:%02d", sign, offset / 60, offset % 60);
    }

    /** The zone a bundle or an order departs in: the zone at its departure address. */
    public TaxophoneTimeZone getBundleTimezone(OrderBundle bundle) {
        return departureTimezone(bundle.getAddresses());
    }

    public TaxophoneTimeZone getCreatedBundleTimezone(CreatedBundle bundle) {
        return departureTimezone(bundle.getAddresses());
    }

    public TaxophoneTimeZone getOrderTimezone(CreatedOrder order) {
        return departureTimezone(order.getAddresses());
    }

    public TaxophoneTimeZone resolveDepartureTimezone(CreatedBundleStateResponse response) {
        return departureTimezone(response.getAddresses());
    }

    /** The device moment's wall clock in the given zone. */
    public Calendar toTimeZone(Date date, TaxophoneTimeZone zone) {
        return toCalendar(shift(date, zoneShift(zone)));
    }

    public Calendar toTimezone(Date date, TaxophoneTimeZone zone) {
        return toTimeZone(date, zone);
    }

    public Calendar toZoneCalendar(Date date, TaxophoneTimeZone zone) {
        return toTimeZone(date, zone);
    }

    public Calendar toZonedCalendar(Date date, TaxophoneTimeZone zone) {
        return toTimeZone(date, zone);
    }

    public Calendar getCalendarInTimeZone(Date date, TaxophoneTimeZone zone) {
        return toTimeZone(date, zone);
    }

    /** A wall-clock reading of the given zone turned back into the device's wall clock. */
    public Calendar dateFromServer(Date date, TaxophoneTimeZone zone) {
        return toCalendar(shift(date, -zoneShift(zone)));
    }

    public Calendar convertServerTimeToLocalTime(Date date, TaxophoneTimeZone zone) {
        return dateFromServer(date, zone != null ? zone : getTimeZone());
    }

    // --- Server and local readings ---

    /** Device wall clock to the service zone's wall clock (zones only). */
    public Date toServerZone(Date date) {
        return shift(date, zoneShift(getTimeZone()));
    }

    /** The service zone's wall clock to the device's (zones only). */
    public Date fromServerZone(Date date) {
        return shift(date, -zoneShift(getTimeZone()));
    }

    /** A device reading as the server's clock shows it at that moment. */
    public Date toServerTime(Date date) {
        return shift(toServerZone(date), serverTimeOffset * 1000L);
    }

    public Date convertLocalTimeToServer(Date date) {
        return toServerTime(date);
    }

    public Date dateForServer(Date date) {
        return toServerTime(date);
    }

    public Date toStoredTime(Date date) {
        return toServerTime(date);
    }

    /** A server reading as the device's clock shows that moment. */
    public Date toLocal(Date date) {
        return fromServerZone(shift(date, -serverTimeOffset * 1000L));
    }

    public Date toLocalTime(Date date) {
        return toLocal(date);
    }

    public Date toLocalDate(Date date) {
        return toLocal(date);
    }

    public Date toClientDate(Date date) {
        return toLocal(date);
    }

    public Date convert(Date date) {
        return toLocal(date);
    }

    public Date convertServerTimeToLocal(Date date) {
        return toLocal(date);
    }

    public Date convertToLocal(Date date) {
        return toLocal(date);
    }

    public Date adjustDate(Date date) {
        return toLocal(date);
    }

    /** A device reading corrected by the clock difference, in the device's zone. */
    public Date adjustCurrentDate(Date date) {
        return shift(date, serverTimeOffset * 1000L);
    }

    public Date adjust(Date date) {
        return adjustCurrentDate(date);
    }

    public Date toLocalZone(Date date) {
        return adjustCurrentDate(date);
    }

    // --- Now ---

    /** Now, in the service's zone when inServerZone, else on the device's corrected clock. */
    public Date getCurrentTime(boolean inServerZone) {
        Date now = new Date();
        return inServerZone ? toServerTime(now) : adjustCurrentDate(now);
    }

    public Date getCurrentDate(boolean inServerZone) {
        return getCurrentTime(inServerZone);
    }

    public Calendar now(boolean inServerZone) {
        return toCalendar(getCurrentTime(inServerZone));
    }

    public Single<Date> getCurrentTime() {
        return Single.fromCallable(() -> getCurrentTime(true));
    }

    public Single<Date> getTimeSingle() {
        return getCurrentTime();
    }

    /** Whether the order being made is a pre-order whose time has already passed. */
    public boolean isOrderTimeInPast() {
        UncreatedOrder order =
                OrderFacade.getInstance().getUncreatedOrder();
        if (order == null || !order.isPrior() || order.getDepartureTimeInDateFormat() == null) {
            return false;
        }
        Date nowInZone = toTimeZone(adjustCurrentDate(new Date()), order.getDepartureTimezone()).getTime();
        return order.getDepartureTimeInDateFormat().before(nowInZone);
    }

    // --- Calendars and formats ---

    public Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    public Calendar getCalendar(Date date) {
        return toCalendar(date);
    }

    /** The day of an order's date (yyyyMMdd) at its time of day (HHmmss); now for what cannot be read. */
    public Calendar getCalendar(String date, String time) {
        return getCalendar(parseOrNow(date, "yyyyMMdd"), time == null ? null : parseOrNow(time, "HHmmss"));
    }

    private static Date parseOrNow(String text, String pattern) {
        try {
            Date parsed = text == null ? null : new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
            return parsed != null ? parsed : new Date();
        } catch (java.text.ParseException e) {
            return new Date();
        }
    }

    /** The day of the first date at the time of day of the second. */
    public Calendar getCalendar(Date date, Date time) {
        Calendar result = toCalendar(date);
        if (time != null) {
            Calendar clock = toCalendar(time);
            result.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
            result.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
            result.set(Calendar.SECOND, clock.get(Calendar.SECOND));
            result.set(Calendar.MILLISECOND, 0);
        }
        return result;
    }

    public Date toDate(Calendar calendar) {
        return calendar == null ? null : calendar.getTime();
    }

    private static Locale locale() {
        Locale locale = LocaleProvider.getInstance().getLocale();
        return locale == null ? Locale.getDefault() : locale;
    }

    public String formatDate(Date date, String pattern) {
        if (date == null || pattern == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, locale()).format(date);
    }

    public String format(Date date, String pattern) {
        return formatDate(date, pattern);
    }

    /** Day, month and time; the year too when withYear. */
    public String formatDate(Date date, boolean withYear) {
        return formatDate(date, withYear ? "dd.MM.yyyy HH:mm" : "dd.MM HH:mm");
    }

    public String formatDateTime(Date date, boolean withYear) {
        return formatDate(date, withYear);
    }

    /**
     * The order's source time in its departure zone, as the server takes it: yyyyMMddHHmmss, or
     * without the seconds.
     */
    public String formatTimeInTaxophoneTimeZone(JaldaToOrderParams params, boolean withSeconds) {
        Date source = params.getSourceTime();
        Date inZone = toTimeZone(source, params.getDepartureTimezone()).getTime();
        SimpleDateFormat format = new SimpleDateFormat(withSeconds ? "yyyyMMddHHmmss" : "yyyyMMddHHmm", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(inZone);
    }
}
