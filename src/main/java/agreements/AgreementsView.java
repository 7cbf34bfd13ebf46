package agreements;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents a client accepts to sign in (terms, privacy policy): each with a tick and a link
 * to its text, and a line about the app under them. Read-only lists show the links without
 * ticks.
 */
public class AgreementsView extends LinearLayout {

	/**
	 * Ticks and link taps. Each pair of names is one event; a listener overrides the name it
	 * uses (the view calls the first, which by default passes to the second).
	 */
	public interface AgreementListener {
		default void onAgreementChanged(UserAgreement agreement, boolean isAccepted) {
			onAgreementChecked(agreement, isAccepted);
		}

		default void onAgreementChecked(UserAgreement agreement, boolean checked) {
		}

		default void onLinkClicked(UserAgreement agreement) {
			onAgreementLinkClick(agreement);
		}

		default void onAgreementLinkClick(UserAgreement agreement) {
		}
	}

	private final LinearLayout itemsLayout;
	private final TextView aboutAppText;
	private final List<UserAgreement> agreements = new ArrayList<>();
	@Nullable
	private AgreementListener listener;
	private boolean selectable = true;

	public AgreementsView(Context context) {
		this(context, null);
	}

	public AgreementsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.agreements_view, this, true);
		itemsLayout = findViewById(R.id.agreements_items);
		aboutAppText = findViewById(R.id.agreements_about_app);
	}

	public void setListener(@Nullable AgreementListener listener) {
		this.listener = listener;
	}

	/** Without selection the documents are only listed, with their links. */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		rebuild();
	}

	public void setItems(@Nullable List<UserAgreement> items) {
		agreements.clear();
		if (items != null) {
			agreements.addAll(items);
		}
		rebuild();
	}

	public void showAgreements(@Nullable List<UserAgreement> items) {
		setItems(items);
	}

	public void updateAgreements(@Nullable List<UserAgreement> items) {
		setItems(items);
	}

	/** The documents, and the line under them from a string resource (none when null or 0). */
	public void updateAgreements(@Nullable List<UserAgreement> items, @Nullable Integer aboutAppTextRes) {
		setItems(items);
		setAboutAppText(aboutAppTextRes != null && aboutAppTextRes != 0 ? getContext().getString(aboutAppTextRes) : null);
	}

	/** The documents, and the app's version under them. */
	public void setAgreements(@Nullable List<UserAgreement> items, @Nullable Integer versionCode) {
		setItems(items);
		setAboutAppText(versionCode != null ? getContext().getString(R.string.agreements_app_version, versionCode) : null);
	}

	public void setAboutAppText(@Nullable String text) {
		aboutAppText.setText(text);
		aboutAppText.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
	}

	/** The documents as ticked now. */
	public List<UserAgreement> getAgreements() {
		return new ArrayList<>(agreements);
	}

	private void rebuild() {
		itemsLayout.removeAllViews();
		for (UserAgreement agreement : agreements) {
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			if (selectable) {
				CheckBox tick = new CheckBox(getContext());
				tick.setChecked(agreement.isAccepted());
				tick.setOnCheckedChangeListener((button, checked) -> {
					agreement.setAccepted(checked);
					if (listener != null) {
						listener.onAgreementChanged(agreement, checked);
					}
				});
				row.addView(tick);
			}
			TextView title = new TextView(getContext());
			title.setText(agreement.getTitle());
			title.setPadding(8, 8, 8, 8);
			title.setOnClickListener(v -> {
				if (listener != null) {
					listener.onLinkClicked(agreement);
				}
			});
			row.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			itemsLayout.addView(row);
		}
	}
}
