/*
 * Captures an account's display name when it is built, so later edits to the profile do not show
 * here.
 */
package pt.collab.onepbx.mobileextensions.api;

import pt.collab.onepbx.mobileextensions.wizards.WizardUtils;

/**
 * A registered account, as the registration notification shows it.
 */
public class SipProfileState {

	private final String displayName;

	public SipProfileState(SipProfile profile) {
		displayName = profile.display_name;
	}

	/**
	 * Every account of the app is edited with the one account wizard.
	 */
	public String getWizard() {
		return WizardUtils.ACCOUNT_WIZARD;
	}

	public CharSequence getDisplayName() {
		return displayName;
	}
}
