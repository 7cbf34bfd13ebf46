package dragdrop;

/**
 * A row that shows when it is being dragged.
 */
public interface DragViewHolder {

    void onDragStarted();

    void onDragFinished();
}
