package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;

/**
 * The bottom block under the crew pager of the order screen: the same main button and expand
 * handle as BottomFragmentView, marked selected once the order carries a chosen crew.
 */
public class CrewBottomPagerView extends BottomFragmentView {

	public CrewBottomPagerView(Context context) {
		super(context);
	}
}
