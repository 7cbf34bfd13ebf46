package adapter;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the app's list adapters: one item click listener, reported with the value each row
 * binds (usually its position), and a fade-in for rows appearing for the first time.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final long ITEM_ANIMATION_DURATION = 300L;

    /** Told which row was clicked. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private ItemClickListener itemClickListener;
    private int lastAnimatedPosition = -1;

    public BaseRecyclerAdapter() {
        super();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public ItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }

    /**
     * Makes the row's view report the value to the item click listener when tapped. The listener
     * is read at tap time, so one set later still hears the tap.
     */
    protected void setupItemView(View view, int value) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(value);
            }
        });
    }

    /** Fades the row in the first time its position is shown; rows shown before stay as they are. */
    protected void setItemAnimation(View view, int position) {
        if (view == null || position <= lastAnimatedPosition) {
            return;
        }
        Animation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(ITEM_ANIMATION_DURATION);
        view.startAnimation(animation);
        lastAnimatedPosition = position;
    }

    /** Makes the row report its position when tapped and fades it in the first time it is shown. */
    protected void animateItem(View view, int position) {
        setupItemView(view, position);
        setItemAnimation(view, position);
    }

    /** Lets every row fade in again, as after the list is replaced. */
    protected void resetItemAnimation() {
        lastAnimatedPosition = -1;
    }
}
