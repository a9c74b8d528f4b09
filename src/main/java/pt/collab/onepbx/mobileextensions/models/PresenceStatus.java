/*
 * Carries one presence status row, which is either a real status or a list section header. Real
 * statuses go through ksoap2's KvmSerializable contract. In that contract getPropertyCount,
 * getPropertyInfo, getProperty and setProperty all address the same seven fields by index 0 to 6,
 * so the four must stay in step. The section fields isSection and sectionTitle sit outside that
 * index map, so they are not exposed to or filled by the serializer.
 */
package pt.collab.onepbx.mobileextensions.models;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class PresenceStatus implements KvmSerializable {
	public int StatusID;
	public int StatusCode;
	public String StatusName;
	public boolean ShowName;
	public int UserID;
	public boolean IsSystem;
	public int RoutingProfileID;
	/**
	 * False by default, so statuses built from data or by the status constructors count as
	 * ordinary rows; only the section constructor sets it.
	 */
	public boolean isSection = false;
	public String sectionTitle;
	
	public PresenceStatus() { }
	
	/***
	 * Constructor for statuses not showing routing
	 * profile info
	 */
	public PresenceStatus(int StatusID, int StatusCode, 
            					String StatusName, boolean ShowName, 
            					int UserID)
	{
		// IsSystem and RoutingProfileID keep their defaults here, false and 0.
		setStatusId(StatusID);
		setStatusCode(StatusCode);
		setStatusName(StatusName);
		setShowName(ShowName);
		setUserId(UserID);
	}
	
	/***
	 * Constructor for statuses with routing
	 * profile info
	 */
	public PresenceStatus(int StatusID, int StatusCode, 
            					String StatusName, boolean ShowName, 
            					int UserID, boolean IsSystem, 
            					int RoutingProfileID)
	{
		setStatusId(StatusID);
		setStatusCode(StatusCode);
		setStatusName(StatusName);
		setShowName(ShowName);
		setUserId(UserID);
		setIsSystem(IsSystem);
		setRoutingProfileID(RoutingProfileID);
	}
	
	/***
	 * Contrutor for PresenceStatus used as header section
	 * in the ListView in which is to be displayed
	 */
	public PresenceStatus(String title, boolean isSection)
	{
		// Only the title and flag are set; every status field keeps its default of 0, null or
		// false.
		setSectionTitle(title);
		setIsSection(isSection);
	}
	
	public void setStatusId(int statusId) {
		this.StatusID = statusId;
	}

	public void setStatusName(String statusName) {
		this.StatusName = statusName;
	}

	public void setStatusCode(int statusCode) {
		this.StatusCode = statusCode;
	}
	
	public void setUserId(int userId) {
		this.UserID = userId;
	}
	
	public void setShowName(boolean showName) {
		this.ShowName = showName;
	}
	
	public void setIsSystem(boolean system) {
		this.IsSystem = system;
	}
	
	public void setRoutingProfileID(int routingProfileID) {
		this.RoutingProfileID = routingProfileID;
	}
	
	public void setIsSection(boolean section) {
		this.isSection = section;
	}
	
	public void setSectionTitle(String title) {
		this.sectionTitle = title;
	}

	public int getStatusId() {
		return this.StatusID;
	}

	public int getStatusCode() {
		return this.StatusCode;
	}

	public String getStatusName() {
		return this.StatusName;
	}
	
	public boolean isShowName() {
		return this.ShowName;
	}
	
	public int getUserId() {
		return this.UserID;
	}
	
	public boolean getIsSystem() {
		return this.IsSystem;
	}
	
	public int getRoutingProfileID() {
		return this.RoutingProfileID;
	}
	
	public boolean getIsSection() {
		return this.isSection;
	}
	
	public String getSectionTitle() {
		return this.sectionTitle;
	}

	@Override
	public Object getProperty(int index) {
		// Primitive fields are autoboxed, so index 3 yields a Boolean and index 0 an Integer; an
		// index outside 0 to 6 falls through the switch and returns null.
		Object obj = null;
		
		switch(index){
			case 0:	obj = this.StatusID;	break;
			case 1:	obj = this.StatusCode;	break;
			case 2: obj = this.StatusName;	break;
			case 3:	obj = this.ShowName;		break;
			case 4: obj = this.UserID;		break;
			case 5:	obj = this.IsSystem;		break;
			case 6:	obj = this.RoutingProfileID; break;
		}
		
		return obj;
	}

	@Override
	public int getPropertyCount() {
		// Must equal the number of indices the three index methods handle, here 0 to 6.
		return 7;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		// Gives the serializer the name and type for each index; an index outside 0 to 6 leaves
		// info untouched.
		switch(index){
			case 0:
				info.type = PropertyInfo.INTEGER_CLASS;
				info.name = "StatusID";
				break;
			case 1:
				info.type = PropertyInfo.INTEGER_CLASS;
				info.name = "StatusCode";
				break;
			case 2:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "StatusName";
				break;
			case 3:
				info.type = PropertyInfo.BOOLEAN_CLASS;
				info.name = "ShowName";
				break;
			case 4:
				info.type = PropertyInfo.INTEGER_CLASS;
				info.name = "UserID";
				break;
			case 5:
				info.type = PropertyInfo.BOOLEAN_CLASS;
				info.name = "IsSystem";
				break;
			case 6:
				info.type = PropertyInfo.INTEGER_CLASS;
				info.name = "RoutingProfileID";
				break;
		}	
	}

	@Override
	public void setProperty(int index, Object value) {
		// Works from the value's string form, so a value whose toString is "5" at index 1 sets
		// StatusCode to 5. Integer.parseInt throws NumberFormatException on non-numeric text,
		// while Boolean.parseBoolean yields false for anything but "true" in any case. Indices
		// outside 0 to 6 are ignored.
		switch(index)
		{
			case 0:	
				this.StatusID = Integer.parseInt(value.toString());
				break;
			case 1:
				this.StatusCode = Integer.parseInt(value.toString());
				break;
			case 2:
				this.StatusName = value.toString();
				break;
			case 3:
				this.ShowName = Boolean.parseBoolean(value.toString());
				break;
			case 4:
				this.UserID = Integer.parseInt(value.toString());
				break;
			case 5:
				this.IsSystem = Boolean.parseBoolean(value.toString());
				break;
			case 6:
				this.RoutingProfileID = Integer.parseInt(value.toString());
				break;
		}
	}
}
