package pt.collab.onepbx.mobileextensions.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMMessaging;
import com.lanmeno.im.Connector.ConnectorIMController;
import com.lanmeno.im.DataModels.MessageModel;
import com.lanmeno.im.ListenersInterface.ControllerUIListeners;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import pt.collab.onepbx.mobileextensions.MyApplication;
import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.SipManager;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.config.VoiceQuality.ConfigViewVoiceQualityBest;
import pt.collab.onepbx.mobileextensions.receiver.ServiceManager;
import pt.collab.onepbx.mobileextensions.service.NubitalkService;
import pt.collab.onepbx.mobileextensions.ui.calllog.CallLogsList;
import pt.collab.onepbx.mobileextensions.ui.contacts.Contacts;
import pt.collab.onepbx.mobileextensions.ui.contacts.PhoneContacts;
import pt.collab.onepbx.mobileextensions.ui.dialpad.DialerFragment;
import pt.collab.onepbx.mobileextensions.ui.more.MoreOptions;
import pt.collab.onepbx.mobileextensions.ui.more.RoutingProfileOptions;
import pt.collab.onepbx.mobileextensions.ui.status.StatusChooser;
import pt.collab.onepbx.mobileextensions.ui.support.CustomViewPager;
import pt.collab.onepbx.mobileextensions.ui.support.ViewPager;
import pt.collab.onepbx.mobileextensions.utils.Encryptor;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.utils.PreferencesProviderWrapper;
import pt.collab.onepbx.mobileextensions.wizards.WizardUtils;
import pt.collab.onepbx.mobileextensions.ws.AsyncLoginRequest;
import pt.collab.onepbx.mobileextensions.ws.AsyncLogoutRequest;

/**
 * Home screen after sign-in: action-bar tabs over the pager, dial pad, IM conversations (when
 * Config.featureIM), contacts and recent calls, so contacts is tab 1, or 2 with IM. Its menu
 * starts the status, voice quality, more options screens and logs out.
 */
public class SipHome extends SherlockFragmentActivity implements ControllerUIListeners {

	private static final String THIS_FILE = "SipHome";

	public static final int TAB_INDEX_DIALER = 0;
	public static final int TAB_INDEX_IM = 1;

	/**
	 * True while a screen of the app is in front; the SIP service is stopped when it is false.
	 */
	public static boolean onForeground = false;
	/**
	 * Set before opening another screen of the app, so the pause that follows is not taken for
	 * the app going to background. Cleared on resume.
	 */
	public static boolean itemClick = false;
	/**
	 * Static: onCreate reassigns it, so it holds the most recently created SipHome's bar.
	 */
	public static ActionBar ab;

	/** True once this process has connected the IM module for the signed-in user. */
	static boolean imStarted = false;

	// Menu item ids, shared with HomeVarejo
	static final int MENU_STATUS = Menu.FIRST;
	static final int MENU_QUALITY_VOICE = Menu.FIRST + 1;
	static final int MENU_MORE = Menu.FIRST + 2;
	static final int MENU_LOGOUT = Menu.FIRST + 3;
	static final int MENU_ROUTING = Menu.FIRST + 4;
	static final int MENU_ACCOUNT = Menu.FIRST + 5;

	private CustomViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	private ActionBar.Tab imTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ab = showTabbedHome(this);
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		mTabsAdapter = new TabsAdapter(this, ab, mViewPager);

		mTabsAdapter.addTab(ab.newTab().setText(R.string.dialpad_tab), DialerFragment.class);
		if (Config.featureIM) {
			imTab = ab.newTab().setText(R.string.home_im_tab);
			mTabsAdapter.addTab(imTab, IMConversationsFragment.class);
		}
		mTabsAdapter.addTab(ab.newTab().setText(R.string.contacts_tab),
				Config.isModeIndividual ? PhoneContacts.class : Contacts.class);
		mTabsAdapter.addTab(ab.newTab().setText(R.string.recent_tab), CallLogsList.class);
		// Every page stays alive, so the contacts polling runs whichever tab is shown.
		mViewPager.setOffscreenPageLimit(mTabsAdapter.getCount() - 1);

		if (getIntent().getBooleanExtra("FromLogin", false)) {
			// Sign-in just checked the credentials: the SIP service can start.
			sendBroadcast(new Intent(SipManager.INTENT_MANAGER_START));
		} else {
			checkUserCredentials();
		}

