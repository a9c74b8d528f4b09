/*
 * Shows one call's remote party and running time in a compact vertical row, built in code inside
 * this FrameLayout. The row exists only after initControllerView. A setMinimizedMode call made
 * before that only records the flag, and initControllerView then applies it. updateRemoteName does
 * nothing until callInfo is set and the row is built. The row is VISIBLE in minimized mode and
 * GONE otherwise.
 */
package pt.collab.onepbx.mobileextensions.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.collab.onepbx.mobileextensions.api.SipCallSession;
import pt.collab.onepbx.mobileextensions.api.SipUri;

/**
 * In-call information panel of one call: the remote party's name and the call timer. In minimized
 * mode it shows the compact row (remoteNameMin, elapsedTimeMin).
 */
public class InCallInfo2 extends FrameLayout {

	/** The call shown. */
	protected SipCallSession callInfo;
	/** Last remote URI already shown, so the same contact is not looked up twice. */
	protected String cachedRemoteUri;

	protected TextView remoteNameMin;
	protected Chronometer elapsedTimeMin;

	private LinearLayout minimizedView;
	private boolean minimized = false;

	public InCallInfo2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMinimizedMode(boolean isMinimized) {
		minimized = isMinimized;
		// Before initControllerView the row is absent, so only the flag changes.
		if (minimizedView != null) {
			minimizedView.setVisibility(minimized ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Builds the child views once; the timer counts from now.
	 */
	public void initControllerView() {
		// The guard keeps repeated calls from adding a second row; later calls only reset the
		// timer base and reapply the visibility.
		if (minimizedView == null) {
			minimizedView = new LinearLayout(getContext());
			minimizedView.setOrientation(LinearLayout.VERTICAL);
			minimizedView.setGravity(Gravity.CENTER_HORIZONTAL);

			remoteNameMin = new TextView(getContext());
			remoteNameMin.setGravity(Gravity.CENTER);
			minimizedView.addView(remoteNameMin);

			elapsedTimeMin = new Chronometer(getContext());
			elapsedTimeMin.setGravity(Gravity.CENTER);
			minimizedView.addView(elapsedTimeMin);

			addView(minimizedView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		// The base is the current elapsed realtime, so the shown time counts from this call.
		elapsedTimeMin.setBase(SystemClock.elapsedRealtime());
		setMinimizedMode(minimized);
	}

	/**
	 * Shows the call's remote contact (display name, or the SIP user part) when it changed.
	 */
	protected void updateRemoteName() {
		if (callInfo == null || remoteNameMin == null) {
			return;
		}
		String remoteUri = callInfo.getRemoteContact();
		// The URI is compared with the last shown one ignoring case, so "sip:Bob@h" after
		// "sip:bob@h" keeps the text; a null URI also keeps whatever was shown.
		if (remoteUri != null && !remoteUri.equalsIgnoreCase(cachedRemoteUri)) {
			cachedRemoteUri = remoteUri;
			remoteNameMin.setText(SipUri.getDisplayedSimpleContact(remoteUri));
		}
	}
}
