/*
 * Maps a wizard id string to the activity class that implements it; only ACCOUNT_WIZARD is known,
 * and it maps to AccountEdit.
 */
package pt.collab.onepbx.mobileextensions.wizards;

import pt.collab.onepbx.mobileextensions.ui.account.AccountEdit;

/**
 * The app has one account wizard: AccountEdit, which edits the account that sign-in stores.
 */
public class WizardUtils {

	public static final String ACCOUNT_WIZARD = "ACCOUNT_EDIT";

	public static class WizardInfo {
		public final String id;
		public final Class<?> classObject;

		public WizardInfo(String id, Class<?> classObject) {
			this.id = id;
			this.classObject = classObject;
		}
	}

	/**
	 * Null for an unknown wizard id.
	 */
	public static WizardInfo getWizardClass(String wizardId) {
		// The match is exact and case-sensitive. A null id returns null without throwing, and each
		// call builds a new WizardInfo.
		if (ACCOUNT_WIZARD.equals(wizardId)) {
			return new WizardInfo(ACCOUNT_WIZARD, AccountEdit.class);
		}
		return null;
	}
}
