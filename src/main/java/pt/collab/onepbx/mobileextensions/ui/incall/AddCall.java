/*
 * Shows a portrait screen for adding a call, with two action bar tabs, contacts and a dialer,
 * backed by a swipeable pager. TabsAdapter is both the pager's adapter and page listener and every
 * tab's listener, so picking a tab moves the pager and swiping a page selects the matching tab.
 * Config.isModeIndividual decides whether the contacts page is PhoneContacts or Contacts. Each
 * page fragment is created with an "addCall" argument set to true and is kept in an activity
 * field. The adapter must exist before tabs are added, and tabs are added contacts first, then
 * dialer, so positions match the TAB_INDEX constants.
 */
package pt.collab.onepbx.mobileextensions.ui.incall;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.ui.contacts.Contacts;
import pt.collab.onepbx.mobileextensions.ui.contacts.PhoneContacts;
import pt.collab.onepbx.mobileextensions.ui.support.CustomViewPager;
import pt.collab.onepbx.mobileextensions.ui.support.ViewPager;

public class AddCall extends SherlockFragmentActivity {


    /**
     * Tab and page positions come from the order of addTab calls in onCreate: contacts is added
     * first and gets 0, and the dialer gets 1.
     */
    public static final int TAB_INDEX_CONTACTS = 0;
    public static final int TAB_INDEX_DIALER = 1;
    /**
     * Set in onCreate and used by selectTab to pick the tab.
     */
    public static ActionBar ab;
    private CustomViewPager mViewPager;
    ActionBar.Tab dialerTab, contactsTab;
    /**
     * These fields are filled by TabsAdapter.getItem when the pager creates a page, and stay null
     * until then. Only one of contactsFragment and phoneContactsFragment is set, chosen by
     * Config.isModeIndividual.
     */
    DialerTransferFragment dialerFragment;
    Contacts contactsFragment;
    PhoneContacts phoneContactsFragment;
    private TabsAdapter mTabsAdapter;
    /**
     * Read only by clearDetails. It defaults to false.
     */
    private boolean mDualPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sip_home);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Config the action bar style
        ab = getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setIcon(R.drawable.banner_top_icon);

        ab.setTitle(R.string.app_name_short);

        contactsTab = ab.newTab().setText(R.string.contacts_tab);
        dialerTab = ab.newTab().setText(R.string.dialpad_tab);

        // Define the view pager
        mViewPager = (CustomViewPager) findViewById(R.id.pager);
        // One page on each side stays alive, so with two pages both fragments are kept once
        // created.
        mViewPager.setOffscreenPageLimit(1);
        // The constructor registers the adapter with the pager, so it must run before addTab
        // calls.
        mTabsAdapter = new TabsAdapter(this, getSupportActionBar(), mViewPager);

        // Add tabs to the action bar
        if (!Config.isModeIndividual) {
            mTabsAdapter.addTab(contactsTab, Contacts.class);
        } else {
            mTabsAdapter.addTab(contactsTab, PhoneContacts.class);
        }
        mTabsAdapter.addTab(dialerTab, DialerTransferFragment.class);

        // Selects the default tab
        selectTab(TAB_INDEX_CONTACTS);
    }


    /**
     * Selects the action bar tab at the given index, then smoothly scrolls the pager to the same
     * position. The tab and page listeners in TabsAdapter then see the two already in agreement.
     */
    public void selectTab(int tab) {
        ActionBar.Tab selTab = getSupportActionBar().getTabAt(tab);
        ab.selectTab(selTab);
        mViewPager.setCurrentItem(tab, true);
    }


    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        switch (item.getItemId()) {
            // The home icon is shown as Up by setDisplayHomeAsUpEnabled, and pressing it acts like
            // Back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Helper class that connects the action bar tabs with the ViewPager. It
     * listens to changes in tabs and pages, and keeps the selected tab and the
     * current page of the ViewPager in sync.
     */
    private class TabsAdapter extends FragmentPagerAdapter implements
            ViewPager.OnPageChangeListener, ActionBar.TabListener {
        private final Context mContext;
        private final ActionBar mActionBar;
        private final CustomViewPager mViewPager;
        /**
         * Fragment class names in tab order. The index in this list is both the pager position and
         * the tab position.
         */
        private final List<String> mTabs = new ArrayList<String>();
        private boolean hasClearedDetails = false;
        private int mCurrentPosition = -1;

        public TabsAdapter(SherlockFragmentActivity activity, ActionBar ab, CustomViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mActionBar = ab;
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        public void addTab(ActionBar.Tab tab, Class<?> clss) {
            mViewPager.setOffscreenPageLimit(1);
            // The class name is stored before the tab is added, and notifyDataSetChanged lets the
            // pager see the new page count.
            mTabs.add(clss.getName());
            mActionBar.addTab(tab.setTabListener(this));
            notifyDataSetChanged();
            mViewPager.setOffscreenPageLimit(1);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putBoolean("addCall", true);
            Fragment fragment = Fragment.instantiate(mContext, mTabs.get(position), args);
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position,
            // so these fields hold the instance that was created most recently.
            switch (position) {
                case TAB_INDEX_CONTACTS:
                    if (!Config.isModeIndividual) {
                        contactsFragment = (Contacts) fragment;
                    } else {
                        phoneContactsFragment = (PhoneContacts) fragment;
                    }
                    break;
                case TAB_INDEX_DIALER:
                    dialerFragment = (DialerTransferFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab,
                                  FragmentTransaction ft) {
            clearDetails();
            // This skips moving the pager when it already shows that page, as happens when the tab
            // was selected from onPageSelected after a swipe.
            if (mViewPager.getCurrentItem() != tab.getPosition()) {
                mViewPager.setCurrentItem(tab.getPosition(), true);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the tab in step with a page that was swiped to.
            mActionBar.setSelectedNavigationItem(position);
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

        /**
         * Make sure the details fragment is removed if needed when switching
         * tabs.
         */
        private void clearDetails() {
            // When both flags allow it, the details frame is replaced by an empty fragment with a
            // fade transition.
            if (mDualPane && !hasClearedDetails) {
                // We must clear the details frame
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                ft.replace(R.id.details, new SherlockFragment(), null);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        }

    }
}
