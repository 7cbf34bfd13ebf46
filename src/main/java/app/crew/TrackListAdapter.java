/*
 * Shows the order's route as a list of addresses: departure first, arrival last and numbered stops
 * between, with a drag handle and an action button on each row. The action button removes a stop,
 * or on the last row asks the listener to add an address. In UNCREATED_ORDER mode any row can be
 * moved or removed. In CREATED_ORDER mode, OrderFacade flags and the emptiness of the last address
 * decide which rows can move or be removed, and row 0 is protected unless the order is editable.
 * Every edit changes the items list in place, notifies RecyclerView, then reports to
 * TrackListCallback. Drags are started through the TrackDragHelper given to setTouchHelper.
 */
package app.crew;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseRecyclerAdapter;

import app.analytics.Analytics;

import androidx.core.content.res.ResourcesCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;
import com.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import com.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

import dragdrop.DragViewHolder;
import dragdrop.ItemTouchAdapter;
import dragdrop.TrackDragHelper;

import java.util.Collections;
import java.util.List;

import app.order.OrderFacade;

public class TrackListAdapter extends BaseRecyclerAdapter implements ItemTouchAdapter {

  private final Context context;
  /**
   * Raw list of AddressBeforeCreating. setItems stores the caller's reference, and removals and
   * swaps change that same list, so the caller and getItemsList see every edit.
   */
  private List items;
  private TrackListCallback listener;

  @Nullable
  private Drawable selectedBackground;
  @Nullable
  private Drawable removeIcon;
  @Nullable
  private Drawable addIcon;
  /**
   * Read on every bind, but a holder's work mode is fixed from the mode in effect when the holder
   * was created.
   */
  private MenuTrackListView.Mode mode = MenuTrackListView.Mode.UNCREATED_ORDER;

  /**
   * Must be set before the user touches a drag handle, since onDragTouch calls it without a null
   * check.
   */
  private TrackDragHelper touchHelper;

  public void setTouchHelper(TrackDragHelper dragHelper) {
    this.touchHelper = dragHelper;
  }

  public interface TrackListCallback {
    void onAddressAdded();

    void onTrackChanged();

    void onTrackChangedWhileCreated();
  }

  public TrackListAdapter(Context context) {
    this.context = context;
  }

