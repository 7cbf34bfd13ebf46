package messages;

import com.zenrenix.taxophone.R;

/** The text of the dialog that warns, before leaving a form, that what was entered is lost. */
public final class DataLossMessages {

    private DataLossMessages() {
    }

    public static int message() {
        return R.string.data_loss_dialog_msg;
    }
}
