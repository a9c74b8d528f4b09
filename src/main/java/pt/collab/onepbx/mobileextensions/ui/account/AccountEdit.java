/*
 * An account edit screen that adds nothing to BasePrefsWizard.
 */
package pt.collab.onepbx.mobileextensions.ui.account;

import pt.collab.onepbx.mobileextensions.wizards.BasePrefsWizard;

public class AccountEdit extends BasePrefsWizard {
    
}
