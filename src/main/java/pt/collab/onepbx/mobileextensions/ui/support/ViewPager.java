/*
 * Subclasses the support ViewPager with pass-through constructors and declares an empty
 * sub-interface of its page listener. A class implementing this interface is also a support
 * listener, so it can be given to the inherited setOnPageChangeListener.
 */
package pt.collab.onepbx.mobileextensions.ui.support;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library pager under the project's own name, so screens can name one listener type
 * (ViewPager.OnPageChangeListener) for every pager they drive.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Same three callbacks as the support listener: onPageScrolled, onPageSelected and
	 * onPageScrollStateChanged.
	 */
	public interface OnPageChangeListener extends android.support.v4.view.ViewPager.OnPageChangeListener {
	}
}
