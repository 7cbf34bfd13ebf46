/*
 * Shows pre-order time templates as chips, each styled as selected or unselected from the
 * template's own flag. setTemplates copies the templates into the adapter's list; until the first
 * call that list is null and the count is 0. Colors are resolved from the application context, so
 * the adapter holds no context of its own.
 */
package app.crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.PreOrderTemplate;

import java.util.ArrayList;
import java.util.List;

import adapter.BaseRecyclerAdapter;

public class PreOrderTemplateAdapter extends BaseRecyclerAdapter {

    /**
     * Null until setTemplates first runs; after that, the same list object is cleared and
     * refilled.
     */
    private List templates;

    @Override
    public int getItemCount() {
        if (templates != null) {
            return templates.size();
        } else {
            return 0;
        }
    }

    public class PreOrderTemplateHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        public PreOrderTemplateHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.template_title);
        }

        void bind(PreOrderTemplate item, int position) {

            // Null or incorrect items get the unselected look, no click listener and no text, and
            // setupItemView is not called.
            if (item != null && item.isCorrect()) {

                Context context = TaxophoneApplication.getApplication();

                // The selected flag is read from the template itself; this adapter keeps no
                // selection state of its own.
                if (item.isSelected()) {

                    titleView.setBackgroundResource(R.drawable.chip_selected_background);
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.accent_button_text_color));

                } else {

                    titleView.setBackgroundResource(R.drawable.chip_unselected_background);
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
                }

                titleView.setText(item.getTimeString());
                setupItemView(titleView, position);

            } else {

                // Clearing the text and the click listener keeps a reused holder from showing, or
                // reacting as, the template it held before.
                titleView.setBackgroundResource(R.drawable.chip_unselected_background);
                titleView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getApplication(), R.color.order_history_text_color));
                titleView.setOnClickListener(null);
                titleView.setText(null);
            }
        }
    }

    public void bindItem(@NonNull PreOrderTemplateHolder holder, int position) {

        // Only reached for positions below getItemCount, which is 0 while templates is null, so
        // the list exists here.
        PreOrderTemplate template = (PreOrderTemplate) templates.get(position);
        holder.bind(template, position);
    }

    @NonNull
    @Override
    public PreOrderTemplateHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.pre_order_template_layout, parent, false);
        return new PreOrderTemplateHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        bindItem((PreOrderTemplateHolder) holder, position);
    }

    public void setTemplates(List items) {

        // The list is created on first use and then cleared and refilled, so the caller's list is
        // copied and later changes to it are not seen.
        if (templates == null)
            templates = new ArrayList();

        templates.clear();

        // Null or empty input leaves the adapter with no items.
        if (items != null && !items.isEmpty()) {

            templates.addAll(items);
        }

    }
}
