package app.recycler;

import androidx.recyclerview.widget.DiffUtil;

/** Base of the list diffs, with null-safe comparisons of row fields. */
public abstract class DiffCallback extends DiffUtil.Callback {

    /** Two texts match when both are null or equal. */
    protected static boolean isSameString(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Two numbers match when both are null or equal. */
    protected static boolean isSameDouble(Double first, Double second) {
        return first == null ? second == null : second != null && Double.compare(first, second) == 0;
    }
}
