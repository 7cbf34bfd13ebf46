/*
 * Shows a scrolling vertical list with one text row per item given to showLanguages, and reports a
 * tap as the row's index to the given Kotlin function. A Language item is labelled with its locale
 * code's display name, written in that locale and capitalised. Any other item is labelled with
 * String.valueOf. setTopBar connects the top bar's click to the back callback.
 */
package ui.lang;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.backpress.Callback;

import com.zenrenix.taxophone.provider.locale_provider.models.Language;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

/**
 * The language screen's content: one row per language, named in its own language; a tap passes
 * the row's position to the listener. The top bar shows a back button that runs the back callback.
 */
public class LanguageRepositoryImpl extends ScrollView implements SelectLangView {

    private final LinearLayout list;

    public LanguageRepositoryImpl(Context context) {
        super(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void showLanguages(List languages, Function1 listener) {
        // Clearing first makes each call replace the earlier rows, so a null list leaves the
        // screen empty.
        list.removeAllViews();
        if (languages == null) {
            return;
        }
        // 16dp is converted to pixels with the display density, so at density 2 the padding is 32
        // px on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for (int i = 0; i < languages.size(); i++) {
            // The click lambda can only capture an effectively final copy of the loop index.
            final int position = i;
            TextView row = new TextView(getContext());
            row.setPadding(padding, padding, padding, padding);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setText(getName(languages.get(i)));
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.invoke(position);
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void setTopBar(TopBarView topBarView, Callback onBackListener) {
        topBarView.setButtonsVisibility(true, false);
        topBarView.setClickListener(v -> {
            if (onBackListener != null) {
                onBackListener.call();
            }
        });
    }

    private static String getName(Object item) {
        // A non-Language item, or a Language without a locale code, shows as String.valueOf, so a
        // null item reads "null".
        if (!(item instanceof Language) || ((Language) item).getLocaleCode() == null) {
            return String.valueOf(item);
        }
        Locale locale = Locale.forLanguageTag(((Language) item).getLocaleCode());
        String name = locale.getDisplayName(locale);
        // An empty display name falls back to the raw code. Otherwise only the first letter is
        // upper-cased with the locale's rules, so "fr" becomes "Français".
        return name.isEmpty() ? ((Language) item).getLocaleCode()
                : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }
}
