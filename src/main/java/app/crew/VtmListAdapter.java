/*
 * Shows company entries as RecyclerView rows, each with a name limited to three lines, a
 * background that marks selection, and a logo loaded by Glide. setVtms replaces the list and
 * redraws it. Each bind shows the row's progress bar and hides its logo, then starts a Glide load
 * whose listener hides the bar and shows the logo on success or failure; a failed load shows the
 * launcher icon. An entry with no icon path loads the launcher drawable through the same request.
 */
package app.crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.view.EllipsizedTextView;

import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.List;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class VtmListAdapter extends adapter.BaseRecyclerAdapter {

	private List vtms = new ArrayList();
	/**
	 * Glide requests made with the application context follow the application lifecycle, not any
	 * activity's.
	 */
	private final Context context;
	/**
	 * Both Glide override sides use this size, so logos are loaded into a square box.
	 */
	private final int iconSize;

	public VtmListAdapter() {
		context = TaxophoneApplication.instance();
		iconSize = (int) context.getResources().getDimension(R.dimen.company_icon_sie);
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero rows, but bindVtm still assumes a non-null list.
		return vtms != null ? vtms.size() : 0;
	}

	public void bindVtm(VtmViewHolder viewHolder, int position) {
		viewHolder.bind((VtmInfo) vtms.get(position), position);
	}

	@Override
	public VtmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_item_vtm, parent, false);
		return new VtmViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindVtm((VtmViewHolder) holder, position);
	}

	public void setVtms(List value) {
		vtms = value;
		notifyDataSetChanged();
	}

	class VtmViewHolder extends RecyclerView.ViewHolder {

		private final ViewGroup container;
		private final EllipsizedTextView nameView;
		private final ImageView logoView;
		private final ProgressBar progressBar;

		// Hides the progress bar once the logo has loaded or failed; on failure the launcher icon is shown.
		private RequestListener<Drawable> createLoadListener() {
			return new RequestListener<Drawable>() {

				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
					progressBar.setVisibility(View.GONE);
					logoView.setVisibility(View.VISIBLE);
					logoView.setImageResource(R.drawable.ic_launcher);
					// Returning false lets Glide go on to put its error drawable or result into
					// the target.
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					try {
						progressBar.setVisibility(View.GONE);
						logoView.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						ErrorLogger.getInstance().logException(e);
					}
					return false;
				}
			};
		}

		private void loadLogo(VtmInfo vtm) {
			// Without an icon path the launcher drawable itself is passed through Glide, so it
			// gets the same size, listener and cross-fade as a real logo.
			if (vtm.getIconsPath() == null || vtm.getIconsPath().isEmpty()) {
				Drawable crewImagePlaceholder = ContextCompat.getDrawable(context, R.drawable.ic_launcher);

				RequestBuilder<Drawable> request = Glide.with(context).load(crewImagePlaceholder)
						.override(iconSize, iconSize).listener(createLoadListener()).diskCacheStrategy(DiskCacheStrategy.NONE).fitCenter();
				request.transition(DrawableTransitionOptions.withCrossFade(250))
						.into(logoView);
			} else {

				RequestBuilder<Drawable> request = Glide
						.with(context)
						.load(vtm.getIconsPath())
						.override(iconSize, iconSize)
						.listener(createLoadListener())
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.fitCenter()
						.error(R.drawable.ic_launcher);
				request.transition(DrawableTransitionOptions.withCrossFade(250))
						.into(logoView);
			}
		}

		private void updateBackground(VtmInfo vtm) {
			if (vtm.isSelected())
				container.setBackgroundResource(R.drawable.large_rounded_border_background_selected);
			else
				container.setBackgroundResource(R.drawable.large_rounded_border_background_unselected);
		}

		VtmViewHolder(View view) {
			super(view);
			container = view.findViewById(R.id.item_vtm_view);

			nameView = view.findViewById(R.id.item_vtm_name);
			nameView.setMaxLines(3);

			logoView = view.findViewById(R.id.item_vtm_logo);
			progressBar = view.findViewById(R.id.vtm_icon_load_wait_bar);
		}

		void bind(VtmInfo vtm, int position) {
			nameView.setText(vtm.getCompanyName());
			updateBackground(vtm);
			progressBar.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the logo's space while the spinner shows; the load listener reverses
			// both changes.
			logoView.setVisibility(View.INVISIBLE);
			loadLogo(vtm);
			setupItemView(container, position);
		}
	}
}
