/*
 * Connects an ItemTouchHelper to an ItemTouchAdapter through a private callback. The callback
 * allows only vertical drags and no swipes, and forwards each move's two adapter positions to the
 * adapter. Rows that implement DragViewHolder are told when a drag is picked up (onDragStarted)
 * and when the row is let go (onDragFinished).
 */
package dragdrop;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the rows of a route be dragged up and down to reorder them (started from a row's handle
 * with startDrag); the adapter moves its items, and the row is told when the drag starts and ends.
 */
public class TrackDragHelper extends ItemTouchHelper {

    public TrackDragHelper(ItemTouchAdapter adapter) {
        super(new DragCallback(adapter));
    }

    private static final class DragCallback extends ItemTouchHelper.Callback {

        private final ItemTouchAdapter adapter;

        DragCallback(ItemTouchAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start from the row's handle only.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Up and down are the drag directions and 0 is the swipe direction, so rows never move
            // sideways.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source,
                              @NonNull RecyclerView.ViewHolder target) {
            adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            // Returning true tells ItemTouchHelper the move happened, so it goes on dragging from
            // the new position. The adapter must therefore have moved its item by then.
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            adapter.onItemDismiss(viewHolder.getAdapterPosition());
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // When a drag ends, this is called with a null holder and the idle state, which the
            // check skips; the end is reported from clearView instead.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof DragViewHolder) {
                ((DragViewHolder) viewHolder).onDragStarted();
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof DragViewHolder) {
                ((DragViewHolder) viewHolder).onDragFinished();
            }
        }
    }
}
