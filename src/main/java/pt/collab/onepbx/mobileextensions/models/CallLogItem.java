/*
 * Immutable call log entry that writes its six fields to a Parcel and reads them back through
 * CREATOR and the private Parcel constructor.
 */
package pt.collab.onepbx.mobileextensions.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One call of the local call log: date in epoch ms, duration in ms, type 1 incoming, 2 outgoing,
 * 3 missed. Parcelable, so a list of them travels in an Intent.
 */
public class CallLogItem implements Parcelable {

	private int id;
	private String number;
	private String remoteContact;
	private int type;
	private long date;
	private long duration;

	public CallLogItem(int id, String number, String remoteContact, int type, long date, long duration) {
		this.id = id;
		this.number = number;
		this.remoteContact = remoteContact;
		this.type = type;
		this.date = date;
		this.duration = duration;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one order without
	 * the other shifts every value after it.
	 */
	private CallLogItem(Parcel in) {
		id = in.readInt();
		number = in.readString();
		remoteContact = in.readString();
		type = in.readInt();
		date = in.readLong();
		duration = in.readLong();
	}

	/**
	 * CREATOR must be a public static field with this name, because Parcel looks it up to rebuild
	 * items, including whole lists sent in an Intent.
	 */
	public static final Parcelable.Creator<CallLogItem> CREATOR = new Parcelable.Creator<CallLogItem>() {
		@Override
		public CallLogItem createFromParcel(Parcel in) {
			return new CallLogItem(in);
		}

		@Override
		public CallLogItem[] newArray(int size) {
			return new CallLogItem[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 means no file descriptors are among the contents.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(number);
		out.writeString(remoteContact);
		out.writeInt(type);
		out.writeLong(date);
		out.writeLong(duration);
	}

	public int getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public int getType() {
		return type;
	}

	public long getDate() {
		return date;
	}

	public long getDuration() {
		return duration;
	}
}
