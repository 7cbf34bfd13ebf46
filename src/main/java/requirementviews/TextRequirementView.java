package requirementviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.zenrenix.taxophone.R;

/**
 * Row of a text requirement: its name over a text field. The list's holder finds the parts by id
 * (attr_name, attr_text, attr_clickable) and binds the value.
 */
public class TextRequirementView extends LinearLayout {

    public TextRequirementView(Context context) {
        this(context, null);
    }

    public TextRequirementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.text_requirement_view, this, true);
    }
}
