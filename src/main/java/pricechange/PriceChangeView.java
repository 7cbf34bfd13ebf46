/*
 * Shows one crew type's price page: its name, its cost per kilometre and its HTML tariff
 * description in a WebView. The crew type and listener are only stored when set; nothing on screen
 * changes until refreshView reads the crew type, and a null type blanks the page.
 */
package pricechange;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;

/**
 * The price page of a crew type in the crew-group detail pager, opened from the tariff line of the
 * common page: the type's name, its cost per kilometre and its tariff description. The hosting
 * fragment tells the pager listener once the page is refreshed.
 */
public class PriceChangeView extends LinearLayout {

    private final TextView titleText;
    private final TextView costText;
    private final WebView tariffView;
    @Nullable
    private CrewType crewType;
    @Nullable
    private CrewGroupPagerView.CrewGroupPagerListener listener;

    public PriceChangeView(Context context) {
        this(context, null);
    }

    public PriceChangeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        setPadding(padding, padding, padding, padding);
        titleText = new TextView(context);
        costText = new TextView(context);
        tariffView = new WebView(context);
        tariffView.setLongClickable(false);
        addView(titleText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(costText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(tariffView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(@Nullable CrewGroupPagerView.CrewGroupPagerListener listener) {
        this.listener = listener;
    }

    public void setCrewType(@Nullable CrewType crewType) {
        // Only stored; the views show it after the next refreshView.
        this.crewType = crewType;
    }

    public void refreshView() {
        // With no crew type the title is emptied and the cost and tariff rows are hidden, so no
        // data from an earlier type stays visible.
        if (crewType == null) {
            titleText.setText("");
            costText.setVisibility(GONE);
            tariffView.setVisibility(GONE);
            return;
        }
        titleText.setText(crewType.getName());
        String cost = crewType.getMinCostForKmFormat();
        costText.setText(cost);
        // A null or empty cost hides its row instead of leaving a blank line.
        costText.setVisibility(TextUtils.isEmpty(cost) ? GONE : VISIBLE);
        String tariff = crewType.getHtmlTariffInfo();
        if (TextUtils.isEmpty(tariff)) {
            // The page loaded earlier is not cleared, only hidden.
            tariffView.setVisibility(GONE);
        } else {
            tariffView.setVisibility(VISIBLE);
            // The HTML goes through StringUtils.prepareHtml first; with a null base URL, relative
            // links have no page address to resolve against.
            tariffView.loadDataWithBaseURL(null, StringUtils.prepareHtml(tariff), "text/html", "utf-8", null);
        }
    }

    @Nullable
    public CrewGroupPagerView.CrewGroupPagerListener getListener() {
        // The view never calls this listener itself; it only hands it back to the code that set
        // it.
        return listener;
    }
}
