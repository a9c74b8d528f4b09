/*
 * Hosts the contact tabs in a TabHost: an "all" tab always, and a second tab unless
 * Config.isModeIndividual. TabManager listens for tab changes and uses fragment transactions to
 * create, attach, show and hide one fragment per tag, while the TabHost only holds empty
 * placeholder views. The fragments it creates are published in static fields, which the static
 * setters and refreshParameters use to push new contact data into them. The selected tab tag is
 * saved with the instance state and restored when the view is created again.
 */
package pt.collab.onepbx.mobileextensions.ui.contacts;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.HashMap;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.ui.SipHome;
import pt.collab.onepbx.mobileextensions.utils.Log;
import pt.collab.onepbx.mobileextensions.utils.contacts.Item;
import pt.collab.onepbx.mobileextensions.utils.contacts.PresenceUser;

public class Contacts extends SherlockFragment {

    TabHost mTabHost;
    TabManager mTabManager;
    private static final String THIS_FILE = "CONTACTS";

    private static final String ALL_TAB = "all";
    private static final String NUBITALK_TAB = "nubitalk";

    /**
     * Static fields shared by every instance; the two fragment fields stay null until onTabChanged
     * first creates or attaches the matching tab.
     */
    public static NubitalkContacts nubitalkContactsFragment;
    public static AllContacts allContactsFragment;
    public static SipHome context;
    public static ArrayList<Item> allPresenceUsers;
    /**
     * The same list object is kept for the whole process; setPresenceUsers only replaces its
     * contents.
     */
    public static ArrayList<PresenceUser> presenceUsers = new ArrayList<PresenceUser>();
    public static ActionBar ab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTabHost = (TabHost) getActivity().findViewById(android.R.id.tabhost);
        // setup must run before any tab is added to the host.
        mTabHost.setup();

        // TextView
        TextView tvAllContacts = new TextView(getActivity());
        tvAllContacts.setTextColor(getResources().getColor(R.color.pressed_collabmobile));
        tvAllContacts.setText(R.string.all_contacts_all);
        tvAllContacts.setTypeface(null, Typeface.BOLD);
        tvAllContacts.setGravity(Gravity.CENTER);

        TextView tvNubitalkContacts = new TextView(getActivity());
        tvNubitalkContacts.setTextColor(getResources().getColor(R.color.pressed_collabmobile));
        tvNubitalkContacts.setTypeface(null, Typeface.BOLD);
        tvNubitalkContacts.setText(R.string.app_name_contacts);
        tvNubitalkContacts.setGravity(Gravity.CENTER);

        // The constructor registers the listener before any tab exists, so adding the first tab,
        // which TabHost makes current, already runs onTabChanged and creates the "all" fragment.
        mTabManager = new TabManager(this, mTabHost, android.R.id.tabcontent);

        Bundle b = getArguments();
        // Both tabs get the same arguments bundle that this fragment received.
        mTabManager.addTab(mTabHost.newTabSpec(ALL_TAB).setIndicator(tvAllContacts), AllContacts.class, b);
        if (!Config.isModeIndividual) {
            mTabManager.addTab(mTabHost.newTabSpec(NUBITALK_TAB).setIndicator(tvNubitalkContacts), NubitalkContacts.class, b);
        }

