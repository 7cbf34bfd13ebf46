package tiles;

import android.content.Context;

import com.zenrenix.taxophone.TaxophoneApplication;

import org.osmdroid.config.Configuration;

import io.reactivex.rxjava3.core.Completable;

/**
 * Prepares the OpenStreetMap tiles before a map is shown: osmdroid's settings (tile cache,
 * download limits) are read from the app's "osmdroid" preferences.
 */
public class TileLoader {

    private static final String PREFERENCES = "osmdroid";

    private static TileLoader instance;

    public static synchronized TileLoader getInstance() {
        if (instance == null) {
            instance = new TileLoader();
        }
        return instance;
    }

    public Completable loadTiles() {
        return Completable.fromAction(() -> {
            Context context = TaxophoneApplication.instance();
            Configuration.getInstance().load(context, context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
        });
    }
}
