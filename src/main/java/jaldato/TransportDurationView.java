package jaldato;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * The form the bottom panel shows once a special-transport bundle is ready to create: the
 * departure time and work duration of SimpleRequestView, driven the way the panel drives its
 * paged forms. The form is one page; an incomplete page is reported by the string resource of
 * what is missing (-1 when nothing is), which the panel shows in its dialog.
 */
public class TransportDurationView extends SimpleRequestView {

    /** Told when the form is submitted or hands back to another step. */
    public interface Listener extends SimpleRequestView.Listener {
    }

    @Nullable
    private SimpleRequestView.Listener formListener;
    private int currentPage;

    public TransportDurationView(Context context) {
        super(context);
    }

    @Override
    public void setListener(SimpleRequestView.Listener listener) {
        super.setListener(listener);
        this.formListener = listener;
    }

    /** Shows the order's time and duration again. */
    public void refresh() {
        updateView();
        refreshBundleTime();
    }

    /** The message of the first missing entry, or -1 when the form is complete. */
    public int findIncompletePage() {
        return getValidationError();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** The form has a single page: any page number shows it, refreshed. */
    public void setCurrentPage(int pageNumber) {
        currentPage = pageNumber;
        refresh();
    }

    /** Submits only when the form is complete and a listener is set; returns whether it did. */
    public boolean validateAndSubmit() {
        if (formListener != null && findIncompletePage() == -1) {
            hideKeyboard(this);
            formListener.onSubmit();
            return true;
        }
        return false;
    }
}
