/*
 * Holds one contact's id, name, phone numbers, short number, status, user id, capabilities and an
 * optional picture as an Item that reports itself as a combined contact, not a section. Instances
 * sort by name, ignoring case, with a missing name sorting first.
 */
package pt.collab.onepbx.mobileextensions.utils.contacts;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class CombinedContact implements Comparable<Item>, Item{

	/**
	 * The constructor does not set this, so getProfilePicture returns null until setProfilePicture
	 * is called.
	 */
	private Bitmap profilePicture;
	private String id, name, ShortNumber, StatusName, capabilities;
	private int UserID, StatusCode;
	/**
	 * The constructor, getter and setter pass the list reference as is, so later changes by a
	 * caller show up here.
	 */
	private ArrayList<String[]> phoneNumber;

	public CombinedContact(String id, String name, ArrayList<String[]> phoneNumber, String shortNumber, int statusCode, int userId, String statusName, String capabilities) {
		this.id = id;
		this.name = name;
		this.phoneNumber = phoneNumber;
		ShortNumber = shortNumber;
		StatusCode = statusCode;
		UserID = userId;
		StatusName = statusName;
		this.capabilities = capabilities;
	}
	
	@Override
	public String getCapabilities() {
		return capabilities;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean isSection() {
		return false;
	}
	
	@Override
	public boolean isCombinedContact(){
		return true;
	}
	
	@Override
	public boolean isNubitalkContact(){
		return false;
	}

	@Override
	public int compareTo(Item contact) {
		// Both the comparison and the null fallback overwrite this starting value.
		int friendCompare = -1;

		// compare by name; a missing name sorts first
		try{
			// A null name sorts before every name, and two null names are equal, so both
			// directions agree. For example, "bob" against "Alice" gives a positive result.
			friendCompare = this.name.compareToIgnoreCase(contact.getName());
		}
		catch (NullPointerException e){
			// Reached when either name is null: a non-null own name gives 1, otherwise a non-null
			// other name gives -1, and two nulls give 0.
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

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		UserID = userID;
	}

	public int getStatusCode() {
		return StatusCode;
	}

	public void setStatusCode(int statusCode) {
		StatusCode = statusCode;
	}

	public String getStatusName() {
		return StatusName;
	}

	public void setStatusName(String statusName) {
		StatusName = statusName;
	}

	public String getShortNumber() {
		return ShortNumber;
	}

	public void setShortNumber(String shortNumber) {
		ShortNumber = shortNumber;
	}

	public void setName(String name) {
		this.name = name;
	}
}
