/*
 * Shows crew types as partner cards in a RecyclerView: each card shows the type's name and its
 * image, which Glide loads center-cropped, rounded and sized to the card, with a progress bar
 * visible while the load runs. Card size and corner radius are read once from dimension resources
 * in the constructor. setItems only stores the list, and PartnerDiffCallback lets DiffUtil compare
 * an old and a new list by crew type id, then by image path and name ignoring case.
 */
package app.crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseRecyclerAdapter;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.Target;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import logging.ErrorLogger;

import java.util.List;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import androidx.recyclerview.widget.DiffUtil;
import com.bumptech.glide.Glide;

public class PartnerAdapter extends BaseRecyclerAdapter {

  private final Context context;
  private List items;
  private final boolean isSelectable = false;
  /**
   * Used as the corner radius for RoundedCorners, not as a layout margin.
   */
  private final int margin;
  private final int cardHeight;
  private final int cardWidth;

  public PartnerAdapter(Context context) {
    this.context = context;
    // getDimension returns pixels as a float, and the int cast drops the fractional part, for
    // example 12.75 becomes 12.
    margin = (int) context.getResources().getDimension(R.dimen.small_margin);
    cardHeight = (int) context.getResources().getDimension(R.dimen.partner_card_height);
    cardWidth = (int) context.getResources().getDimension(R.dimen.partner_card_width);
  }

  @Override
  public PartnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Inflated against the parent with attach false, so the row gets the parent's layout params
    // while RecyclerView adds the view itself.
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_pre_screen_partners, parent, false);
    return new PartnerViewHolder(v);
  }

  /**
   * Stores the reference without notifying, so the caller has to notify the adapter or dispatch a
   * DiffUtil result.
   */
  public void setItems(List items) {
    this.items = items;
  }

  @Override
  public int getItemCount() {
    return items != null ? items.size() : 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only ever creates PartnerViewHolder rows.
    bindItem((PartnerViewHolder) holder, position);
  }

  public void bindItem(PartnerViewHolder holder, int position) {
    holder.bindTypeContent((CrewType) items.get(position));
  }

  public List getItemsList() {
    return items;
  }

  /**
   * Kept non-static so that it can read the adapter's context, margin and card size.
   */
  public class PartnerViewHolder extends RecyclerView.ViewHolder {
    private final View clickableArea;
    private final ImageView image;
    private final TextView title;
    private final ProgressBar progressBar;

    private PartnerViewHolder(View itemView) {
      super(itemView);
      image = itemView.findViewById(R.id.item_partner_image);
      title = itemView.findViewById(R.id.item_partner_image_title);
      clickableArea = itemView.findViewById(R.id.pre_screen_address_clickable);
      progressBar = itemView.findViewById(R.id.image_load_wait_bar);

    }

    private void bindTypeContent(CrewType type) {
      // A null type binds nothing, so a recycled holder keeps showing the previous row's name and
      // image.
      if (type != null) {
        // The crew type id, not the row position, is what gets passed to setupItemView for the
        // clickable area.
        setupItemView(clickableArea, type.getCrewTypeId());

        loadImage(type);
        title.setText(type.getName());

      }
    }

    private void loadImage(CrewType type) {
      // Without an image path, no load starts; any earlier load and image are cleared.
      if (type.getImgPath() != null && !type.getImgPath().isEmpty()) {
        // The bar stays visible until one of the listener callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);

        // The transforms run in order: the image is center-cropped first, then its corners are
        // rounded with the margin as radius.
        RequestOptions requestOptions = new RequestOptions()
            .transform(new CenterCrop(), new RoundedCorners(margin));

        Glide.with(context)
            .load(type.getImgPath())
            .apply(requestOptions)
            .override(cardWidth, cardHeight)
            .listener(new RequestListener() {
              @Override
              public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target,
                               boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                // Returning false means the failure is not consumed, so Glide goes on with its own
                // failure handling for the target.
                return false;
              }

              @Override
              public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource,
                               boolean isFirstResource) {
                // The resource is cast to Drawable because the load is requested as a drawable
                // into an ImageView.
                return hideProgress((Drawable) resource, model, target, dataSource,
                    isFirstResource);
              }

              public boolean hideProgress(Drawable resource, Object model, Target target,
                                          DataSource dataSource, boolean isFirstResource) {
                // A failure while hiding the bar is logged instead of breaking the image delivery.
                try {
                  progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                  ErrorLogger.getInstance().logException(e);
                }

                // Returning false lets Glide go on to set the image into the view itself.
                return false;
              }
            })
            .into(image);
      } else {
        // Clearing cancels any load still running for this recycled view, so a slow earlier
        // request cannot later put a stale image into this card.
        Glide.with(context).clear(image);
        image.setImageDrawable(null);
        progressBar.setVisibility(View.GONE);
      }
    }

  }

  public static class PartnerDiffCallback extends DiffUtil.Callback {

    private final List oldList;
    private final List newList;

    public PartnerDiffCallback(List oldList, List newList) {
      this.oldList = oldList;
      this.newList = newList;
    }

    @Override
    public int getOldListSize() {
      return (oldList != null) ? oldList.size() : 0;
    }

    @Override
    public int getNewListSize() {
      return (newList != null) ? newList.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
      // A null list counts as size zero, so DiffUtil never asks for its items. The null checks
      // just make a null item compare as different.
      CrewType oldType = (oldList != null) ? (CrewType) oldList.get(oldItemPosition) : null;
      CrewType newType = (newList != null) ? (CrewType) newList.get(newItemPosition) : null;

      if (oldType != null && newType != null) {
        // Identity is the crew type id, so the same id found at different positions is reported as
        // a move rather than a removal and an insert.
        return oldType.getCrewTypeId().equals(newType.getCrewTypeId());
      }

      return false;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
      // DiffUtil calls this only for pairs where areItemsTheSame returned true, so both lists and
      // both items are non-null here.
      CrewType oldType = (CrewType) oldList.get(oldItemPosition);
      CrewType newType = (CrewType) newList.get(newItemPosition);

      // A null image path matches only another null path. Paths and names are compared ignoring
      // case, so "Logo.PNG" and "logo.png" count as equal and the card is not rebound.
      return (oldType.getImgPath() == null ? newType.getImgPath() == null
              : oldType.getImgPath().equalsIgnoreCase(newType.getImgPath()))
          && oldType.getName().equalsIgnoreCase(newType.getName());
    }
  }
}
