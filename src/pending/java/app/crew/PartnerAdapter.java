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

import adapterbase.BaseRecyclerAdapter;

import b3.e_2;
import b3.f_2;

import c3.h_2;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import errorlog.ErrorLogger;

import java.util.List;

import l2.a_2;

import n2.q_2;

import t2.l_2;
import t2.x0_2;

public class PartnerAdapter extends BaseRecyclerAdapter {

  private final Context context;
  private List items;
  private final boolean isSelectable = false;
  private final int margin;
  private final int cardHeight;
  private final int cardWidth;

  public PartnerAdapter(Context context) {
    this.context = context;
    // getDimension returns pixels as a float and the cast truncates, so 12.75 px becomes 12.
    margin = (int) context.getResources().getDimension(R.dimen.small_margin);
    cardHeight = (int) context.getResources().getDimension(R.dimen.partner_card_height);
    cardWidth = (int) context.getResources().getDimension(R.dimen.partner_card_width);
  }

  @Override
  public PartnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_pre_screen_partners, parent, false);
    return new PartnerViewHolder(v);
  }

  public void setItems(List items) {
    this.items = items;
  }

  @Override
  public int getItemCount() {
    return items != null ? items.size() : 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((PartnerViewHolder) holder, position);
  }

  public void bindItem(PartnerViewHolder holder, int position) {
    holder.bindTypeContent((CrewType) items.get(position));
  }

  public List getItemsList() {
    return items;
  }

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
      if (type != null) {
        // The crew type id is passed here, not the adapter position.
        initRootView(clickableArea, type.getCrewTypeId());

        loadImage(type);
        title.setText(type.getName());

      }
    }

    private void loadImage(CrewType type) {
      // Without an image path, no load starts and the progress bar is left as it was.
      if (type.getImgPath() != null && !type.getImgPath().isEmpty()) {
        progressBar.setVisibility(View.VISIBLE);

        f_2 requestOptions = new f_2()
            .s0(new l_2(), new x0_2(margin));

        com.bumptech.glide.b_2.u(context)
            .u(type.getImgPath())
            .a(requestOptions)
            .Z(cardWidth, cardHeight)
            .K0(new e_2() {
              @Override
              public boolean a(@Nullable q_2 e, Object model, h_2 target,
                               boolean isFirstResource) {
                // The progress bar is hidden in both callbacks.
                progressBar.setVisibility(View.GONE);
                return false;
              }

              @Override
              public boolean b(Object resource, Object model, h_2 target, a_2 dataSource,
                               boolean isFirstResource) {
                return hideProgress((Drawable) resource, model, target, dataSource,
                    isFirstResource);
              }

              public boolean hideProgress(Drawable resource, Object model, h_2 target,
                                          a_2 dataSource, boolean isFirstResource) {
                try {
                  // Exceptions while hiding the bar are logged and not thrown back into the load
                  // callback.
                  progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                  ErrorLogger.getInstance().logException(e);
                }

                return false;
              }
            })
            .I0(image);
      }
    }

  }

  /**
   * Compares two crew type lists: by crew type id for item identity, and by image path and name
   * for content. A null list counts as empty.
   */
  public static class PartnerDiffCallback extends androidx.recyclerview.widget.h_2.b_2 {

    private final List oldList;
    private final List newList;

    public PartnerDiffCallback(List oldList, List newList) {
      this.oldList = oldList;
      this.newList = newList;
    }

    @Override
    public int e() {
      return (oldList != null) ? oldList.size() : 0;
    }

    @Override
    public int d() {
      return (newList != null) ? newList.size() : 0;
    }

    @Override
    public boolean b(int oldItemPosition, int newItemPosition) {
      // A null type on either side never counts as the same item.
      CrewType oldType = (oldList != null) ? (CrewType) oldList.get(oldItemPosition) : null;
      CrewType newType = (newList != null) ? (CrewType) newList.get(newItemPosition) : null;

      if (oldType != null && newType != null) {
        return oldType.getCrewTypeId().equals(newType.getCrewTypeId());
      }

      return false;
    }

    @Override
    public boolean a(int oldItemPosition, int newItemPosition) {
      CrewType oldType = (CrewType) oldList.get(oldItemPosition);
      CrewType newType = (CrewType) newList.get(newItemPosition);

      // Both fields are compared ignoring case, so "Taxi" and "TAXI" count as equal content.
      return oldType.getImgPath().equalsIgnoreCase(newType.getImgPath())
          && oldType.getName().equalsIgnoreCase(newType.getName());
    }
  }
}
