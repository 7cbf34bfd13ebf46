package requirementviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.zenrenix.taxophone.R;

/**
 * Row of a yes/no requirement: its name and a check mark. The list's holder finds the parts by id
 * (attr_name, image_view), sets the mark and toggles the value.
 */
public class BoolRequirementView extends LinearLayout {

    public BoolRequirementView(Context context) {
        this(context, null);
    }

    public BoolRequirementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.bool_requirement_view, this, true);
    }
}
