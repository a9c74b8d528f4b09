/*
 * Adds nothing to the project's ViewPager; both constructors pass straight through, the
 * two-argument one being the one layout inflation uses.
 */
package pt.collab.onepbx.mobileextensions.ui.support;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of the tabbed screens (layout sip_home, id pager). Tabs and pages are kept in step by
 * the screen's TabsAdapter.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
