/*
 * Opens the crew screen's chat and checks that text made only of spaces hides the send button. It
 * sends two messages and reads them back in order from the stub server's chat for the order. It
 * then polls that chat until a third message arrives, which must come from the driver and also
 * show in the screen's message list.
 */
package com.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.zenrenix.taxophone.AppDriver;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Chat with the driver: two messages sent, the driver's message received; a blank message can't be sent. */
@RunWith(TaxophoneTestRunner.class)
public class ChatWithDriverTest {

    @Test
    public void sendsTwoMessagesAndShowsTheDriversAnswer() {
        String phone = "79001112202";
        Activity screen = FollowSteps.crewScreen(phone);
        View chatButton = screen.findViewById(R.id.chat_button);
        // Waits up to 15 s for the chat button to show. Its clickable part is clicked afterwards
        // whether or not it showed.
        for (int i = 0; i < 15 && !chatButton.isShown(); i++) {
            AppDriver.wait(1000);
        }
        chatButton.findViewById(R.id.chat_button_clickable).performClick();
        AppDriver.settle();
        TextView input = screen.findViewById(R.id.message_txt);
        View send = screen.findViewById(R.id.send_message);

        // Three spaces count as blank, so the send button must not be shown.
        input.setText("   ");
        AppDriver.settle();
        assertFalse("a blank message offers no send button", send.isShown());
        for (String message : new String[]{"I am at the entrance", "Wearing a red coat"}) {
            input.setText(message);
            AppDriver.settle();
            send.performClick();
            // A second after each send lets the request reach the server before the next message
            // is typed.
            AppDriver.wait(1000);
        }

        String chatPath = "orders/chat?order_id=" + FollowSteps.order(phone).get("order_id").getAsString();
        JsonArray messages = AppDriver.server(chatPath, phone).getAsJsonObject().getAsJsonArray("messages");
        // Server indexes 0 and 1 must match the send order.
        assertEquals("I am at the entrance", messages.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("Wearing a red coat", messages.get(1).getAsJsonObject().get("text").getAsString());
        // Re-reads the chat once a second for up to 20 s, until it holds at least three messages.
        for (int i = 0; i < 20 && messages.size() < 3; i++) {
            AppDriver.wait(1000);
            messages = AppDriver.server(chatPath, phone).getAsJsonObject().getAsJsonArray("messages");
        }
        assertEquals(3, messages.size());
        assertEquals("driver", messages.get(2).getAsJsonObject().get("sender_type").getAsString());
        assertNotNull("the driver's message shows", FollowSteps.waitForText(screen, messages.get(2).getAsJsonObject().get("text").getAsString(), 10));
        // The screen's list must hold exactly three items: the two messages sent plus the
        // driver's.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.messages_recycler)).getAdapter().getItemCount());
    }
}
