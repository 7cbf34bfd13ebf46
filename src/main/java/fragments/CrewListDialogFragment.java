/*
 * Shows the crews held by CrewRepository in a list dialog and turns a tap into the order's
 * selected crew. show creates a new dialog each time. onCreateDialog copies the repository's crews
 * into the dialog's own list, which the adapter displays and the click handler indexes, and
 * onDestroy disposes the adapter.
 */
package fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.ArrayList;
import java.util.List;

import app.crew.CrewListAdapter;
import app.order.OrderFacade;
import crews.CrewRepository;
import dialogs.BaseDialogFragment;

/**
 * The crews free for the order, as a dialog over the crew screen. A tap makes the crew the order's
 * selected crew, as a pick from the crew list tabs does, and closes the dialog.
 */
public final class CrewListDialogFragment {

    private CrewListDialogFragment() {
    }

    public static void show(FragmentManager fragmentManager, String tag) {
        new CrewListDialog().show(fragmentManager, tag);
    }

    /** The dialog itself. */
    public static class CrewListDialog extends BaseDialogFragment {

        private final List<CrewInfo> crews = new ArrayList<>();
        private CrewListAdapter adapter;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Cleared first so that a repeated onCreateDialog on the same instance does not list
            // the crews twice. An unloaded repository or a null list leaves it empty.
            crews.clear();
            CrewRepository repository = CrewRepository.getInstance();
            if (repository.isLoaded() && repository.getCrews() != null) {
                crews.addAll(repository.getCrews());
            }
            adapter = new CrewListAdapter();
            adapter.setCrews(crews);
            adapter.setOnItemClickListener(this::onCrewClicked);

            RecyclerView list = new RecyclerView(requireContext());
            list.setLayoutManager(new LinearLayoutManager(requireContext()));
            list.setAdapter(adapter);

            return new AlertDialog.Builder(requireContext())
                    .setView(list)
                    .setNegativeButton(R.string.app_cancel, null)
                    .create();
        }

        @Override
        public void onDestroy() {
            if (adapter != null) {
                // Disposed only if onCreateDialog ran and built an adapter.
                adapter.disposeAll();
            }
            super.onDestroy();
        }

        private void onCrewClicked(int position) {
            // Positions outside the copied list are ignored.
            if (position >= 0 && position < crews.size()) {
                CrewRepository.getInstance().setCrewSelectedFromList(true);
                OrderFacade.getInstance().setSelectedCrew(crews.get(position));
                // Allowing state loss lets the dismiss go through even after the host has saved
                // its state, where a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        }
    }
}
