/*
 * Shows the driver and partner texts of the held order's crew, hiding each block whose text is
 * empty, and reports page activation to a listener. setOrder only stores the order, so the owner
 * must call updateView afterwards for the texts to change. updateActiveState marks the page, tells
 * the listener and, while neither text is present, asks it for the info.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * Special transport order page about who carries it out: the driver and the partner company of
 * the order's crew. When the page becomes active without that text, the info is requested.
 */
public class TransporterInfoView extends OverScrollBaseView {

	public interface TransporterInfoListener {
		void onInfoRequested();
		void onStateChanged(boolean visible, boolean animate);
	}

	private final TextView driverText;
	private final TextView partnerText;
	private final View driverBlock;
	private final View partnerBlock;
	@Nullable
	private JaldaToOrder2 order;
	private TransporterInfoListener listener;

	public TransporterInfoView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.transporter_info_view, this, true);
		driverBlock = findViewById(R.id.transporter_info_driver_block);
		partnerBlock = findViewById(R.id.transporter_info_partner_block);
		driverText = findViewById(R.id.transporter_info_driver);
		partnerText = findViewById(R.id.transporter_info_partner);
	}

	@Nullable
	public JaldaToOrder2 getOrder() {
		return order;
	}

	public void setOrder(@Nullable JaldaToOrder2 order) {
		this.order = order;
	}

	public void setListener(TransporterInfoListener listener) {
		this.listener = listener;
	}

	@Override
	public void updateView() {
		// A null order or a null crew leaves both texts null, so both blocks are hidden and both
		// fields cleared.
		CrewInfo crew = order != null ? order.getCrew() : null;
		String driverInfo = crew != null ? crew.getDriverInfo() : null;
		String partnerInfo = crew != null ? crew.getPartnerInfo() : null;
		driverBlock.setVisibility(TextUtils.isEmpty(driverInfo) ? GONE : VISIBLE);
		driverText.setText(driverInfo);
		partnerBlock.setVisibility(TextUtils.isEmpty(partnerInfo) ? GONE : VISIBLE);
		partnerText.setText(partnerInfo);
	}

	private boolean hasInfo() {
		CrewInfo crew = order != null ? order.getCrew() : null;
		// True when at least one text is non-empty: a driver text "" with a partner text "X" gives
		// true, so no request is made.
		return crew != null && (!TextUtils.isEmpty(crew.getDriverInfo()) || !TextUtils.isEmpty(crew.getPartnerInfo()));
	}

	/** The page was shown or left; shown without the info, it asks for it. */
	public void updateActiveState(boolean active) {
		setActive(active);
		// Without a listener only the active flag changes; nothing is reported or requested.
		if (listener == null) {
			return;
		}
		// Attachment to a window is passed as the animate flag, so a page not yet on screen
		// changes state without animation.
		listener.onStateChanged(active, isAttachedToWindow());
		// The request repeats on every activation while the info is still missing; leaving the
		// page never requests.
		if (active && !hasInfo()) {
			listener.onInfoRequested();
		}
	}
}
