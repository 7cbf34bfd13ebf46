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
 * The screen the loading screen shows before the PIN code is set: it offers to protect the app
 * with a PIN code or to go on without one.
 */
public class IntroView extends LinearLayout {

    public enum IntroMode {
        /** The offer to set a PIN code. */
        INTRO
    }

    public interface IntroListener {
        /** The user wants to set a PIN code. */
        void onIntroPinSelected();

        /** The user goes on without a PIN code. */
        void onIntroSkipped();
    }

    private final TextView titleText;
    private final Button setButton;
    private final Button skipButton;
    private IntroMode mode = IntroMode.INTRO;
    @Nullable
    private IntroListener listener;

    public IntroView(Context context) {
        this(context, null);
    }

    public IntroView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        setPadding(padding, padding, padding, padding);

        titleText = new TextView(context);
        titleText.setGravity(Gravity.CENTER);
        addView(titleText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setButton = new Button(context);
        setButton.setOnClickListener(v -> {
            if (listener != null) listener.onIntroPinSelected();
        });
        addView(setButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        skipButton = new Button(context);
        skipButton.setOnClickListener(v -> {
            if (listener != null) listener.onIntroSkipped();
        });
        addView(skipButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refresh();
    }

    public void setMode(IntroMode mode) {
        this.mode = mode == null ? IntroMode.INTRO : mode;
    }

    public IntroMode getMode() {
        return mode;
    }

    public void setListener(@Nullable IntroListener listener) {
        this.listener = listener;
    }

    /** True while the intro is on screen. */
    public boolean isShowingIntro() {
        return isAttachedToWindow() && getVisibility() == VISIBLE && mode == IntroMode.INTRO;
    }

    public void refresh() {
        titleText.setText(R.string.pin_intro_title);
        setButton.setText(R.string.pin_intro_set_button);
        skipButton.setText(R.string.pin_intro_skip_button);
    }
}
