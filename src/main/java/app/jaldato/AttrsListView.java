package app.jaldato;

import android.content.Context;

/**
 * The attribute list of a special-transport order under the name the bottom panel and the bundle
 * status screen use: RequirementView already lists and edits the order's requirements, and its
 * display mode, listener, back handling and caches are what these callers need.
 */
public class AttrsListView extends RequirementView {

    public AttrsListView(Context context) {
        super(context);
    }

    /** Told when the list hands back to the request selection. */
    public interface SelectListener extends RequirementView.SelectListener {
    }
}
