package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;

import java.util.Collections;

import app.crew.RoadEventTypeAdapter;
import app.dialogs2.DrawerListeners;

/**
 * The road event dialog of the map screens. Started at a map position it lists the kinds of road
 * event to place there (see DrawerListeners); given a road event it shows that event.
 */
public class RoadEventDialog extends DrawerListeners {

    /** What a screen that starts road events hears from the dialog. */
    public interface RoadEventListener extends DrawerListeners.DrawerListener {
    }

    private RoadEvent roadEvent;

    /** The event to show; with none set the dialog offers the kinds of event instead. */
    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (roadEvent == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        RoadEventTypeAdapter adapter = new RoadEventTypeAdapter();
        adapter.setRoadEventTypes(Collections.singletonList(roadEvent));

        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setView(list)
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .create();
    }
}
