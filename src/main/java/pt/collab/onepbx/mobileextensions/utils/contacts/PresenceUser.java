package pt.collab.onepbx.mobileextensions.utils.contacts;

import android.graphics.Bitmap;

/**
 * Presence directory user with public fields. It is always a nubitalk contact, never a section or
 * combined contact.
 */
public class PresenceUser implements Comparable<Item>, Item {
	
	//Nubitalk user id
	public int UserID;
	//Nubitalk user name
	public String Name;
	//Nubitalk user status number
	public int StatusCode;
	//Nubitalk user status name
	public String StatusName;
	//Nubitalk user long number
	public String ContactNumber;
	//Nubitalk user short number
	public String ShortNumber;
	//Nubitalk user capabilities
	public String Capabilities;
	
	
	private Bitmap contactPic;

	/**
	 * Constructor
	 * @param userID
	 * @param name
	 * @param statusCode
	 * @param statusName
	 * @param contactNumber
	 * @param shortNumber
	 * @param Capabilities
	 */
	public PresenceUser(int userID, String name, int statusCode, String statusName, String contactNumber, String shortNumber, String Capabilities){
		UserID = userID;
		Name = name;
		StatusCode = statusCode;
		StatusName = statusName;
		ContactNumber = contactNumber;
		ShortNumber = shortNumber;
		this.Capabilities = Capabilities;
		
	}
	
	/**
	 * Leaves Name null and StatusCode 0, which the adapter treats as no status icon.
	 */
	public PresenceUser(){
		
	}

	/**
	 * Get user id
	 * @return
	 */
	public int getUserId(){
		return UserID;
	}
	
	@Override
	public String getName(){
		return Name;
	}
	
	public int getStatusCode(){
		return StatusCode;
	}
	
	public void setStatusCode(int statusCode){
		StatusCode = statusCode;
	}
	
	public void setStatusName(String statusName){
		StatusName = statusName;
	}
	
	public String getStatusName(){
		return StatusName;
	}
	
	/**
	 * Get the long (full) number of this contact
	 * @return
	 */
	public String getContactNumber(){
		return ContactNumber;
	}
	
	/**
	 * Get the short number of this contact
	 * @return
	 */
	public String getShortNumber(){
		return ShortNumber;
	}
	
	@Override
	public int compareTo(Item o) {
		int result = -1;
		try {
			result = this.Name.compareToIgnoreCase(o.getName());		
		} catch(NullPointerException e){
			// As in CombinedContact, a missing name sorts first
			result = this.Name != null ? 1 : o.getName() != null ? -1 : 0;
		}
		return result;
	}

	@Override
	public String getCapabilities() {
		return Capabilities;
	}

	@Override
	public boolean isSection() {
		return false;
	}
	
	@Override
	public boolean isCombinedContact(){
		return false;
	}

	@Override
	public boolean isNubitalkContact() {
		return true;
	}
	
	/**
	 * Set the profile image of this contact
	 * @param pic
	 */
	public void setContactPic(Bitmap pic){
		// Adapters show the picture only when it is non-null.
		contactPic = pic;
	}

	@Override
	public Bitmap getProfilePicture() {
		return contactPic;
	}

}
