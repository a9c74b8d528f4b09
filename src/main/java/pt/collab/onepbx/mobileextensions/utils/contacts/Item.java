/*
 * Declares comparable list entries that expose type flags, a name, a capabilities string and a
 * profile bitmap.
 */
package pt.collab.onepbx.mobileextensions.utils.contacts;

import android.graphics.Bitmap;

public interface Item extends Comparable<Item> {
    boolean isCombinedContact();
    boolean isNubitalkContact();
    boolean isSection();

    String getCapabilities();
    String getName();
    Bitmap getProfilePicture();
}