        // Every indicator gets the same background, with its height taken from the intrinsic
        // height of a separate small drawable.
        for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); ++i) {
            mTabHost.getTabWidget().getChildAt(i)
                    .setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator_ab_collabmobile));
            mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = getResources()
                    .getDrawable(R.drawable.minitab_indicator_small).getIntrinsicHeight();

        }

        if (savedInstanceState != null) {
            // Brings back the tab that was selected when the state was saved.
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTabHost != null) {
            outState.putString("tab", mTabHost.getCurrentTabTag());
        }
    }

    /**
     * Keeps one TabInfo per tag and does the fragment work behind tab switches; the TabHost's own
     * content area only ever holds empty views.
     */
    static public class TabManager implements TabHost.OnTabChangeListener {
        private final SherlockFragment mfragment;
        private final TabHost mTabHost;
        private final int mContainerId;
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        /**
         * Stays null until the second tab is selected for the first time; after that, onTabChanged
         * only hides and shows fragments that already exist.
         */
        TabInfo mLastTab;

        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;
            private SherlockFragment fragment;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        /**
         * TabHost requires content for each tab, so it gets a zero-sized empty view while the real
         * UI lives in the fragment container.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        public TabManager(SherlockFragment fragment, TabHost tabHost, int containerId) {
            mfragment = fragment;
            mTabHost = tabHost;
            mContainerId = containerId;
            mTabHost.setOnTabChangedListener(this);

        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            // Set here, so callers pass a spec with only a tag and an indicator.
            tabSpec.setContent(new DummyTabFactory(mfragment.getActivity()));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);

            // A fragment with this tag may already exist in the fragment manager. If it is
            // attached, it is detached until its tab is first selected.
            info.fragment = (SherlockFragment) mfragment.getFragmentManager().findFragmentByTag(tag);
            if (info.fragment != null && !info.fragment.isDetached()) {
                FragmentTransaction ft = mfragment.getFragmentManager().beginTransaction();
                ft.detach(info.fragment);
                ft.commit();
            }
            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
        }

        public void onTabChanged(String tabId) {
            // With the two tags in use, this lookup finds a TabInfo for any tab the host can
            // select.
            TabInfo newTab = mTabs.get(tabId);

            FragmentTransaction ft = mfragment.getFragmentManager().beginTransaction();

            // The first calls create the fragment and add it under its tag (or attach the one
            // restored), and publish it in the matching static field. Only selecting "nubitalk" sets
            // mLastTab, which also hides "all".
            if (mLastTab == null) {

                if (newTab.fragment == null) {
                    newTab.fragment = (SherlockFragment) SherlockFragment.instantiate(mfragment.getActivity(), newTab.clss.getName(),
                            newTab.args);
                    ft.add(mContainerId, newTab.fragment, newTab.tag);
                }
                else {
                    // A fragment the fragment manager restored was detached by addTab: it is
                    // attached again.
                    ft.attach(newTab.fragment);
                }

                if (tabId.compareTo(NUBITALK_TAB) == 0) {
                    nubitalkContactsFragment = (NubitalkContacts) newTab.fragment;
                }
                else if (tabId.compareTo(ALL_TAB) == 0) {
                    allContactsFragment = (AllContacts) newTab.fragment;
                }
                if (tabId.compareTo(NUBITALK_TAB) == 0) {
                    mLastTab = newTab;
                    // Trace: "all" is created first, while mLastTab is null; selecting the second
                    // tab creates its fragment, sets mLastTab and hides "all" in the same
                    // transaction.
                    ft.hide(mTabs.get(ALL_TAB).fragment);
                }

            }
            else {

                // A TabInfo still without a fragment is left alone here; otherwise the other one
                // of the two tabs is hidden and the selected one is shown.
                if (newTab.fragment != null) {
                    if (tabId.compareTo(ALL_TAB) != 0) {
                        ft.hide(mTabs.get(ALL_TAB).fragment);
                    }
                    else {
                        ft.hide(mTabs.get(NUBITALK_TAB).fragment);
                    }
                    ft.show(newTab.fragment);
                }
            }

            mTabHost.setCurrentTabByTag(tabId);
            // The commit is applied asynchronously, so the fragment changes take effect after this
            // method returns.
            ft.commit();

            // Hide keyboard after changing tabs
            if (nubitalkContactsFragment != null && nubitalkContactsFragment.getSherlockActivity() != null
                    && tabId.compareTo(NUBITALK_TAB) != 0) {
                InputMethodManager imm = (InputMethodManager) nubitalkContactsFragment.getSherlockActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                if (nubitalkContactsFragment.search != null) {
                    nubitalkContactsFragment.search.setText("");
                    imm.hideSoftInputFromWindow(nubitalkContactsFragment.search.getWindowToken(), 0);
                }
            }

            if (allContactsFragment != null && allContactsFragment.getSherlockActivity() != null
                    && tabId.compareTo(ALL_TAB) != 0) {
                InputMethodManager imm = (InputMethodManager) allContactsFragment.getSherlockActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                if (allContactsFragment.search != null) {
                    allContactsFragment.search.setText("");
                    imm.hideSoftInputFromWindow(allContactsFragment.search.getWindowToken(), 0);
                }
            }

        }
    }

    /**
     * Only forwards when the all-contacts fragment exists and is attached to an activity;
     * otherwise the refresh is silently skipped.
     */
    public void refreshParameters() {
        Log.d(THIS_FILE, "Start Refreshing Contacts");

        if (allContactsFragment != null && allContactsFragment.getActivity() != null) {
            allContactsFragment.refreshParameters();
        }
    }

    public static void setAllPresenceUsers(ArrayList<Item> pUsers) {
        // The list is stored even when no fragment is attached; only the refresh is skipped.
        allPresenceUsers = pUsers;
        if (nubitalkContactsFragment != null && nubitalkContactsFragment.getActivity() != null) {
            nubitalkContactsFragment.refreshParameters();
        }
    }

    public static void setPresenceUsers(ArrayList<Item> pUsers) {
        // Clearing comes first, so a null list or an element that is not a PresenceUser throws
        // partway and leaves the list empty or partly filled.
        presenceUsers.clear();
        for (Item it : pUsers) {
            presenceUsers.add((PresenceUser) it);
        }
    }

}
