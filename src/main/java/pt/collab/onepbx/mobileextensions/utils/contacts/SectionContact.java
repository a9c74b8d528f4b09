/*
 * Header item for the contact list: it carries only a label, reports itself as a section, and has
 * no capabilities or picture.
 */
package pt.collab.onepbx.mobileextensions.utils.contacts;

import android.graphics.Bitmap;

public class SectionContact implements Item {
	
   private final String name;

   public SectionContact(String name) {
       this.name = name;
   }
   @Override
   public String getName() {
       return name;
   }

    @Override
    public boolean isSection() {
        return true;
    }

	/**
	 * Compares case-insensitively with the other item's name; a null name on either side, or a
	 * null item, is caught and gives -1.
	 */
	@Override
	public int compareTo(Item o) {
		int result = -1;
		try {
			result = this.name.compareToIgnoreCase(o.getName().toLowerCase());		
		} catch(NullPointerException e){}
		return result;
	}

	@Override
	public String getCapabilities() {
		return new String();
	}

	@Override
	public boolean isCombinedContact() {
		return false;
	}

	@Override
	public boolean isNubitalkContact() {
		return false;
	}
	
	@Override
	public Bitmap getProfilePicture() {
		return null;
	}
}
