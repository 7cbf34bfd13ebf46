/*
 * Shows a list of crews as CrewInfoView rows in a RecyclerView, and provides a static
 * CrewInfoBinder helper that fills photo, crew-type icon, rating, arrival time and driver-name
 * views for a crew. setCrews replaces the list and redraws it. An empty list yields one
 * placeholder row, and binding that row clears Glide's memory cache instead of filling a view.
 * Every row view gets the adapter's CompositeDisposable, and disposeAll clears it. The binder's
 * async loaders ask CrewRepository for photo data on the io scheduler and handle the result on the
 * main thread. Base64 photo strings are decoded through Glide, with DriverImageKey or CarPhotoKey
 * as the signature, and errors are logged; an UnauthorizedException is also passed to
 * DialogsActivity when the context is one.
 */
package app.crew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors.UnauthorizedException;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.TaxophoneImageView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import com.bumptech.glide.load.MultiTransformation;
import logging.ErrorLogger;
import routes.RouteManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class CrewListAdapter extends adapter.BaseRecyclerAdapter {

	/**
	 * Car photo size in pixels, read once at class load from dimension resources and used as the
	 * Glide override size in loadCarPhoto; the application instance must exist before this class
	 * is first used.
	 */
	private static final int crewImageWidth;
	private static final int crewImageHeight;

	static {
		Context ctx = TaxophoneApplication.instance();
		crewImageWidth = (int) ctx.getResources().getDimension(R.dimen.crew_info_image_width);
		crewImageHeight = (int) ctx.getResources().getDimension(R.dimen.crew_info_image_height);
	}

	/**
	 * Raw list whose elements are cast to CrewInfo on bind; setCrews stores the caller's list
	 * itself and getCrews returns that same reference.
	 */
	private List crews = new ArrayList();
	/**
	 * The CrewViewHolder constructor hands this container to every CrewInfoView it builds, so
	 * disposeAll reaches whatever those views add to it.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Measured height of the most recently created row view; it stays 0 until onCreateViewHolder
	 * has run once.
	 */
	private int itemHeight;

	// An empty list still shows one placeholder row.
	@Override
	public int getItemCount() {
		if (crews.isEmpty()) {
			return 1;
		}
		return crews.size();
	}

	/**
	 * CompositeDisposable.clear disposes every held subscription but leaves the container open, so
	 * later binds can still add to it.
	 */
	public void disposeAll() {
		disposables.clear();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only ever creates CrewViewHolder instances.
		bindViewHolder((CrewViewHolder) holder, position);
	}

	public List getCrews() {
		return crews;
	}

	public int getItemHeight() {
		return itemHeight;
	}

	public void bindViewHolder(CrewViewHolder holder, int position) {
		// For the placeholder row of an empty list only position 0 arrives, and it is bound with
		// null instead of reading the list.
		holder.bind(crews.isEmpty() ? null : (CrewInfo) crews.get(position), position);
	}

	@Override
	public CrewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		CrewInfoView view = new CrewInfoView(parent.getContext());
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Passing the UNSPECIFIED constant as both specs measures the view with no size limit, so
		// itemHeight takes the row's natural height before it is attached.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		itemHeight = view.getMeasuredHeight();

		CrewViewHolder viewHolder = new CrewViewHolder(view);
		// Holders are not returned to the recycled pool, so rows scrolled back into view get a new
		// holder and view, and each new view measures itemHeight again.
		viewHolder.setIsRecyclable(false);
		return viewHolder;
	}

	/**
	 * The value must not be null, because getItemCount calls isEmpty on it.
	 */
	public void setCrews(List value) {
		crews = value;
		notifyDataSetChanged();
	}

	public class CrewViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Puts each row view into driver-choose mode and gives it the adapter's shared disposables
		 * before any bind.
		 */
		private CrewViewHolder(View itemView) {
			super(itemView);
			this.crewView = (CrewInfoView) itemView;
            this.crewView.setDriverChooseMode(true);
			this.crewView.setDisposables(disposables);
		}

		void bind(CrewInfo crew, int position) {

			if (crew != null) {
				this.crewView.setAvailableCrew(crew);
				// setupItemView runs only for real crews, never for the placeholder row.
				setupItemView(crewView, position);
			} else {
			    Context ctx = TaxophoneApplication.instance();
				// clearMemory drops Glide's in-memory bitmaps and must run on the main thread,
				// where RecyclerView binding happens.
				Glide.get(ctx).clearMemory();
			}
		}

		private final CrewInfoView crewView;
	}

    // Glide cache key for a driver's photo, derived from the driver's identity.
    static class DriverImageKey implements Key {

        /**
         * Single int that drives equals, hashCode and the disk cache key, so all three stay
         * consistent.
         */
        private final int hash;

        /**
         * Uses the driver name, or the phone if the name is empty, joined with the driver id; for
         * example, name "Ann" with id 7 hashes the string "Ann7".
         */
        DriverImageKey(CrewInfo crewInfo) {
            if( !TextUtils.isEmpty(crewInfo.getDriverName()) ) {
                hash = (crewInfo.getDriverName() + crewInfo.getDriverId()).hashCode();
            } else if( !TextUtils.isEmpty(crewInfo.getDriverPhone()) ) {
                hash = (crewInfo.getDriverPhone() + crewInfo.getDriverId()).hashCode();
            } else {
                // With no name or phone the key is random, so it matches no earlier key and that
                // driver's image is not reused from the cache.
                hash = UUID.randomUUID().toString().hashCode();
            }
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The buffer is 32 bytes: putInt writes the hash into the first 4 bytes in big-endian
            // order, and the other 28 stay zero, so only the hash sets the digest.
            messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof DriverImageKey && hash == ((DriverImageKey) obj).hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    // Glide cache key for a car photo, derived from the car number.
    static class CarPhotoKey implements Key {
        private final int hash;

        CarPhotoKey(CrewInfo crewInfo) {
            // Car photos of one car number share a key; an empty number gets a random key that
            // matches no other.
            if( !TextUtils.isEmpty(crewInfo.getCarNumber()) ) {
                hash = crewInfo.getCarNumber().hashCode();
            } else {
                hash = UUID.randomUUID().toString().hashCode();
            }
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CarPhotoKey && hash == ((CarPhotoKey) obj).hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Receives the photo string from the repository response as-is, which can be null or the text
     * "No photo".
     */
    public interface PhotoCallback{
        void onPhotoReady(String photoData);
    }

    /**
     * Binds crew data into views supplied by the caller; its methods touch views, so they must run
     * on the main thread, as the async loaders ensure by observing on it.
     */
    public static class CrewInfoBinder {
        private final CompositeDisposable disposables;
        private final Context context;
        /**
         * When set and a route is active, loadCrewIcon returns the fixed icon instead of one
         * chosen by crew type.
         */
        private boolean useDefaultIcon;

        public CrewInfoBinder(CompositeDisposable disposables, Context context) {
            this.disposables = disposables;
            this.context = context;
        }

        /**
         * Returns a bitmap in this order: the fixed icon 12 if useDefaultIcon is set and a route
         * is active; else the icon of the crew type with this id, falling back to the current crew
         * type; else null, which setImageBitmap shows as no image.
         */
        private Bitmap loadCrewIcon(int grpId) {
            if (useDefaultIcon && RouteManager.getInstance().isActive())
                return CrewType.get3DImage(12);

            CrewType crewType = CrewTypeRepository.getInstance().getCrewTypeById(grpId);
            if (crewType == null)
                crewType = CrewTypeRepository.getInstance().getCurrentCrewType();

            if (crewType != null)
                return CrewType.get3DImage(crewType.getCrewMapIconId());

            return null;
        }

        // Shows the loaded bitmap as a circular drawable.
        private BitmapImageViewTarget createImageTarget(ImageView view) {
            return new BitmapImageViewTarget(view) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    drawable.setCircular(true);
                    view.setImageDrawable(drawable);
                }
            };
        }

        /**
         * crew is the item that was requested and crewInfo is the repository's reply. The callback
         * gets the reply's photo and the spinner is hidden first. The crew-type icon with padding
         * is shown if the request item had no photo, or the reply's photo is null or "No photo";
         * otherwise the request item's own photo string is decoded.
         */
        private void bindCarPhoto(PhotoCallback photoCallback, ProgressBar progressBar, CrewInfo crew, ImageView carImage, CrewInfo crewInfo) {
            if( photoCallback != null )
                photoCallback.onPhotoReady(crewInfo.getCarPhoto());

            progressBar.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(crew.getCarPhoto())) {
                if (crewInfo.getCarPhoto() == null || crewInfo.getCarPhoto().equals("No photo")) {
                    carImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    carImage.setImageBitmap(loadCrewIcon(crew.getCrewGroupId()));
                    applyPlaceholderPadding(carImage, true);
                } else {
                    carImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    loadCarPhoto(crew.getCarPhoto(), carImage, crew);
                    applyPlaceholderPadding(carImage, false);
                }
            } else {
                carImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                carImage.setImageBitmap(loadCrewIcon(crew.getCrewGroupId()));
                applyPlaceholderPadding(carImage, true);
            }
        }

        /**
         * An UnauthorizedException is only passed on when the context is a DialogsActivity; every
         * error is logged.
         */
        private void handleCarInfoError(Throwable error) {
            if ((error instanceof UnauthorizedException) && (context instanceof DialogsActivity))
                ((DialogsActivity) context).handleUnauthorized();

            ErrorLogger.getInstance().logException(error);
        }

        /**
         * Same view logic as bindCarPhoto, then completes onComplete so its observers learn the
         * photo step finished; the error path in handleCarPhotoError does not complete it.
         */
        private void bindCarPhotoAndComplete(PhotoCallback photoCallback, ProgressBar progressBar, CrewInfo crew, ImageView carPhotoView,
                                             BehaviorSubject onComplete, CrewInfo crewInfo) {
            if( photoCallback != null )
                photoCallback.onPhotoReady(crewInfo.getCarPhoto());

            progressBar.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(crew.getCarPhoto())) {
                if (crewInfo.getCarPhoto() == null || crewInfo.getCarPhoto().equals("No photo")) {
                    carPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    carPhotoView.setImageBitmap(loadCrewIcon(crew.getCrewGroupId()));
                    applyPlaceholderPadding(carPhotoView, true);
                } else {
                    carPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    loadCarPhoto(crew.getCarPhoto(), carPhotoView, crew);
                    applyPlaceholderPadding(carPhotoView, false);
                }
            } else {
                carPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                carPhotoView.setImageBitmap(loadCrewIcon(crew.getCrewGroupId()));
                applyPlaceholderPadding(carPhotoView, true);
            }

            if( onComplete != null )
                onComplete.onComplete();
        }

        private void handleCarPhotoError(Throwable error) {
            if ((error instanceof UnauthorizedException) && (context instanceof DialogsActivity))
                ((DialogsActivity) context).handleUnauthorized();

            ErrorLogger.getInstance().logException(error);
        }

        /**
         * Decides from the reply's driver photo: a real photo loads the request item's driver
         * photo string through loadDriverPhoto, which hides the spinner itself; null, empty or "No
         * photo" shows the tinted driver icon centred. onComplete completes in every case that
         * reaches this method.
         */
        private void bindDriverPhotoAndComplete(PhotoCallback photoCallback, ImageView driverPhotoView, CrewInfo crew, ProgressBar progressBar,
                                                BehaviorSubject onComplete, CrewInfo crewInfo) {
            if( photoCallback != null )
                photoCallback.onPhotoReady(crewInfo.getDriverPhoto());

            if (!TextUtils.isEmpty(crewInfo.getDriverPhoto())) {
                if (!crewInfo.getDriverPhoto().equals("No photo")) {
                    driverPhotoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    loadDriverPhoto(driverPhotoView, crew.getDriverPhoto(), progressBar, crew);
                } else {
                    if( progressBar != null )
                        progressBar.setVisibility(View.GONE);
                    driverPhotoView.setScaleType(ImageView.ScaleType.CENTER);
                    driverPhotoView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_driver, R.color.picker_switch_color));
                }
            } else {
                if( progressBar != null )
                    progressBar.setVisibility(View.GONE);
                driverPhotoView.setScaleType(ImageView.ScaleType.CENTER);
                driverPhotoView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_driver, R.color.picker_switch_color));
            }

            if( onComplete != null )
                onComplete.onComplete();
        }

        private void handleDriverPhotoError(Throwable error) {
            if ((error instanceof UnauthorizedException) && (context instanceof DialogsActivity))
                ((DialogsActivity) context).handleUnauthorized();

            ErrorLogger.getInstance().logException(error);
        }

        private void applyPlaceholderPadding(ImageView imageView, boolean applyPadding) {
            if (imageView != null) {
                if (applyPadding) {
                    // The 7 dp inset is applied only around crew-type icons; photos get zero
                    // padding so they fill the view.
                    int padding = ScreenUtils.dpToPx(7);
                    imageView.setPadding(padding, padding, padding, padding);
                } else {
                    imageView.setPadding(0, 0, 0, 0);
                }
                // Requests a layout so the changed padding is measured and drawn.
                imageView.requestLayout();
            }
        }

        /**
         * Base64.decode runs on the calling thread before Glide starts and throws
         * IllegalArgumentException for malformed input. Glide scales the bitmap to the crew image
         * size, fits it, then rounds its corners by 15 px.
         */
        public void loadCarPhoto(String photo, final ImageView view, CrewInfo crew) {
			Glide.with(TaxophoneApplication.instance()).asBitmap().load(Base64.decode(photo, Base64.DEFAULT)).override(crewImageWidth, crewImageHeight).signature(new CarPhotoKey(crew))
                    .apply(new RequestOptions().transform(new MultiTransformation(new FitCenter(), new RoundedCorners(15)))).into(new CustomTarget() {
                 @Override
                 public void onResourceReady(Object bitmap, Transition transition) {
                     try {
                         Bitmap bmp = (Bitmap)bitmap;
                         // The bitmap is set directly and not through an ImageViewTarget, so the
                         // raw Object result is cast here; any exception is logged instead of
                         // thrown.
                         view.setImageBitmap(bmp);
                         if (view instanceof TaxophoneImageView) {
                             if (photo != null && !photo.isEmpty()) {
                                 ((TaxophoneImageView) view).setImage(photo);
                             }
                         }
                     } catch (Exception e) {
                         ErrorLogger.getInstance().logException(e);
                     }
                 }

                 @Override
                 public void onLoadCleared(Drawable d) {

                 }
             });
		}

		/**
		 * Hides the spinner before loading starts. A real photo string is centre-cropped by Glide
		 * and shown as a circular drawable through createImageTarget; null or "No photo" shows the
		 * tinted driver icon.
		 */
		public void loadDriverPhoto(ImageView imageView, String data, final ProgressBar pBar, CrewInfo crewInfo) {
            Drawable driverPhotoPlaceholder = CrewInfo.getDriverPhotoPlaceholder(context);

            if( pBar != null )
                pBar.setVisibility(View.GONE);

            if(data != null && !data.equals("No photo")) {
                if (imageView instanceof TaxophoneImageView) {
                    ((TaxophoneImageView) imageView).setImage(data);
                }
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				Glide.with(TaxophoneApplication.instance()).asBitmap().load(Base64.decode(data, Base64.DEFAULT)).signature(new DriverImageKey(crewInfo))
                        .centerCrop().placeholder(imageView.getDrawable() == null ? driverPhotoPlaceholder : null).into(createImageTarget(imageView));

            } else {
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_driver, R.color.picker_switch_color));
            }
        }

		/**
		 * The icon shows only when the repository has ratings enabled and this crew allows its
		 * rating; a rating of 4.0 gets the full icon and 3.9 the empty one. A null crew or view
		 * leaves everything unchanged.
		 */
		public void bindRating(CrewInfo crewInfo, ImageView ratingView) {
			if (crewInfo != null && ratingView != null) {
				if (CrewRepository.getInstance().isRatingEnabled() && crewInfo.shouldShowRating()) {
					ratingView.setVisibility(View.VISIBLE);
					if (crewInfo.getRating() >= 4.0) {
						ratingView.setImageDrawable(BitmapUtils.loadDrawable(context, R.drawable.icon_rating_full));
					} else {
						ratingView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_rating_empty));
					}
				} else {
					ratingView.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Unlike bindRating this ignores the repository flag. Hidden text uses INVISIBLE, so it
		 * keeps its space, and the colour is set even then: 4.0 or more uses the accent colour.
		 */
		public void bindRatingText(CrewInfo crewInfo, TextView ratingText) {
			if (crewInfo != null && ratingText != null) {
				if (crewInfo.shouldShowRating()) {
					ratingText.setText(crewInfo.getFormattedRating());
					ratingText.setVisibility(View.VISIBLE);
				} else {
					ratingText.setText(null);
					ratingText.setVisibility(View.INVISIBLE);
				}
				if (crewInfo.getRating() >= 4.0) {
					ratingText.setTextColor(ContextCompat.getColor(context, R.color.accent));
				} else {
					ratingText.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
				}
			}
		}

		/**
		 * With zero or negative hours the minutes are raised to at least 1, so hours 0 and minutes
		 * 0 gives "~" plus the minutes text for 1. Hours 2 and minutes 5 use the hours-and-minutes
		 * string.
		 */
		public String formatArrivalTime(CrewInfo crewInfo) {
			int hours = crewInfo.getSourceTimeHours();
			int minutes = crewInfo.getSourceMinutes();
			if (hours <= 0) {
				minutes = Math.max(minutes, 1);
			}
			String formattedTime;
			if (hours == 0) {
				formattedTime = context.getString(R.string.time_minutes_abbr, minutes);
			} else {
				formattedTime = context.getString(R.string.time_hours_minutes_abbr, hours, minutes);
			}

			return "~" + formattedTime;
		}

		/**
		 * Does nothing when disposables is null. The request runs on the io scheduler and its
		 * result binds on the main thread; adding the subscription lets the owner of disposables
		 * cancel it.
		 */
		public void loadCarPhotoAsync(CrewInfo crew, ImageView carPhoto, ProgressBar progressBar, PhotoCallback photoCallback) {
			if (disposables != null) {
				Disposable disposable = CrewRepository.getInstance().requestCarPhoto(crew)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(crewInfo -> bindCarPhoto(photoCallback, progressBar, crew, carPhoto, crewInfo), error -> handleCarInfoError(error));
				disposables.add(disposable);
			}
		}

		/**
		 * Uses requestCrewCarPhoto instead of requestCarPhoto and completes onComplete after a
		 * successful bind.
		 */
		public void loadCarPhotoWithCallbackAsync(CrewInfo crew, ImageView carPhoto, ProgressBar progressBar, BehaviorSubject onComplete, PhotoCallback photoCallback) {
			if (disposables != null) {
				Disposable disposable = CrewRepository.getInstance().requestCrewCarPhoto(crew)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(crewInfo -> bindCarPhotoAndComplete(photoCallback, progressBar, crew, carPhoto, onComplete, crewInfo), error -> handleCarPhotoError(error));
				disposables.add(disposable);
			}
		}

		/**
		 * Driver photo counterpart; the result is bound by bindDriverPhotoAndComplete, and errors
		 * go to handleDriverPhotoError.
		 */
		public void loadDriverPhotoAsync(ImageView driverPhotoView, CrewInfo crew, ProgressBar progressBar, BehaviorSubject onComplete, PhotoCallback photoCallback) {
			if (disposables != null) {
				Disposable disposable = CrewRepository.getInstance().requestDriverPhoto(crew)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(crewInfo -> bindDriverPhotoAndComplete(photoCallback, driverPhotoView, crew, progressBar, onComplete, crewInfo), error -> handleDriverPhotoError(error));
				disposables.add(disposable);
			}
		}

        /**
         * Must be set before the icon is bound, because loadCrewIcon reads it on each call.
         */
        public void setUseDefaultIcon(boolean useDefaultIcon) {
            this.useDefaultIcon = useDefaultIcon;
        }

        /**
         * Shows the crew-type icon with the same fit and 7 dp padding used for missing car photos.
         */
        public void bindCrewTypeIcon(ImageView iconView, int crewTypeId) {
            if (iconView != null) {
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iconView.setImageBitmap(loadCrewIcon(crewTypeId));
                applyPlaceholderPadding(iconView, true);
            }
        }

        /**
         * All three views must be non-null; each is emptied and hidden with GONE so it takes no
         * space.
         */
        public void clearDriverNameViews(TextView firstLineView, TextView secondLineView, TextView thirdLineView) {
            firstLineView.setText(null);
            secondLineView.setText(null);
            thirdLineView.setText(null);

            firstLineView.setVisibility(View.GONE);
            secondLineView.setVisibility(View.GONE);
            thirdLineView.setVisibility(View.GONE);
        }

        /**
         * A null crew clears all three lines; a null line array leaves the views as they were. One
         * to three lines fill that many views and hide the rest, and any other count, 0 or 4 for
         * example, clears them all.
         */
        public void bindMultiLineDriverName(CrewInfo crew, TextView firstLineView, TextView secondLineView, TextView thirdLineView) {
            if (crew == null) {
                clearDriverNameViews(firstLineView, secondLineView, thirdLineView);
                return;
            }

            String[] driverNameLines = crew.getMultiLineDriverName();
            if (driverNameLines != null) {
                switch (driverNameLines.length ) {
                    case 1:
                        firstLineView.setText(driverNameLines[0]);
                        secondLineView.setText(null);
                        thirdLineView.setText(null);
                        firstLineView.setVisibility(View.VISIBLE);
                        secondLineView.setVisibility(View.GONE);
                        thirdLineView.setVisibility(View.GONE);
                        break;
                    case 2:
                        firstLineView.setText(driverNameLines[0]);
                        secondLineView.setText(driverNameLines[1]);
                        thirdLineView.setText(null);
                        firstLineView.setVisibility(View.VISIBLE);
                        secondLineView.setVisibility(View.VISIBLE);
                        thirdLineView.setVisibility(View.GONE);
                        break;
                    case 3:
                        firstLineView.setText(driverNameLines[0]);
                        secondLineView.setText(driverNameLines[1]);
                        thirdLineView.setText(driverNameLines[2]);
                        firstLineView.setVisibility(View.VISIBLE);
                        secondLineView.setVisibility(View.VISIBLE);
                        thirdLineView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        clearDriverNameViews(firstLineView, secondLineView, thirdLineView);
                        break;
                }
            }
        }
    }
}