  @Override
  public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
    return new TrackViewHolder(v);
  }

  public void setItems(List items) {
    this.items = items;
  }

  public void setMode(MenuTrackListView.Mode mode) {
    this.mode = mode;
  }

  public void setListener(TrackListCallback listener) {
    this.listener = listener;
  }

  @Override
  public void onItemDismiss(int position) {
    // Swipe removal: in UNCREATED_ORDER any row can go. In CREATED_ORDER only rows after the first
    // can go, or row 0 too when the order is editable. In any other mode nothing happens.
    if (mode == MenuTrackListView.Mode.UNCREATED_ORDER) {
      //на экране создания заказа разрешаем удалять все автоматически
      items.remove(position);
      notifyItemRemoved(position);
      // The rows left are rebound too: their click listeners, stop numbers and roles follow the
      // new positions.
      notifyItemRangeChanged(0, items.size());
      if (listener != null) {
        // The stop-removed event is sent only when a listener is set, while the rating log below
        // is sent in either case.
        listener.onTrackChanged();
        sendStopRemoveEvent();
      }
      Analytics.getInstance().logRatingShown();
    } else if ((mode == MenuTrackListView.Mode.CREATED_ORDER && (position > 0 || canEditTrack()))) {
      items.remove(position);
      notifyItemRemoved(position);
      if (listener != null) {
        listener.onTrackChanged();
        listener.onTrackChangedWhileCreated();
      }
      Analytics.getInstance().logRatingShown();
    }
  }

  /**
   * Стоп был удален
   */
  private void sendStopRemoveEvent() {
    Analytics.getInstance().logEventWithParams("on_stop_remove_from_track", new Bundle());
  }

  @Override
  public void onItemMove(int fromPosition, int toPosition) {

    // Adjacent swaps shift every row in between. For example, moving 1 to 3 on [A, B, C, D] gives
    // [A, C, D, B], the same result as remove-and-insert, which matches notifyItemMoved.
    if (mode == MenuTrackListView.Mode.UNCREATED_ORDER) {
      //на экране создания заказа разрешаем двигать любые точки
      if (fromPosition < toPosition) {
        for (int i = fromPosition; i < toPosition; i++) {
          Collections.swap(items, i, i + 1);
        }
      } else {
        for (int i = fromPosition; i > toPosition; i--) {
          Collections.swap(items, i, i - 1);
        }
      }

      Analytics.getInstance().logPushTapped();
      notifyItemMoved(fromPosition, toPosition);
      if (listener != null) {
        listener.onTrackChanged();
        Analytics.getInstance().logEventWithParams("on_stop_move_from_track", new Bundle());
      }
    } else if (mode == MenuTrackListView.Mode.CREATED_ORDER && (
        (fromPosition != 0 && toPosition != 0) || (canEditTrack())
    )) {


      if (fromPosition < toPosition) {
        for (int i = fromPosition; i < toPosition; i++) {
          Collections.swap(items, i, i + 1);
        }
      } else {
        for (int i = fromPosition; i > toPosition; i--) {
          Collections.swap(items, i, i - 1);
        }
      }

      Analytics.getInstance().logPushTapped();
      notifyItemMoved(fromPosition, toPosition);
      if (listener != null) {
        listener.onTrackChanged();
      }
    }
  }

  @Override
  public int getItemCount() {
    return items != null ? items.size() : 0;
  }

  public void bindItem(TrackViewHolder holder, int i) {
    holder.bind((AddressBeforeCreating) items.get(i), i);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder itemholder, int i) {
    bindItem((TrackViewHolder) itemholder, i);
  }

  /**
   * Whole-order editability, which is distinct from the isTrackEditable flag read in the holder.
   */
  public boolean canEditTrack() {
    return OrderFacade.getInstance().isEditable();
  }

  public class TrackViewHolder extends RecyclerView.ViewHolder implements DragViewHolder {
    private final CompoundSimpleTextView addressView;
    private final ImageButton actionButton;
    private final View rootView;
    private final View backgroundView;

    public TrackViewHolder(View itemView) {
      super(itemView);
      addressView = itemView.findViewById(R.id.address_item);
      addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.TRACK_LIST);
      // The work mode is set once here, so changing the adapter mode later only affects holders
      // created afterwards.
      if (mode == MenuTrackListView.Mode.CREATED_ORDER) {
        addressView.setWorkMode(CompoundSimpleTextView.WorkMode.CREATED_ORDER);
      } else if (mode == MenuTrackListView.Mode.UNCREATED_ORDER) {
        addressView.setWorkMode(CompoundSimpleTextView.WorkMode.UNCREATED_ORDER);
      }
      actionButton = itemView.findViewById(R.id.action_button);
      rootView = itemView.findViewById(R.id.root);
      backgroundView = itemView.findViewById(R.id.background);
    }

    @Nullable
    private Drawable createSelectedBackground() {
      // Loaded through the application's resources, not the adapter context. An alpha of 30 out of
      // 255 makes a faint highlight.
      Drawable result = ResourcesCompat.getDrawable(TaxophoneApplication.instance().getResources(),
          R.drawable.track_address_selected_background,
          null);
      if (result != null) {
        result.setAlpha(30);
        return result;
      }
      return null;
    }

    private void setActionEnabled(boolean enabled) {
      actionButton.setEnabled(enabled);
      // A disabled button is shown at 30% opacity as well as being disabled.
      actionButton.setAlpha(enabled ? 1.0F : 0.3F);
    }

    private boolean hasPreviousStop(int position) {
      return position > 0;
    }

    private Drawable getAddIconForItem() {
      if (addIcon == null) {
        addIcon = BitmapUtils.createTintedDrawable(
            context,
            R.drawable.icon_add,
            R.color.accent,
            R.color.accent_darken
        );
      }
      return addIcon;
    }

    private View.OnClickListener createAddClickListener() {
      // Adding does not depend on position, so this listener captures nothing.
      return this::onAddClick;
    }

    private View.OnClickListener createStopClickListener(int position) {
      // The position is captured at bind time. After the list shifts it is out of date until the
      // row is rebound, and onRemoveClick checks its range before using it.
      return v -> onRemoveClick(position, v);
    }

    private Drawable getRemoveIconForItem() {
      if (removeIcon == null) {
        removeIcon = BitmapUtils.createTintedDrawable(
            context,
            R.drawable.ic_remove_addr,
            R.color.auth_view_toolbar_action_color,
            R.color.favorite_search_back_color
        );
      }
      return removeIcon;
    }

    private void updateActionButton(int position) {
      // In CREATED_ORDER the button is hidden only on an empty trailing address row while the
      // order is unsent and its track is editable. Every other row falls into the first branch.
      boolean isOrderSent = OrderFacade.getInstance().isOrderSent();
      boolean isTrackEditable = OrderFacade.getInstance().isTrackEditable();
      if (mode == MenuTrackListView.Mode.UNCREATED_ORDER) {
        setActionEnabled(true);
        actionButton.setVisibility(View.VISIBLE);

      } else if (mode == MenuTrackListView.Mode.CREATED_ORDER) {
        if (isOrderSent
            || !isTrackEditable
            || items == null
            || !((AddressBeforeCreating) items.get(items.size() - 1)).isEmptyAddress()
            || position != items.size() - 1) {

          if (OrderFacade.getInstance().isAddingStopsAllowed()) {
            // Enabled only when the row is a removable stop, meaning past row 0 and not empty. An
            // empty address row shows the button but disabled.
            setActionEnabled(isRemovableStop(position));

            // Row 0 uses INVISIBLE, which unlike GONE still takes its space in the layout.
            actionButton.setVisibility(hasPreviousStop(position) ? View.VISIBLE : View.INVISIBLE);

          } else {
            setActionEnabled(false);
            actionButton.setVisibility(View.GONE);
          }
        } else {
          actionButton.setVisibility(View.GONE);
          setActionEnabled(false);
          actionButton.setOnClickListener(null);
        }
      }

      // Listeners are set only for rows after the first. The last row adds an address, and the
      // rows between remove themselves by their bind-time position. Row 0's listener is cleared,
      // since its holder may carry the remove listener of a later row.
      if (position > 0) {
        if (position == items.size() - 1) {
          actionButton.setOnClickListener(createAddClickListener());
        } else {
          actionButton.setOnClickListener(createStopClickListener(position));
        }
      } else {
        actionButton.setOnClickListener(null);
      }
    }

    private void bindAddress(AddressBeforeCreating address, int position) {
      addressView.setInitialAddress(address);
      // Roles go by position. In a four-row list, row 0 is departure, rows 1 and 2 are stops
      // numbered 1 and 2, and row 3 is arrival. A one-row list matches the first branch and is
      // shown as departure only.
      if (position == 0) {
        //first
        addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
        actionButton.setImageDrawable(getRemoveIconForItem());
      } else if (position == items.size() - 1) {
        //last
        addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
        actionButton.setImageDrawable(getAddIconForItem());
      } else {
        addressView.setAddressType(AddressPresentationView.AddressType.STOP);
        addressView.setStopIndex(position);
        actionButton.setImageDrawable(getRemoveIconForItem());
      }
    }

    private void updateInteractable(int position) {
      // Only the departure row of a created order can be made non-interactive. Every other row is
      // always set interactive, because recycled holders may carry the old state.
      if (position == 0 && mode == MenuTrackListView.Mode.CREATED_ORDER) {
        if (!OrderFacade.getInstance().isEditable()) {
          addressView.makeNotInteractable();
        } else {
          addressView.setInteractable(true);
        }
      } else {
        addressView.setInteractable(true);
      }
    }

    private void updateDraggableView(AddressBeforeCreating address, int position) {
      boolean isOrderSent = OrderFacade.getInstance().isOrderSent();
      boolean isTrackEditable = OrderFacade.getInstance().isTrackEditable();

      if (mode == MenuTrackListView.Mode.UNCREATED_ORDER) {
        //на экране создания заказа разрешаем двигать любые точки, даже первую
        addressView.getDraggableView().setEnabled(true);
        addressView.getDraggableView().setVisibility(View.VISIBLE);
      } else if (mode == MenuTrackListView.Mode.CREATED_ORDER) {
        // Hides the handle on the empty trailing row of a two-row track whose order is unsent and
        // editable at both the track and the order level.
        if (!isOrderSent
            && isTrackEditable
            && items != null
            && ((AddressBeforeCreating) items.get(items.size() - 1)).isEmptyAddress()
            && position == items.size() - 1
            && canEditTrack()
            && items.size() == 2
        ) {
          addressView.getDraggableView().setEnabled(false);
          addressView.getDraggableView().setVisibility(View.GONE);
        } else if (position == 0) {
          // A lone departure row has nothing to swap with, so it gets no handle.
          if (items != null && items.size() == 1) {
            addressView.getDraggableView().setEnabled(false);
            addressView.getDraggableView().setVisibility(View.GONE);
          } else {
            // While the last address is still empty, no row in a created order can be dragged. For
            // [A, B, empty], all three handles are hidden, including row 0's.
            if (items != null && !((AddressBeforeCreating) items.get(
                items.size() - 1)).isEmptyAddress()) {
              addressView.getDraggableView().setEnabled(canEditTrack());
              addressView.getDraggableView().setVisibility(
                  canEditTrack() ? View.VISIBLE : View.GONE);
            } else {
              addressView.getDraggableView().setEnabled(false);
              addressView.getDraggableView().setVisibility(View.GONE);
            }
          }

        } else {
          if (items != null && !((AddressBeforeCreating) items.get(items.size() - 1)).isEmptyAddress()) {
            addressView.getDraggableView().setEnabled(true);
            addressView.getDraggableView().setVisibility(View.VISIBLE);
          } else {
            addressView.getDraggableView().setEnabled(false);
            addressView.getDraggableView().setVisibility(View.GONE);
          }
        }
      }

      // Attached in every mode. A disabled view does not pass touches to its OnTouchListener and a
      // GONE view gets none, so hidden or disabled handles cannot start a drag.
      addressView.getDraggableView().setOnTouchListener(this::onDragTouch);
    }

    private void onAddClick(View v) {
      if (listener != null) {
        listener.onAddressAdded();
      }
    }

    private void onRemoveClick(int position, View v) {
      // Row 0 is never removed this way, and a stale position past the end is ignored.
      if (position > 0 && position < items.size()) {
        items.remove(position);
        // A full refresh rebinds every row, so stop numbers, roles and the positions captured by
        // click listeners match the shortened list.
        notifyDataSetChanged();

        if (listener != null) {
          listener.onTrackChanged();
          if (mode == MenuTrackListView.Mode.CREATED_ORDER) {
            listener.onTrackChangedWhileCreated();
          }
        }

        // The analytics events are sent even when no listener is set.
        sendStopRemoveEvent();
        Analytics.getInstance().logRatingShown();
      }
    }

    private boolean onDragTouch(View v, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        touchHelper.startDrag(this);
      }

      // Returning false does not consume the event, so the handle's other touch handling still
      // runs.
      return false;
    }

    private boolean isRemovableStop(int position) {
      if (items == null) {
        return false;
      }

      if (position < 0 || position >= items.size()) {
        return false;
      }

      AddressBeforeCreating fullAddress = (AddressBeforeCreating) items.get(position);

      // Departure and empty addresses are never removable stops, whatever the order flags say.
      return position > 0
          && fullAddress != null
          && !fullAddress.isEmptyAddress();
    }

    @Override
    public void onDragFinished() {
      backgroundView.setBackgroundColor(Color.TRANSPARENT);
      // onItemMove only calls notifyItemMoved, which does not rebind rows. This full refresh, 250
      // ms after the drag ends, brings stop numbers, roles and captured positions in line with the
      // new order. The Handler is bound to the calling thread's looper.
      new Handler().postDelayed(TrackListAdapter.this::notifyDataSetChanged, 250);
    }

    @Override
    public void onDragStarted() {
      if (selectedBackground == null) {
        selectedBackground = createSelectedBackground();
      }
      if (selectedBackground != null) {
        // If the drawable cannot be loaded, the row gets no highlight and the drag still goes
        // ahead.
        backgroundView.setBackground(selectedBackground);
      }
    }

    void bind(AddressBeforeCreating address, int position) {
      // A null address leaves a recycled holder showing its previous row.
      if (address == null) {
        return;
      }
      // Roles and icons are set before the button and handle states. refreshContent runs last so
      // the view draws once with all of the values.
      bindAddress(address, position);
      updateActionButton(position);
      updateDraggableView(address, position);
      setupItemView(rootView, position);
      updateInteractable(position);

      addressView.refreshContent();
    }
  }

  /**
   * Each role's icon is rebuilt through BitmapUtils on its next bind. Rows already bound keep
   * their old drawables until they are rebound.
   */
  public void clearIcons() {
    removeIcon = null;
    addIcon = null;
  }

  /**
   * Returns the same list the adapter edits, not a copy.
   */
  public List getItemsList() {
    return items;
  }
}