		startIM();
		showGroupMessage(getIntent());
	}

	/**
	 * Shows the home layout (sip_home) in portrait with its action bar in tabs mode; SipHome and
	 * HomeVarejo keep the bar it returns in their static ab.
	 */
	static ActionBar showTabbedHome(SherlockFragmentActivity activity) {
		activity.setContentView(R.layout.sip_home);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActionBar bar = activity.getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setDisplayShowTitleEnabled(true);
		bar.setIcon(R.drawable.banner_top_icon);
		bar.setTitle(R.string.app_name_short);
		return bar;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showGroupMessage(intent);
	}

	/**
	 * The IM notification opens this screen with "ShowGroupMessage": its conversations tab is
	 * selected.
	 */
	private void showGroupMessage(Intent intent) {
		if (Config.featureIM && intent.getBooleanExtra("ShowGroupMessage", false)) {
			ab.setSelectedNavigationItem(TAB_INDEX_IM);
			mViewPager.setCurrentItem(TAB_INDEX_IM, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		onForeground = true;
		itemClick = false;
		MyApplication.stopActivityTransitionTimer();
		sendBroadcast(new Intent(SipManager.INTENT_REGISTER_FROM_PUSH));

		if (imStarted) {
			if (IMConversationsFragment.viewCreated) {
				ConnectorIMController.LoadConversations();
			}
			showUnreadCount(ConnectorIMController.GetNumberConversationUnRead());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Opening another screen of the app, or a call in progress, keeps the app in the
		// foreground. Otherwise the app went to background: transition timer and SIP stop.
		if (!itemClick && !NubitalkService.callInProgress()) {
			onForeground = false;
			startTransitionTimer();
			if (ServiceManager.getSupportPush()) {
				sendBroadcast(new Intent(SipManager.INTENT_REGISTER_STOP));
			}
		}
	}

	static void startTransitionTimer() {
		if (MyApplication.mShareAppContact == null) {
			MyApplication.createSingletoon().startActivityTransitionTimer();
		} else {
			MyApplication.mShareAppContact.startActivityTransitionTimer();
		}
	}

	// Credentials check

	static String getDecryptedPassword(Context context) {
		SharedPreferences settings = context.getSharedPreferences("username", MODE_PRIVATE);
		String password = "";
		try {
			password = Encryptor.decrypt(LogInScreen.NUBITALK, settings.getString("password", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return password;
	}

	/**
	 * Opened other than by sign-in (e.g. from the IM notification): the stored credentials are
	 * checked with the same login request; validateUserCredentials gets the answer.
	 */
	private void checkUserCredentials() {
		String nameRequestLogin = Config.featureIM ? "LoginUserWithCaps" : "LoginUser";
		SharedPreferences settings = getSharedPreferences("username", MODE_PRIVATE);
		new AsyncLoginRequest(this, nameRequestLogin, false).execute(settings.getString("username", ""),
				getDecryptedPassword(this), Config.capabilities);
	}

	/**
	 * Answer of the credentials check: null is a refused login (or a server error), which signs
	 * the user out; the "ConnectionException" marker (server unreachable) keeps the session.
	 */
	public void validateUserCredentials(SoapObject soap) {
		if (soap == null) {
			Log.d(THIS_FILE, "Stored credentials refused");
			signOut(this);
		} else if (soap.getName().equals("ConnectionException")) {
			Log.d(THIS_FILE, "Credentials not checked: no connection");
		}
	}

	// Log out

	/**
	 * Tells the server, then signs out.
	 */
	static void logOut(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences("username", MODE_PRIVATE);
		new AsyncLogoutRequest(activity, "LogoutUser", false).execute(settings.getString("username", ""),
				getDecryptedPassword(activity));
		signOut(activity);
	}

	/**
	 * Marks the user as logged out (the login screen then shows its form instead of signing in
	 * again), lets the SIP service stop, logs out of IM and opens the login screen.
	 */
	static void signOut(Activity activity) {
		new PreferencesProviderWrapper(activity).setPreferenceBooleanValue("has_been_quit", true);
		activity.sendBroadcast(new Intent(SipManager.ACTION_SIP_CAN_BE_STOPPED));
		if (Config.featureIM) {
			ConnectorIMController.LogoutIM();
			imStarted = false;
		}
		Intent intent = new Intent(activity, LogInScreen.class);
		activity.startActivity(intent);
		activity.finish();
	}

	// Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addHomeMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The screens the home menu starts; the voice quality entry only when Config.isVisibleQV.
	 */
	static void addHomeMenu(Menu menu) {
		menu.add(0, MENU_STATUS, 0, R.string.status_tab);
		if (Config.isVisibleQV) {
			menu.add(0, MENU_QUALITY_VOICE, 0, R.string.menu_qualityvoice);
		}
		menu.add(0, MENU_MORE, 0, R.string.home_menu_more);
		menu.add(0, MENU_ACCOUNT, 0, R.string.home_menu_account);
		menu.add(0, MENU_LOGOUT, 0, R.string.home_menu_logout);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onHomeMenuItem(this, item.getItemId()) || super.onOptionsItemSelected(item);
	}

	static boolean onHomeMenuItem(Activity activity, int itemId) {
		Class<?> screen;
		switch (itemId) {
			case MENU_STATUS:
				screen = StatusChooser.class;
				break;
			case MENU_QUALITY_VOICE:
				screen = ConfigViewVoiceQualityBest.class;
				break;
			case MENU_MORE:
				screen = MoreOptions.class;
				break;
			case MENU_ROUTING:
				screen = RoutingProfileOptions.class;
				break;
			case MENU_ACCOUNT:
				screen = WizardUtils.getWizardClass(WizardUtils.ACCOUNT_WIZARD).classObject;
				break;
			case MENU_LOGOUT:
				logOut(activity);
				return true;
			default:
				return false;
		}
		itemClick = true;
		Intent intent = new Intent(activity, screen);
		if (itemId == MENU_ACCOUNT) {
			// The account screen edits the account sign-in stored
			intent.putExtra("id", PreferenceManager.getDefaultSharedPreferences(activity).getLong("accountID", -1));
		}
		activity.startActivity(intent);
		return true;
	}

	// IM

	/**
	 * Connects the IM module for the signed-in user when Config.featureIM is on and the user has
	 * IM enabled; this screen then listens for the unread count.
	 */
	private void startIM() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!Config.featureIM || !prefs.getBoolean("IMEnabled", false)) {
			return;
		}
		connectIM(this, this);
		imStarted = true;
	}

	/**
	 * Connects the signed-in user to the IM server of the app's settings ("webserviceim"); the
	 * listener hears the register result and new messages. Also used by the IM module's LoginActivity.
	 * A connection made before is closed first, so a new home screen or a second Connect replaces it.
	 */
	public static void connectIM(Activity activity, ControllerUIListeners listener) {
		ConnectorIMController.UnRegisterIM();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences settings = activity.getSharedPreferences("username", MODE_PRIVATE);
		String urlService = prefs.getString("webserviceim", Config.webServiceIM);
		ConnectorIMController.InitIM(urlService, settings.getString("username", ""),
				getDecryptedPassword(activity), GCMMessaging.getRegistrationId(activity), Config.pushAppName,
				prefs.getString("Name", ""), prefs.getString("ShortNumber", ""), activity);
		ConnectorIMController.RegisterViewToListener(listener);
		ConnectorIMController.InitWebSocket(urlService);
	}

	/**
	 * The IM tab shows the number of unread conversations, e.g. "Messages (2)".
	 */
	private void showUnreadCount(final int unread) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (imTab != null) {
					String title = getString(R.string.home_im_tab);
					imTab.setText(unread > 0 ? title + " (" + unread + ")" : title);
				}
			}
		});
	}

	@Override
	public void OnUpdateViewWithNewMessage(boolean isNewConversation, String cNumber, String cName,
			String cLastMessage, String cMessageID) {
		// cNumber carries the number of unread conversations
		try {
			showUnreadCount(Integer.parseInt(cNumber));
		} catch (NumberFormatException e) {
			Log.d(THIS_FILE, "Unread count not a number: " + cNumber);
		}
	}

	@Override
	public void OnReceiveMessageListener(MessageModel MessageObject, long ID, boolean first) {
	}

	@Override
	public void OnStartActivityConversationActivity(boolean first) {
	}

	@Override
	public void OnRegisterListener(boolean register) {
		Log.d(THIS_FILE, "IM registered: " + register);
	}

	/**
	 * IM tab: hosts the conversation list view the IM module builds (when IM is connected).
	 */
	public static class IMConversationsFragment extends SherlockFragment {

		static boolean viewCreated = false;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
			if (imStarted) {
				viewCreated = true;
				return ConnectorIMController.GetGroupConversationView(container);
			}
			TextView unavailable = new TextView(getActivity());
			unavailable.setText(R.string.home_im_unavailable);
			unavailable.setGravity(Gravity.CENTER);
			return unavailable;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			viewCreated = false;
		}
	}

	/**
	 * Connects the action bar tabs with the pager, as AddCall's TabsAdapter does: it listens to
	 * changes in tabs and pages and keeps the selected tab and the current page in step.
	 */
	static class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener,
			ActionBar.TabListener {
		private final SherlockFragmentActivity mActivity;
		private final ActionBar mActionBar;
		private final CustomViewPager mViewPager;
		private final List<String> mTabs = new ArrayList<String>();

		public TabsAdapter(SherlockFragmentActivity activity, ActionBar ab, CustomViewPager pager) {
			super(activity.getSupportFragmentManager());
			mActivity = activity;
			mActionBar = ab;
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		/**
		 * The tab and its class name are appended together, so the tab position always equals
		 * the page index.
		 */
		public void addTab(ActionBar.Tab tab, Class<?> clss) {
			mTabs.add(clss.getName());
			mActionBar.addTab(tab.setTabListener(this));
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Instantiated by class name: each tab class has a public no-argument constructor.
			return Fragment.instantiate(mActivity, mTabs.get(position));
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// setCurrentItem fires onPageSelected, which selects the tab again: the guard stops
			// the loop.
			if (mViewPager.getCurrentItem() != tab.getPosition()) {
				mViewPager.setCurrentItem(tab.getPosition(), true);
			}
		}

		@Override
		public void onPageSelected(int position) {
			mActionBar.setSelectedNavigationItem(position);
			// The contacts lists add their search item only while their tab is selected.
			mActivity.supportInvalidateOptionsMenu();
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
