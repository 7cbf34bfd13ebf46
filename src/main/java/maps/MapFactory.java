package maps;

import android.content.Context;

import app.theme.MapModeBase;
import com.zenrenix.taxophone.view.view.map.maps.AbstractMapView;

/**
 * Builds the map of the crew screen, of the type chosen in the map settings, showing the order
 * being followed. Returns null when no map can be created.
 */
public class MapFactory extends MapModeBase {

    public AbstractMapView create(Context context, AbstractMapView.MapListener listener) {
        AbstractMapView view = createConfiguredMap(context, listener);
        if (view != null) {
            view.setListener(listener);
            view.setDisplayType(AbstractMapView.MapMode.UPDATE_ORDER);
            view.markMapReady();
        }
        return view;
    }

    @Override
    protected void configureMap(AbstractMapView.MapListener listener) {
        // The view is set up in create, once createConfiguredMap has returned it.
    }
}
