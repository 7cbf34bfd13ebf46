package pincode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;

/**
 * The PIN code reset screen of the loading screen, opened from "forgot the PIN code": it tells
 * what a reset does and asks to confirm it.
 */
public class CodeResetView extends LinearLayout {

    public interface CodeResetListener {
        /** The user confirmed the reset of the PIN code. */
        void onCodeResetConfirmed();
    }

    @Nullable
    private CodeResetListener listener;

    public CodeResetView(Context context) {
        this(context, null);
    }

    public CodeResetView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        setPadding(padding, padding, padding, padding);

        TextView messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        messageText.setText(R.string.pin_code_reset_message);
        addView(messageText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Button resetButton = new Button(context);
        resetButton.setText(R.string.pin_code_reset_button);
        resetButton.setOnClickListener(v -> {
            if (listener != null) listener.onCodeResetConfirmed();
        });
        addView(resetButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(@Nullable CodeResetListener listener) {
        this.listener = listener;
    }
}
