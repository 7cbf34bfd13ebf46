/*
 * Shows a chat as a RecyclerView list whose rows are built in code. setMessages fills the
 * adapter's own list, and onBindViewHolder lays out each row through MessageHolder; in STATE mode
 * it also reports driver messages to the listener as read. The same list drives the sticky day
 * headers of MessagesDecoration: isHeader marks the first message of each day by the first eight
 * characters of its server time, findHeaderPosition walks back to the header above a row, and
 * bindHeaderView writes that message's date. Taps go through onMessageClicked, which tells
 * location texts from others.
 */
package app.crew;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.view.view.MessagesDecoration;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The chat between client and driver: the client's messages on the right, the driver's on the
 * left with the time under each. A driver message shown on screen counts as read; a message made
 * of coordinates ("lat, lon") opens the driver's location when tapped.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageHolder>
        implements MessagesDecoration.StickyHeaderInterface {

    /**
     * Matches two decimal numbers split by a comma and at most one whitespace after it, such as
     * "55.75, 37.61" or "-12,40"; "55.75 ,37.61" fails because no space is allowed before the
     * comma.
     */
    private static final Pattern LOCATION_TEXT = Pattern.compile("^-?\\d+(\\.\\d+)?,\\s?-?\\d+(\\.\\d+)?$");

    /** What the chat view hears from the list. */
    public interface MessagesListener {
        void onLocationMessageClicked(long id);

        void onMessageRead(long uniqueId);

        void onIndexSelected(int position);
    }

    /** Space above every row and, for the first row, below the list's top; plus a side inset. */
    public static class MessageSpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * Gap in pixels put above each row.
         */
        private final int spacing;
        /**
         * Applied to both the left and the right edge of every row.
         */
        private final int startPadding;

        public MessageSpacingDecoration(int spacing, int startPadding) {
            this.spacing = spacing;
            this.startPadding = startPadding;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            // Every row gets the same top offset, the first one included, so the list starts with
            // one gap before its first message.
            outRect.top = spacing;
            outRect.left = startPadding;
            outRect.right = startPadding;
        }
    }

    private final Context context;
    /**
     * The adapter owns this list; setMessages copies into it and never replaces it, so a list
     * handed out by getMessages(false) keeps tracking what is shown.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    private MessagesListener listener;
    /**
     * Starts in STATE, the one mode in which bound driver messages are reported as read.
     */
    private ChatView.WorkMode workMode = ChatView.WorkMode.STATE;

    public MessagesAdapter(Context context) {
        this.context = context;
    }

    public void setListener(MessagesListener listener) {
        this.listener = listener;
    }

    /** In history mode the chat is read-only, so shown messages are not reported as read. */
    public void setWorkMode(ChatView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setMessages(List<ChatMessage> messages) {
        // Passing back the adapter's own list would have clear() empty it before addAll copies
        // from it, losing every message, so the identical list is left untouched.
        if (messages == this.messages) {
            // The chat adds to the list it took from getMessages(false): the list is already here.
            return;
        }
        this.messages.clear();
        // A null list leaves the chat empty rather than failing.
        if (messages != null) {
            this.messages.addAll(messages);
        }
    }

    /** The messages shown: a copy when asked, else the adapter's own list. */
    public List<ChatMessage> getMessages(boolean copy) {
        // A copy can be changed by the caller without touching the rows shown; the own list
        // changes with every later setMessages call.
        return copy ? new ArrayList<>(messages) : messages;
    }

    public ChatMessage getLastMessage() {
        // Null on an empty chat; the last element is the newest, while getOldestMessage takes
        // index 0.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public ChatMessage getOldestMessage() {
        return messages.isEmpty() ? null : messages.get(0);
    }

    public String getMessageText(ChatMessage message) {
        return message != null ? message.getText() : null;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each row is a bare FrameLayout that MessageHolder fills, so viewType is unused and all
        // rows share one kind.
        return new MessageHolder(new FrameLayout(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        ChatMessage message = messages.get(position);
        holder.bind(message);
        // The position is read at tap time, not captured from this bind, so a row that has moved
        // reports its current index; NO_POSITION (-1) is dropped by the range check in
        // onMessageClicked.
        holder.itemView.setOnClickListener(v -> onMessageClicked(holder.getBindingAdapterPosition()));

        // Runs on every bind, so a driver message scrolled off and back is reported again with the
        // same id; in any mode other than STATE nothing is reported.
        if (workMode == ChatView.WorkMode.STATE && listener != null && message != null
                && message.getSenderType() == ChatMessage.SenderType.DRIVER) {
            listener.onMessageRead(message.getId());
        }
    }

    /** The first message of each day heads the messages of that day; the list's top shows its date. */
    @Override
    public boolean isHeader(int position) {
        // Out-of-range positions are never headers.
        if (position < 0 || position >= messages.size()) {
            return false;
        }
        // Row 0 always heads; any other row heads when its day key differs from the row above.
        // Messages without a usable time all get an empty key, so a run of them counts as one day.
        return position == 0 || !dayOf(messages.get(position)).equals(dayOf(messages.get(position - 1)));
    }

    @Override
    public int getLayoutId(int position) {
        // Every header uses this one layout whatever the position; bindHeaderView expects it to
        // hold a TextView with the id header.
        return R.layout.achievement_list_item_header_with_space;
    }

    @Override
    public void bindHeaderView(View header, int headerPosition) {
        TextView dateView = header != null ? header.findViewById(R.id.header) : null;
        // Leaves the view untouched if the layout lacks that TextView or the position is outside
        // the list.
        if (dateView == null || headerPosition < 0 || headerPosition >= messages.size()) {
            return;
        }
        ChatMessage message = messages.get(headerPosition);
        Date date = message != null && message.getTime() != null ? DateUtils.parseServerDate(message.getTime()) : null;
        // When no date comes out of the time, the text is cleared instead of keeping the date of
        // an earlier header.
        dateView.setText(date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) : null);
        dateView.setGravity(Gravity.CENTER);
    }

    @Override
    public int findHeaderPosition(int itemPosition) {
        // Clamping to the last row keeps a stale index inside the list. With headers at 0 and 3,
        // item 5 walks 5, 4, 3 and returns 3. On an empty list the start is -1, the loop is
        // skipped and Math.max gives 0.
        int position = Math.min(itemPosition, messages.size() - 1);
        while (position > 0 && !isHeader(position)) {
            position--;
        }
        return Math.max(position, 0);
    }

    /** The day part (yyyyMMdd) of the message's server time; empty when it has no time. */
    private static String dayOf(ChatMessage message) {
        String time = message != null ? message.getTime() : null;
        // Times shorter than eight characters fall into the empty key as well.
        return time != null && time.length() >= 8 ? time.substring(0, 8) : "";
    }

    private void onMessageClicked(int position) {
        // Without a listener nothing happens; positions outside the list come from rows that are
        // no longer bound.
        if (listener == null || position < 0 || position >= messages.size()) {
            return;
        }
        ChatMessage message = messages.get(position);
        String text = getMessageText(message);
        // The text is trimmed before matching, so surrounding spaces still count as a location;
        // any other text, null included, selects the row by index.
        if (text != null && LOCATION_TEXT.matcher(text.trim()).matches()) {
            listener.onLocationMessageClicked(message.getId());
        } else {
            listener.onIndexSelected(position);
        }
    }

    /**
     * Inner rather than static so it can build its views from the adapter's context.
     */
    class MessageHolder extends RecyclerView.ViewHolder {

        private final LinearLayout bubble;
        private final TextView textView;
        private final TextView timeView;

        MessageHolder(FrameLayout root) {
            super(root);
            // The MATCH_PARENT width lets the bubble's gravity, set in bind, push it to either
            // edge.
            root.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            bubble = new LinearLayout(context);
            bubble.setOrientation(LinearLayout.VERTICAL);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.small_margin);
            bubble.setPadding(padding, padding, padding, padding);
            bubble.setBackgroundResource(R.drawable.round_corners_background);
            textView = new TextView(context);
            textView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
            timeView = new TextView(context);
            timeView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            timeView.setTextSize(11);
            bubble.addView(textView);
            bubble.addView(timeView);
            // The bubble gets FrameLayout.LayoutParams here, which is the type bind casts its
            // params back to.
            root.addView(bubble, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void bind(ChatMessage message) {
            // Anything not from the driver, a null message included, is drawn as the client's, on
            // the right.
            boolean fromClient = message == null || message.getSenderType() != ChatMessage.SenderType.DRIVER;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubble.getLayoutParams();
            params.gravity = fromClient ? Gravity.END : Gravity.START;
            bubble.setLayoutParams(params);
            textView.setText(message != null ? message.getText() : null);
            Date date = message != null && message.getTime() != null ? DateUtils.parseServerDate(message.getTime()) : null;
            String time = date != null ? DateFormat.getTimeInstance(DateFormat.SHORT).format(date) : null;
            // A message still sending shows an ellipsis in place of its time.
            if (message != null && message.getStatus() == ChatMessage.Status.SENDING) {
                time = "…";
            }
            timeView.setText(time);
            // The time line is hidden when there is nothing to show, so the bubble then holds only
            // the text.
            timeView.setVisibility(time == null || time.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
