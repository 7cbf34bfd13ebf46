package attrs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

/**
 * Row of a requirement chosen from a list, a number list or a date: its name, the chosen value and
 * an arrow. The owner finds the parts by id (attr_name, attr_value, layout_attr_arrow) and opens
 * the picker on a tap.
 */
public class AccelerationAttrText extends LinearLayout {

    // Arrow shared by all rows, tinted once.
    @Nullable
    private static Drawable arrowIcon;

    public AccelerationAttrText(Context context) {
        this(context, null);
    }

    public AccelerationAttrText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.acceleration_attr_text, this, true);
        if (arrowIcon == null) {
            arrowIcon = BitmapUtils.getTintedDrawable(context, R.drawable.ic_arrow, R.color.accent);
        }
        ((ImageView) findViewById(R.id.layout_attr_arrow)).setImageDrawable(arrowIcon);
    }

    /** Drops the shared arrow, e.g. after a theme change. */
    public static void clearCachedDrawables() {
        arrowIcon = null;
    }
}
