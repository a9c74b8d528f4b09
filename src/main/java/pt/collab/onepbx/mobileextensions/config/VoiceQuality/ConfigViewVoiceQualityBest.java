/*
 * Screen with one switch that stores the "QualityVoice" preference. Each toggle rewrites the PCMU
 * and PCMA codec priorities, then asks the bound SIP service to apply them. The activity binds to
 * NubitalkService in onResume and unbinds in onPause. The backPressed flag separates leaving by
 * back or up from going to the background, and only going to the background starts the
 * application's transition timer.
 */
package pt.collab.onepbx.mobileextensions.config.VoiceQuality;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import pt.collab.onepbx.mobileextensions.MyApplication;
import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.ISipService;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.pjsip.PjSipService;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.Log;

public class ConfigViewVoiceQualityBest extends SherlockActivity {

	SharedPreferences userSettings;
	Switch switchActiveCodecs;
	LinearLayout containerConfig_llayoutQualityVoice;

	private boolean serviceConnected = false;
	private boolean backPressed = false;

	private ISipService service;
	private Intent sipService = null;

	/**
	 * service stays null until onServiceConnected runs. A toggle before then makes
	 * setCodecsPriorities throw, and changePriorityCodecs catches and logs that exception.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder arg1) {

			service = ISipService.Stub.asInterface(arg1);

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setIcon(R.drawable.banner_top_icon);
		ab.setTitle(R.string.menu_qualityvoice);
		setContentView(R.layout.view_voicequality);
		init();

		Rect displayRectangle = new Rect();

		Window window = getWindow();

		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		// Sizes the content like a dialog, using 90% of the visible width and 60% of its height. A
		// 1080x1920 frame gives a minimum of 972x1152.
		containerConfig_llayoutQualityVoice.setMinimumWidth((int) (displayRectangle
				.width() * 0.9f));

		containerConfig_llayoutQualityVoice.setMinimumHeight((int) (displayRectangle
				.height() * 0.6f));
		SipHome.onForeground = true;
		MyApplication.stopActivityTransitionTimer();

	}

	public void init() {

		containerConfig_llayoutQualityVoice = (LinearLayout) findViewById(R.id.containerConfig_llayoutQualityVoice);
		switchActiveCodecs = (Switch) findViewById(R.id.switchEnableCodecs);

		userSettings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// The initial state is set before the listener is attached, so restoring it does not fire
		// changePriorityCodecs. The default is false when the preference has never been saved.
		switchActiveCodecs.setChecked(userSettings.getBoolean("QualityVoice",
				false));

		switchActiveCodecs
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						changePriorityCodecs(arg1);

					}
				});

	}

	@Override
	protected void onResume() {
		Log.d("QualityVoice", "On Resume QualityVoice");
		super.onResume();
		// The null check prevents binding twice, and onPause resets sipService to null, so each
		// resume binds exactly once.
		if (sipService == null) {
			sipService = new Intent(this, NubitalkService.class);
			bindService(sipService, connection, Context.BIND_AUTO_CREATE);
		}
		SipHome.onForeground = true;
		MyApplication.stopActivityTransitionTimer();
		sendBroadcast(new Intent(SipManager.INTENT_REGISTER_FROM_PUSH));

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (sipService != null) {

			unbindService(connection);
			sipService = null;

		}
		Log.d("Debug", "Unbind");
		// If neither back nor up caused the pause and no call is active, the app is treated as
		// leaving the foreground. The timer runs on the shared MyApplication instance, and
		// createSingletoon is used when mShareAppContact is null.
		if (!backPressed && !NubitalkService.callInProgress()) {

			SipHome.onForeground = false;
			if (MyApplication.mShareAppContact == null) {
				MyApplication.createSingletoon().startActivityTransitionTimer();

			} else {

				MyApplication.mShareAppContact.startActivityTransitionTimer();
			}

		}

		// Cleared so the next pause is judged on its own.
		backPressed = false;

	}

	@Override
	public void onBackPressed() {
		backPressed = true;
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up behaves exactly like back, so backPressed is set and the pause will not start the
			// timer.
			onBackPressed();
			break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}

	/**
	 * The preference is committed first, so it stays saved even if applying the priorities throws.
	 * true leads to PrioritiesCodecsDisable and false to PrioritiesCodecsEnable. Any exception is
	 * logged and swallowed.
	 */
	private void changePriorityCodecs(boolean isActiveBestOffert) {
		SharedPreferences.Editor edit = userSettings.edit();
		edit.putBoolean("QualityVoice", isActiveBestOffert);
		edit.commit();

		try {
			if (isActiveBestOffert)
				PrioritiesCodecsDisable();
			else
				PrioritiesCodecsEnable();
			service.setCodecsPriorities();
		} catch (Exception e) {
			Log.e("Nelson", e.toString());
		}

	}

	/**
	 * Sets priority "0" for PCMU and PCMA in both the "nb" and "wb" sets. PrioritiesCodecsEnable
	 * writes "233" to the same four entries.
	 */
	private void PrioritiesCodecsDisable() {
		PjSipService.prefsWrapper.setCodecPriority("PCMU/8000/1", "nb", "0");
		PjSipService.prefsWrapper.setCodecPriority("PCMA/8000/1", "nb", "0");
		PjSipService.prefsWrapper.setCodecPriority("PCMU/8000/1", "wb", "0");
		PjSipService.prefsWrapper.setCodecPriority("PCMA/8000/1", "wb", "0");
	}

	private void PrioritiesCodecsEnable() {
		PjSipService.prefsWrapper.setCodecPriority("PCMU/8000/1", "nb", "233");
		PjSipService.prefsWrapper.setCodecPriority("PCMA/8000/1", "nb", "233");
		PjSipService.prefsWrapper.setCodecPriority("PCMU/8000/1", "wb", "233");
		PjSipService.prefsWrapper.setCodecPriority("PCMA/8000/1", "wb", "233");
	}

}
