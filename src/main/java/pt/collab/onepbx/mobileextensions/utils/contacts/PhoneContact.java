/*
 * Holds one address-book contact for lists of Item entries: an id, a name, an optional picture and
 * a list of {type, number} string pairs. The list starts empty, and the getter returns the held
 * list object itself. The contact answers the Item questions as a plain entry: not combined, not a
 * section, no capabilities. Entries order by name through compareTo.
 */
package pt.collab.onepbx.mobileextensions.utils.contacts;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A contact of the phone's address book. Its numbers are {type, number} pairs; entries sort by
 * name, ignoring case.
 */
public class PhoneContact implements Item {

	private Bitmap profilePicture;
	private String id, name;
	private ArrayList<String[]> phoneNumber = new ArrayList<String[]>();

	public PhoneContact() {
	}

	public PhoneContact(String name, String id) {
		this.name = name;
		this.id = id;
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
	public boolean isSection() {
		return false;
	}

	@Override
	public String getCapabilities() {
		return null;
	}

	@Override
	public int compareTo(Item contact) {
		int friendCompare = -1;

		// As in CombinedContact, a missing name sorts first
		try {
			friendCompare = this.name.compareToIgnoreCase(contact.getName());
		}
		catch (NullPointerException e) {
			// compareToIgnoreCase throws when either name is null, and the catch then decides by
			// hand: this unnamed and the other named gives -1, this named and the other unnamed
			// gives 1, and both unnamed gives 0. Example: a null name against "Ann" returns -1, so
			// the unnamed entry comes first.
			friendCompare = this.name != null ? 1 : contact.getName() != null ? -1 : 0;
		}

		return friendCompare;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<String[]> getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(ArrayList<String[]> phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public Bitmap getProfilePicture() {
		return profilePicture;
	}

	public void setProfilePicture(Bitmap profilePicture) {
		this.profilePicture = profilePicture;
	}
}
