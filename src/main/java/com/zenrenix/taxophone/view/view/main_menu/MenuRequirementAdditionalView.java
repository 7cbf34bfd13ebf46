/*
 * Wraps one extra view, either a comment view or a phone-to-dial view, inside a shared layout and
 * tells the listener how to close it. setAdditionalView records which kind was given and puts it
 * in the root container. submitSelection and onBackClick later turn that choice into a listener
 * callback.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

public class MenuRequirementAdditionalView extends OverScrollBaseView {

    private AdditionalViewListener listener;

    /**
     * Stays null until a comment or phone view is set; a view of any other type leaves the
     * previous value unchanged.
     */
    private AdditionalViewType selectedType;

    public interface AdditionalViewListener {

        void onAdditionalViewDone();

        void onCommentPressed();
    }

    public MenuRequirementAdditionalView(Context context) {
        super(context);
        inflateView();
    }

    private void inflateView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_requirement_additional_view, this, true);
    }

    public void setAdditionalView(View view) {
        if (view != null) {
            // Any other view type is still shown, but selectedType is left as it was.
            if (view instanceof MenuCommentView) {
                this.selectedType = AdditionalViewType.COMMENT;
            } else if (view instanceof PhoneToDialView) {
                this.selectedType = AdditionalViewType.PHONE;
            }
            showInContainer(R.id.root, view);
        }
    }

    /**
     * Returns true whenever the view is displayed and has a listener, even when selectedType is
     * null and no callback fires; a comment view leads to onCommentPressed and a phone view to
     * onAdditionalViewDone.
     */
    public boolean submitSelection() {
        if (listener != null && isDisplayed()) {
            if (selectedType == AdditionalViewType.COMMENT) {
                listener.onCommentPressed();
            } else if (selectedType == AdditionalViewType.PHONE) {
                listener.onAdditionalViewDone();
            }
            return true;
        }
        return false;
    }

    public void setListener(AdditionalViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void loadData() {
        // nothing
    }

    public enum AdditionalViewType {
        COMMENT,
        PHONE,
    }

    /** Back closes the additional options as done. */
    public void onBackClick() {
        if (listener != null) {
            listener.onAdditionalViewDone();
        }
    }
}
