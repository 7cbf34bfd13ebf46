package app.dialogs2;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;

import app.crew.RoadEventTypeAdapter;
import debug.DebugSettings;
import dialogs.BaseDialogFragment;

/**
 * Starts a road event at a map position: lists the kinds of road event the debug settings offer.
 * Picking a kind, or closing the list, ends the flow and the host puts its map back.
 * Sending the event to a server is not part of this dialog: no request for it exists.
 */
public class DrawerListeners extends BaseDialogFragment {

    /** What the host hears from the flow; each callback is optional. */
    public interface DrawerListener {
        default void onOrderFinished() {
        }

        default void onError(int messageRes) {
        }

        /** The flow is over; the host restores the map. */
        default void onReset() {
        }
    }

    private DrawerListener listener;
    private MapGeoPosition position;

    public void setListener(DrawerListener listener) {
        this.listener = listener;
    }

    /** Where on the map the event is placed; null when the press was off the map. */
    public void setPosition(MapGeoPosition position) {
        this.position = position;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Object> types = DebugSettings.getInstance().getRoadEvents();
        RoadEventTypeAdapter adapter = new RoadEventTypeAdapter();
        adapter.setRoadEventTypes(types);
        adapter.setOnItemClickListener(index -> dismissAllowingStateLoss());

        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setView(list)
                .setNegativeButton(R.string.app_cancel, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            if (position == null) {
                listener.onError(R.string.dialog_about_unable_to_cancel_order_title);
            }
            listener.onReset();
        }
    }
}
