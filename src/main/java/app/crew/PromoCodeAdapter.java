/*
 * Shows promo codes as cards with an icon, a value, an expiry, a counter, and a highlight for the
 * currently selected code. The selected code comes from AppRatingManager, which falls back to its
 * default code when none is set. Each bind fills the card and then fades it in if its position has
 * not been shown before, tracked by one shared highest-position field.
 */
package app.crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;
import com.zenrenix.taxophone.utils.BitmapUtils;

import rating.AppRatingManager;

import java.util.List;

import adapter.BaseRecyclerAdapter;

public class PromoCodeAdapter extends BaseRecyclerAdapter {

    /**
     * Null until setPromoCodes is called; getItemCount and bindItem both treat null as no items.
     */
    List promoCodes = null;
    /**
     * The highest position faded in so far. Starting at -1 lets position 0 animate on its first
     * bind, and the value is not reset when the list changes.
     */
    private int lastAnimatedPosition = -1;
    private final Context context;

    public PromoCodeAdapter(Context context) {

        this.context = context;
    }

    // Fades in items that are shown for the first time
    private void animateAppear(View itemView, int position) {

        // Only positions past the highest one seen are animated. Binding 0, 1 and 2 fades each in,
        // while binding 1 again later leaves its alpha untouched.
        if (position > lastAnimatedPosition) {

            // The view starts fully transparent and reaches full opacity over 350 ms, speeding up
            // toward the end.
            itemView.setAlpha(0);

            itemView.animate()
                    .alpha(1)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(350)
                    .start();

            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        if (promoCodes != null) {
            return promoCodes.size();
        }
        return 0;
    }

    public class PromoCodeHolder extends RecyclerView.ViewHolder {

        private final ViewGroup rootView;
        private final View backgroundView;

        private final TextView placeholderView;
        private final TextView codeView;

        private final ImageView iconView;

        private final TextView valueView;
        private final TextView valueLabelView;
        private final TextView untilView;
        private final TextView counterView;

        public PromoCodeHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root_view);
            backgroundView = itemView.findViewById(R.id.promo_code_background);

            codeView = itemView.findViewById(R.id.promo_code);
            placeholderView = itemView.findViewById(R.id.promo_code_placeholder);

            iconView = itemView.findViewById(R.id.promo_code_icon);

            valueView = itemView.findViewById(R.id.promo_value);
            valueLabelView = itemView.findViewById(R.id.promo_value_label);
            untilView = itemView.findViewById(R.id.promo_until);
            counterView = itemView.findViewById(R.id.promo_counter);
        }

        void bind(PromoCode item, int position) {
            if (item != null) {

                String selectedCode = AppRatingManager.getInstance().getSelectedCode();
                // A null or empty selected code is replaced by the default code before the
                // highlight comparison below.
                if (selectedCode == null || selectedCode.isEmpty())
                    selectedCode = AppRatingManager.getInstance().getDefaultCode();

                setupItemView(rootView, position);

                // The tinted icon is built anew on every bind.
                Drawable iconDrawable = BitmapUtils.getTintedDrawable(context, R.drawable.icon_referral_code, R.color.accent);
                iconView.setImageDrawable(iconDrawable);

                // A value that is null, empty or "0" counts as no value. Referral codes then show
                // the referral bonus instead, truncated toward zero, so 150.9 is shown as 150.
                if (item.getValue() == null || item.getValue().isEmpty() || item.getValue().equals("0")) {
                    if (item.getKind().equals("referral")) {
                        double value = AppRatingManager.getInstance().getReferralBonus();
                        int intValue = (int) value;
                        valueView.setText(String.valueOf(intValue));
                        valueView.setVisibility(View.VISIBLE);
                        valueLabelView.setVisibility(View.VISIBLE);
                    } else {
                        // The value and its label are hidden with INVISIBLE, not GONE, so their
                        // space stays in the layout.
                        valueView.setText(null);
                        valueView.setVisibility(View.INVISIBLE);
                        valueLabelView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    valueView.setText(item.getValue());
                    valueView.setVisibility(View.VISIBLE);
                    valueLabelView.setVisibility(View.VISIBLE);
                }

                // With an expiry string, the code goes in codeView next to the expiry. Without
                // one, the code moves to the placeholder, and codeView and untilView stay visible
                // but empty.
                if (!TextUtils.isEmpty(item.getUntilString())) {
                    codeView.setText(item.getCode());
                    untilView.setText(item.getUntilString());
                    codeView.setVisibility(View.VISIBLE);
                    untilView.setVisibility(View.VISIBLE);
                    placeholderView.setText(null);
                    placeholderView.setVisibility(View.GONE);
                } else {
                    placeholderView.setText(item.getCode());
                    placeholderView.setVisibility(View.VISIBLE);
                    codeView.setText(null);
                    untilView.setText(null);
                    codeView.setVisibility(View.VISIBLE);
                    untilView.setVisibility(View.VISIBLE);
                }

                // The counter is shown only when getLeft is above zero; otherwise INVISIBLE keeps
                // its space.
                if (item.getLeft() > 0) {

                    counterView.setText(item.getLeftString());
                    counterView.setVisibility(View.VISIBLE);

                } else {

                    counterView.setText(null);
                    counterView.setVisibility(View.INVISIBLE);
                }

                // The label text is set on every bind, even when the label is hidden.
                this.valueLabelView.setText(R.string.promocode_value_lable);


                // Codes are compared ignoring case, so a selected code "abc" highlights the item
                // "ABC".
                if (selectedCode.equalsIgnoreCase(item.getCode())) {

                    backgroundView.setBackgroundResource(R.drawable.code_rounded_corners_background);

                } else {

                    backgroundView.setBackgroundResource(R.drawable.code_rounded_corners_background_unselected);
                }
            }
        }
    }

    public void bindItem(@NonNull PromoCodeHolder holder, int position) {

        // With no codes, nothing is bound or animated.
        if(this.promoCodes!=null && !this.promoCodes.isEmpty() ) {
            PromoCode item = (PromoCode) this.promoCodes.get(position);

            holder.bind(item, position);
            // The fade runs after bind, so the card already holds its new content when it appears.
            animateAppear(holder.itemView, position);
        }
    }

    @NonNull
    @Override
    public PromoCodeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_promocode, parent, false);
        return new PromoCodeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((PromoCodeHolder) holder, position);

    }


    public void setPromoCodes(List items) {

        // The list is kept by reference, not copied. lastAnimatedPosition keeps its value, so a
        // new list only animates positions beyond those already shown.
        this.promoCodes = items;
    }

}
