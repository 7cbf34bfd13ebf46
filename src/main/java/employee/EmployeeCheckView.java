/*
 * A row view built entirely in code: a radio button, then a vertical pair of name and phone texts
 * that fills the remaining width. The employee and the checked flag are plain fields. setEmployee
 * redraws at once, but setChecked only stores the flag, so the caller must call refreshView
 * afterwards for the mark to change.
 */
package employee;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * One family member to dial for, in the phone-to-dial panel: a radio mark, the name and the phone.
 * The panel handles the tap and checks one row at a time; refreshView shows what was set.
 */
public class EmployeeCheckView extends LinearLayout {

    private final AppCompatRadioButton checkMark;
    private final TextView nameText;
    private final TextView phoneText;
    @Nullable
    private ClientInfo.Employee employee;
    private boolean checked;

    public EmployeeCheckView(Context context) {
        this(context, null);
    }

    public EmployeeCheckView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        setPadding(0, padding / 2, 0, padding / 2);
        setClickable(true);

        checkMark = new AppCompatRadioButton(context);
        // The radio button ignores taps and focus, so a tap lands on the clickable row and the
        // mark changes only through refreshView.
        checkMark.setClickable(false);
        checkMark.setFocusable(false);
        addView(checkMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        nameText = new TextView(context);
        phoneText = new TextView(context);
        texts.addView(nameText);
        texts.addView(phoneText);
        // Width 0 with weight 1 lets the texts take whatever width the radio button leaves.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setEmployee(@Nullable ClientInfo.Employee employee) {
        this.employee = employee;
        refreshView();
    }

    /** The employee's phone; "" when there is none. */
    public String getPhone() {
        return employee == null || employee.getPhone() == null ? "" : employee.getPhone();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void refreshView() {
        checkMark.setChecked(checked);
        String name = employee == null ? null : employee.getName();
        nameText.setText(name);
        // A missing or empty name hides the name line. The phone line stays visible and is blank
        // when getPhone gives "".
        nameText.setVisibility(TextUtils.isEmpty(name) ? GONE : VISIBLE);
        phoneText.setText(getPhone());
    }
}
