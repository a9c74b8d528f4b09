/*
 * Builds the registration notification layout as RemoteViews with three fixed account slots. Each
 * slot is a cell holding an icon and a label. clearRegistrations hides every cell. addAccountInfos
 * then shows one cell per account in list order. addAccountInfos never hides cells, so calling
 * clearRegistrations first is what removes slots left over from an earlier, longer list.
 */
package pt.collab.onepbx.mobileextensions.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.api.SipProfileState;
import pt.collab.onepbx.mobileextensions.wizards.WizardUtils;

public class RegistrationNotification extends RemoteViews {
    /**
     * The three arrays are indexed together: slot i uses cells[i], icons[i] and texts[i].
     */
    private static final Integer[] cells = {R.id.cell1, R.id.cell2, R.id.cell3};
    private static final Integer[] icons = {R.id.icon1, R.id.icon2, R.id.icon3};
    private static final Integer[] texts = {R.id.account_label1, R.id.account_label2, R.id.account_label3};

    public RegistrationNotification(String aPackageName) {
        super(aPackageName, R.layout.notification_registration_layout);
    }

    public void clearRegistrations() {
        for(Integer cellId : cells) {
            this.setViewVisibility(cellId, View.GONE);
        }
    }

    public void addAccountInfos(Context context, ArrayList<SipProfileState> activeAccountsInfos) {
        int i = 0;

        for(SipProfileState accountInfo : activeAccountsInfos) {
            // Slots fill only up to cells.length. With five accounts, the first three fill slots 0
            // to 2 and the rest are ignored.
            if (i < cells.length) {
                this.setViewVisibility(cells[i], View.VISIBLE);

                WizardUtils.WizardInfo wizardInfos = WizardUtils.getWizardClass(accountInfo.getWizard());
                // An account whose wizard is not found still has its cell shown, but its icon and
                // label are left as they were.
                if (wizardInfos != null) {
                    CharSequence dName = accountInfo.getDisplayName();
                    this.setImageViewResource(icons[i], R.drawable.nubitalk_notification_image);
                    // An empty or null display name leaves the label untouched.
                    if (!TextUtils.isEmpty(dName)) {

                        this.setTextColor(texts[i], Color.GRAY);
                        this.setTextViewText(texts[i], dName);
                    }
                }

                i++;
            }
        }
    }
}
