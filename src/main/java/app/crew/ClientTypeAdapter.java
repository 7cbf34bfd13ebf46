/*
 * Lists client accounts for the user to pick from, mixing real clients with placeholder rows.
 * getItemViewType spots the placeholders by id: -100 gives type 1, -200 gives type 2, and anything
 * else gives type 0. onCreateViewHolder inflates a layout for the type and stores the type on the
 * holder, and bind branches on it. Real clients get their name, a description chosen by client
 * type, and a highlight against the current client from ClientInfoRepository. Placeholder rows get
 * an icon and fixed texts. Every bound row passes its root view and position to setupItemView from
 * the base adapter.
 */
package app.crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.client.ClientInfoRepository;
import adapter.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ClientTypeAdapter extends BaseRecyclerAdapter<ClientTypeAdapter.ClientViewHolder> {
    /**
     * An inner (non-static) class, so it reads the adapter's clients list and context directly.
     */
    public class ClientViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        private final TextView nameView;
        private final TextView descView;

        private final ImageView fakeIcon;
        private final TextView fakeTitle;
        private final TextView fakeDesc;

        private final int viewType;

        public ClientViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            
            this.viewType = viewType;

            rootView = itemView.findViewById(R.id.root_view);

            nameView = itemView.findViewById(R.id.client_type_name);
            descView = itemView.findViewById(R.id.client_type_desc);

            fakeIcon = itemView.findViewById(R.id.fake_account_img);
            fakeTitle = itemView.findViewById(R.id.fake_account_title);
            fakeDesc = itemView.findViewById(R.id.fake_account_desc);
        }

        private void bindClientInfo(ClientInfo clientInfo) {
            nameView.setText(clientInfo.getName());

            // ENTITY clients get the entity label. Any other type shows the family message when
            // the client has employees or is a family account, and the individual label otherwise.
            switch (clientInfo.getClientType()) {
                case ENTITY:
                    descView.setText(R.string.activity_balance_item_client_type_entity);
                    break;
                default:
                    if (clientInfo.hasEmployees() || clientInfo.isFamilyAccountForSimpleUser()) {
                        descView.setText(R.string.nav_item_favorites_family_msg);
                    } else {
                        descView.setText(R.string.activity_balance_item_client_type_individual);
                    }
                    break;
            }
        }

        /**
         * With no current client, neither branch runs, so the row keeps the background and colors
         * it was inflated with.
         */
        private void highlightSelected(ClientInfo clientInfo, ClientInfo currentClientInfo) {
            if (currentClientInfo != null) {
                if (currentClientInfo.equals(clientInfo)) {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account);
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                    descView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                } else {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account_unselected);
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                    descView.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                }
            }
        }

        private void bindFakeIcon() {
            if (this.viewType == 1) {
                // fakeIcon is checked for null because findViewById returns null when the inflated
                // layout has no view with that id.
                if (this.fakeIcon != null) {
                    this.fakeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_add_family, R.color.auth_view_toolbar_action_color));
                }
            } else if (this.viewType == 2) {
                if (this.fakeIcon != null) {
                    this.fakeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_pre_screen_position_pin_edit_default, R.color.auth_view_toolbar_action_color));
                }
            }
        }

        /**
         * Types 1 and 2 get different titles but share one description string.
         */
        private void bindFakeText() {
            if (this.viewType == 1) {
                this.fakeTitle.setText(R.string.favorite_addr_activity_new_addr_add);
            } else if (this.viewType == 2) {
                this.fakeTitle.setText(R.string.sp_trans_incorrect_time_hint_btn_msg);
            }
            this.fakeDesc.setText(R.string.nav_item_favorites_family_msg);
        }

        void bind(int position) {
            // A null list or an out-of-range position leaves the row untouched. A null entry is
            // skipped the same way below.
            if (clients == null || position < 0 || position >= clients.size()) {
                return;
            }

            ClientInfo clientInfo = clients.get(position);
            ClientInfo currentClientInfo = ClientInfoRepository.getInstance().getCurrentClient();

            if (clientInfo != null) {
                if (this.viewType == 0) {
                    bindClientInfo(clientInfo);
                    highlightSelected(clientInfo, currentClientInfo);
                    setupItemView(rootView, position);
                } else {
                    bindFakeIcon();
                    bindFakeText();
                    setupItemView(rootView, position);
                }
            }
        }
    }

    private List<ClientInfo> clients;
    private final Context context;

    public ClientTypeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return clients != null ? clients.size() : 0;
    }

    /**
     * Returns 0 for a null list or a null entry, so such rows get the client layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.clients != null) {
            ClientInfo clientInfo = this.clients.get(position);

            if (clientInfo != null) {
                // Placeholder entries are marked by special negative ids
                switch (clientInfo.getId()) {
                    case -100: return 1;
                    case -200: return 2;
                    default: return 0;
                }
            }
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(ClientTypeAdapter.ClientViewHolder holder, int position) {
        // Marks the holder as not recyclable before binding, so RecyclerView keeps this view out
        // of its reuse pool while the flag is set.
        holder.setIsRecyclable(false);
        holder.bind(position);
    }

    @NonNull
    @Override
    public ClientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view;

        // The type chosen here is passed into the holder, which is how bind later knows which
        // layout it holds.
        if (viewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_client_type_add_acc_view, parent, false);
        } else if (viewType == 2) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_client_type_add_acc_view, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.layout_client_type_view, parent, false);
        }

        return new ClientViewHolder(view, viewType);
    }

    /**
     * A null list becomes an empty list. The adapter is not notified, so the caller must refresh
     * the rows.
     */
    public void setClients(List<ClientInfo> clients) {
        this.clients = clients == null ? new ArrayList<>() : clients;
    }
}
