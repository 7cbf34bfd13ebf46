/*
 * Builds an alert from two values set before it is shown: routeName becomes the title and crewInfo
 * supplies the message lines. The car line joins mark and model with a space, skipping empty
 * parts, and the car number gets a line of its own. Without crewInfo the message is empty.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.ArrayList;
import java.util.List;

/** Shows the bus tapped on the route map: its route, car and number. */
public class SelectBusDialog extends BaseDialogFragment {

    private CrewInfo crewInfo;
    private String routeName;

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> lines = new ArrayList<>();
        if (crewInfo != null) {
            // For example, mark "M1", an empty model and number "N5" give car "M1" and the message
            // "M1\nN5". If mark and model are both empty, there is no car line at all.
            String car = TextUtils.join(" ", nonEmpty(crewInfo.getCarMark(), crewInfo.getCarModel()));
            if (!car.isEmpty()) {
                lines.add(car);
            }
            if (!TextUtils.isEmpty(crewInfo.getCarNumber())) {
                lines.add(crewInfo.getCarNumber());
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(routeName)
                .setMessage(TextUtils.join("\n", lines))
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }

    private static List<String> nonEmpty(String... values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                result.add(value);
            }
        }
        return result;
    }
}
