/*
 * Lists the crews bidding in an auction, one row per entry of the list given to setCrews. Each
 * bind fills the crew card, wires the accept and reject buttons, starts an arc animation that
 * grows from the already elapsed share of the offer period to a full circle over the remaining
 * time, and starts a countdown timer. Button clicks and the end of the arc animation are reported
 * to the AuctionListener by position. The rows' countdown subscriptions, and the container handed
 * to each crew card, share timerManager, so refresh() stops them all at once.
 */
package app.crew;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.view.view.select_crew.ArcView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.TimerTextView;

import java.util.Date;
import java.util.List;

import adapter.BaseRecyclerAdapter;
import time.TimeProvider;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class AuctionDriversAdapter extends BaseRecyclerAdapter
{
    /**
     * Shared by every bound row: bindCrewInfo hands it to each CrewInfoView and bindTimer adds
     * each countdown subscription, so one clear() cancels them together.
     */
    private final CompositeDisposable      timerManager = new CompositeDisposable();
    /**
     * May be null, in which case getItemCount() reports zero rows; bind() checks it and the
     * position again before reading.
     */
    private List<CrewInfo> crews;
    private AuctionListener listener;


    /*
     * Override
     * */

    //region Override
    @Override
    public int getItemCount()
    {
        return crews != null ? crews.size() : 0;
    }
    //endregion


    /*
     * Getters
     * */

    //region Getters
    public List<CrewInfo> getCrews()
    {
        return crews;
    }
    //endregion


    /*
     * public methods
     * */

    //region Public methods
    public void refresh()
    {
        // CompositeDisposable.clear() disposes every timer added so far but leaves the container
        // usable, so rows bound afterwards can add new timers to it.
        timerManager.clear();
    }
    //endregion


    /*
     * RecyclerView / onBind...
     * */

    //region RecyclerView / onBind...
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int pos)
    {
        // The cast holds because onCreateViewHolder only ever returns AuctionDriverHolder.
        bindCrew((AuctionDriverHolder) holder,
                 pos);
    }

    public void bindCrew(AuctionDriverHolder holder,
                         int pos)
    {
        // Marks the holder as not recyclable, so RecyclerView does not hand this row, with its
        // running arc animation and countdown, to another position.
        holder.setIsRecyclable(false);
        holder.bind(pos);
    }

    @NonNull
    @Override
    public AuctionDriverHolder onCreateViewHolder(ViewGroup parent,
                                                 int pos)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the item layout's layout params apply.
        View           view     = inflater.inflate(R.layout.list_item_auction_drivers,
                                                   parent,
                                                   false);
        return new AuctionDriverHolder(view);
    }
    //endregion


    /*
     * Other...
     * */

    //region Other...
    public void setCrews(List<CrewInfo> crews)
    {
        // Only stores the reference; the caller has to notify the adapter for the rows to be
        // rebound.
        this.crews = crews;
    }

    public void setListener(AuctionListener listener)
    {
        this.listener = listener;
    }
    //endregion


    /*
     * Inner Classes / Interfaces
     * */

    //region Inner Classes / Interfaces
    public interface AuctionListener
    {
        /**
         * For the buttons the position comes from getLayoutPosition() at click time, while
         * onTimerExpired gets the position captured when the row was bound.
         */
        void onRejectClicked(int pos);
        void onAcceptClicked(int pos);
        void onTimerExpired(int pos);
    }

    public class AuctionDriverHolder extends RecyclerView.ViewHolder
    {
        private final Button         acceptButton;
        private final Button         rejectButton;
        private final CrewInfoView   crewInfoView;
        private final ArcView        arcView;
        private final TimerTextView  timerView;

        public AuctionDriverHolder(View itemView)
        {
            super(itemView);

            crewInfoView = itemView.findViewById(R.id.auction_crews_info_view);
            rejectButton = itemView.findViewById(R.id.auction_crew_rejected);
            acceptButton = itemView.findViewById(R.id.auction_crew_accepted);

            arcView   = itemView.findViewById(R.id.auction_process);
            timerView = itemView.findViewById(R.id.auction_process_value);
        }

        /**
         * Time left until the crew's timeout, with both sides shifted through TimeProvider, in
         * milliseconds and never negative. Example: a timeout 30 s ahead gives 30000, and a
         * timeout already passed gives 0. It becomes the duration of the arc animation.
         */
        private long getRemainingMillis(CrewInfo crew)
        {
            String offerTime  = crew.getTimeout();
            Date   orderDate  = DateUtils.parseDate(offerTime);
            Date   actualTime = TimeProvider.getInstance().adjustDate(orderDate);
            Date   now        = TimeProvider.getInstance().adjustCurrentDate(new Date());

            long absDiff = Math.max(0,
                                    actualTime.getTime() - now.getTime());

            return absDiff;
        }

        // Elapsed part of the offer period, as an angle from 0 to 360 degrees
        private float getArcAngle(CrewInfo crew)
        {
            // Example: with the offer at t, the timeout at t+60 s and now at t+15 s, the angle is
            // 15000 / 60000 of 360, that is 90 degrees.
            String offerTime   = crew.getOfferTime();
            String endTime     = crew.getTimeout();
            Date   timeDate    = DateUtils.parseDate(offerTime);
            Date   endTimeDate = DateUtils.parseDate(endTime);

            Date timeDateActual = TimeProvider.getInstance().adjustDate(timeDate);
            Date endTimeDateActual = TimeProvider.getInstance().adjustDate(endTimeDate);
            Date now = TimeProvider.getInstance().adjustCurrentDate(new Date());

            long absMaxDiff = Math.abs(endTimeDateActual.getTime() - timeDateActual.getTime());
            long absDiff = Math.abs(now.getTime() - timeDateActual.getTime());
            float swee =  360 * (float) absDiff / absMaxDiff;
            // Clamps the angle to 0–360, so once now is a full period or more away from the offer
            // time the arc is drawn full.
            float swee2 = Math.max(0, Math.min(swee, 360f));
            return swee2;
        }



        //region Private Methods
        @SuppressWarnings("unused")
        private void onRejectClick(View v)
        {
            // Reads the field at click time, so a listener set after binding still receives the
            // click.
            if (listener != null) {
                listener.onRejectClicked(getLayoutPosition());
            }
        }

        @SuppressWarnings("unused")
        private void onAcceptClick(View v)
        {
            if (listener != null) {
                listener.onAcceptClicked(getLayoutPosition());
            }
        }

        /**
         * Draws the elapsed part first, then animates the arc up to 360 degrees over the remaining
         * milliseconds, so the circle closes when the timeout is reached.
         */
        private void startArcAnimation(final int pos,
                                       final CrewInfo crew)
        {
            arcView.setStartAngle(270);
            arcView.setArcAngle(getArcAngle(crew));

            ArcView.ArcAnimation anim = new ArcView.ArcAnimation(arcView,
                                                                 360f);
            anim.setDuration(getRemainingMillis(crew));
            // This local name shadows the adapter's listener field, which is why the callback
            // below reaches the field through AuctionDriversAdapter.this.
            ArcView.AnimationEndListener listener = new ArcView.AnimationEndListener()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    super.onAnimationEnd(animation);

                    if (AuctionDriversAdapter.this.listener != null) {
                        // Reports the position this row had when it was bound, not its current
                        // layout position.
                        AuctionDriversAdapter.this.listener.onTimerExpired(pos);
                    }
                }
            };
            anim.setAnimationListener(listener);

            arcView.startAnimation(anim);
        }

        private void bindButtons()
        {
            rejectButton.setText(R.string.auction_drivers_reject_btn);
            // Method references to the private click handlers; rebinding replaces the previous
            // listeners instead of adding more.
            rejectButton.setOnClickListener(this::onRejectClick);
            acceptButton.setText(R.string.auction_drivers_accept_btn);
            acceptButton.setOnClickListener(this::onAcceptClick);
        }

        private void bindCrewInfo(CrewInfo crew)
        {
            // Whatever the card adds to this container is cancelled by refresh() along with the
            // countdowns.
            crewInfoView.setDisposables(timerManager);
            crewInfoView.setAvailableCrew(crew);
            crewInfoView.setAuctionMode(true);
        }

        /**
         * Starts the countdown from the whole seconds left in the offer period.
         */
        private void bindTimer(CrewInfo crew)
        {
            String offerTime       = crew.getOfferTime();
            String endTime         = crew.getTimeout();
            Date   timeDate        = DateUtils.parseDate(offerTime);
            Date   endTimeDate     = DateUtils.parseDate(endTime);
            Date   timeDateActual  = TimeProvider.getInstance().adjustDate(timeDate);
            Date   endTimeActual = TimeProvider.getInstance().adjustDate(endTimeDate);
            Date now = TimeProvider.getInstance().adjustCurrentDate(new Date());

            long absMaxDiff = Math.abs(endTimeActual.getTime() - timeDateActual.getTime());
            long absDiff = Math.abs(now.getTime() - timeDateActual.getTime());
            // Each term is truncated to whole seconds before subtracting. Example: a 60000 ms
            // period with 15500 ms elapsed gives 60 - 15 = 45; once now is past the timeout the
            // value drops below zero.
            long diff = absMaxDiff / 1000 - absDiff / 1000;
            timerView.setActualDuration(diff);
            Disposable disposable = timerView.startTimer();
            timerView.setVisibility(View.VISIBLE);

            // startTimer() may return null; only a real subscription is registered for
            // cancellation.
            if (disposable != null) {
                timerManager.add(disposable);
            }
        }

        //endregion


        void bind(final int pos)
        {
            // Skips binding when no list is set or the position lies outside it, leaving the row
            // as inflated.
            if (crews == null || pos < 0 || pos >= crews.size()) {
                return;
            }

            CrewInfo crew = crews.get(pos);

            // A null entry in the list gets no binding at all.
            if (crew != null) {
                bindCrewInfo(crew);
                bindButtons();
                startArcAnimation(pos, crew);
                bindTimer(crew);
            }
        }
    }
    //endregion
}
