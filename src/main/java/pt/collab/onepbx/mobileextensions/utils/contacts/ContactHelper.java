/*
 * Keeps app-wide static caches of device contacts, presence users, the merged contact list and a
 * number-to-contact map. Callers get the one instance from getInstance. The list-building getters
 * first store the resolver, activity and resources they are given, because the private builders
 * read only those static fields. getAllContacts fills the list, optionally merging phone contacts
 * with presence users into combined contacts, and convertArrayContactsToHashMap indexes it by
 * number. Call-log readers resolve SIP URIs from the database against that map, and static flags
 * carry add-call and transfer state between screens.
 */
package pt.collab.onepbx.mobileextensions.utils.contacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.collab.onepbx.mobileextensions.R;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.db.DBAdapter;
import pt.collab.onepbx.mobileextensions.models.CallLogItem;
import pt.collab.onepbx.mobileextensions.utils.Log;

public class ContactHelper
{
	/**
	 * Lazily created by getInstance; every other field is static, so all callers share the same
	 * caches regardless of instance.
	 */
	private static ContactHelper instance = null;

	public static HashMap<String, String> userContactPhone;

	private static ContentResolver resolver;
	private static Activity activity;
	private static Resources resources;
	/**
	 * Supplied by callers and changed in place: compareWithNubitalkContacts removes each presence
	 * user it merges, so afterwards this holds only the unmatched ones.
	 */
	public static ArrayList<PresenceUser> presenceUsers;
	/**
	 * Rebuilt on each full reload: merged presence users are added during the contact loop, the
	 * unmatched rest at the end, then the list is sorted.
	 */
	private static ArrayList<PresenceUser> allPresenceUsers;
	private static ArrayList<Item> userContacts;
	private static ArrayList<Item> allPresenceUsersItem;
	private static ArrayList<CallLogItem> callLogs;
	/**
	 * Keyed by short number or phone number; built by convertArrayContactsToHashMap and reused
	 * until a rebuild replaces it.
	 */
	private static HashMap<String, Item> userContactsMap;
	/**
	 * Stored in the type slot of the extra number entry a combined contact gets, so that entry is
	 * labelled as the short number.
	 */
	private static String SHORT_NUMBER = "Short Number";
	private static ArrayList<PresenceUser> presenceUsersForTransfer;
	private static ArrayList<Item> userContactsForTransfer;
	private static ArrayList<Item> allPresenceUsersItemForTransfer;
	private static boolean addCallFlag = false;
	private static boolean transferFlag = false;
	/**
	 * Kept as a field so startManagingAllContactsCursor can hand it to an activity.
	 */
	private Cursor allContactsCursor;
	private static int transferCallId;
	private static String transferCallee;

	/**
	 * Set by compareWithNubitalkContacts as a side channel; read by getAllContacts only right
	 * after that method returns true.
	 */
	private CombinedContact combinedContact;

	private ContactHelper()
	{
	}

	/**
	 * Stores the given context in the shared statics, then reloads according to the two flags.
	 * With both false, only the presence statuses of the cached list are updated.
	 */
	public synchronized ArrayList<Item> getUserContacts(ContentResolver resolver, Activity activity,
										   ArrayList<PresenceUser> presenceUsers, Resources res, boolean syncContacts, boolean phoneOnly)
	{
		ContactHelper.resolver = resolver;
		ContactHelper.activity = activity;
		resources = res;
		ContactHelper.presenceUsers = presenceUsers;

		getAllContacts(syncContacts, phoneOnly);

		return userContacts;
	}

	public synchronized ArrayList<PresenceUser> getAllPresenceUsers(ContentResolver resolver, Activity activity,
													   ArrayList<PresenceUser> presenceUsers, Resources res)
	{
		ContactHelper.resolver = resolver;
		ContactHelper.activity = activity;
		resources = res;
		ContactHelper.presenceUsers = presenceUsers;

		// With both flags true no merging takes place, so this reload adds the presence users to
		// allPresenceUsers unchanged.
		if (allPresenceUsers == null || allPresenceUsers.size() == 0)
			getAllContacts(true, true);


		return allPresenceUsers;
	}

	/**
	 * Reads every device contact with a phone number, ignoring presence users, and reindexes the
	 * map from that list.
	 */
	public synchronized ArrayList<Item> getUserPhoneContacts(ContentResolver resolver, Activity activity,
												Resources res)
	{
		ContactHelper.resolver = resolver;
		ContactHelper.activity = activity;
		resources = res;
		getPhoneContacts();

		convertArrayContactsToHashMap(userContacts);

		return userContacts;
	}

	public synchronized HashMap<String, Item> getUserContactsMap(ContentResolver resolver, Activity activity,
													ArrayList<PresenceUser> presenceUsers, Resources res)
	{
		ContactHelper.resolver = resolver;
		ContactHelper.activity = activity;
		resources = res;
		ContactHelper.presenceUsers = presenceUsers;

		// A full reload happens only when the caller passes no presence users; otherwise the
		// cached list is used as it is.
		if (ContactHelper.presenceUsers == null)
			getAllContacts(true, true);

		// An existing map is returned unchanged even if the list has since changed; only a full
		// reload or getUserPhoneContacts rebuilds it.
		if (userContactsMap == null)
			convertArrayContactsToHashMap(userContacts);

		return userContactsMap;
	}

	public synchronized HashMap<String, Item> getUserPhoneContactsMap(ContentResolver resolver, Activity activity,
														 ArrayList<Item> userContacts, Resources res)
	{
		ContactHelper.resolver = resolver;
		ContactHelper.activity = activity;
		resources = res;
		// Replaces the cached contact list with the caller's list, which may be null and then
		// triggers a full reload.
		ContactHelper.userContacts = userContacts;

		if (ContactHelper.userContacts == null)
			getAllContacts(true, true);

		if (userContactsMap == null)
			convertArrayContactsToHashMap(userContacts);

		return userContactsMap;
	}

	/**
	 * Finds the first cached contact whose display name equals the given name. Combined and
	 * presence contacts give their short number, and a plain phone contact gives the number of its
	 * first phone entry. Returns an empty string when no name matches.
	 */
	public String getNumberFromUser(String user)
	{
		String number = "";

		Log.d("CONTACTS", "GetNumberFromUser");
		// Builds the list from whatever resolver and resources an earlier getter stored.
		if (userContacts == null)
			getAllContacts(true, true);

		for (int i = 0, s = userContacts.size(); i < s; i++)
		{
			if (userContacts.get(i).getName().equals(user))
			{
				Item currentUser = userContacts.get(i);
				if (currentUser.isCombinedContact())
				{
					number = ((CombinedContact) currentUser).getShortNumber();
				}
				else if (currentUser.isNubitalkContact())
				{

					number = ((PresenceUser) currentUser).getShortNumber();
				}
				else
				{
					// Phone entries are {type, number} arrays, so index 1 is the number.
					number = ((PhoneContact) currentUser).getPhoneNumber().get(0)[1];
				}
				break;
			}
		}

		return number;
	}

    public Item getUserFromNumber(String number)
    {
        Item item = null;
        String cleanedNumber = null;

        // Group 1 is the display name, group 2 the user part of a SIP URI
        Pattern sipUriSpliter = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:" + "([^@]*)@[^>]*(?:>)?");
        // For example, "Alice" <sip:1234@host> matches, and 1234 becomes the lookup key. Plain
        // text such as 1234 does not match and is used as is. A SIP URI with an empty user part
        // leaves the key null.
        Matcher m = sipUriSpliter.matcher(number);
        if (m.matches())
        {
            if (!TextUtils.isEmpty(m.group(2)))
            {
                cleanedNumber = m.group(2);
            }
        }
        else
        {
            cleanedNumber = number;
        }

        if (userContactsMap != null)
        {
            Log.d("CONTACTS", "userContactsMap not null");
            item = userContactsMap.get(cleanedNumber);
        }
        else
        {
            Log.d("CONTACTS", "userContactsMap null");
            // Builds the map on first use from the current list; a null list gives an empty map,
            // so the result is null.
            convertArrayContactsToHashMap(userContacts);
            item = userContactsMap.get(cleanedNumber);
        }

        return item;
    }

	/**
	 * Reads fields at fixed offsets (year 0-3, month 5-6, day 8-9, hours 11-12, minutes 14-15,
	 * seconds 17-18), so any separator characters are accepted. Input shorter than 19 characters
	 * or with non-digit fields throws before the try.
	 */
	public Date dateFormaterWS(String date)
	{
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd:HH/mm/ss");
		Date returnDate = null;

		int year = Integer.parseInt((String) date.subSequence(0, 4));
		int month = Integer.parseInt((String) date.subSequence(5, 7));
		int day = Integer.parseInt((String) date.subSequence(8, 10));
		int hours = Integer.parseInt((String) date.subSequence(11, 13));
		int minutes = Integer.parseInt((String) date.subSequence(14, 16));
		int seconds = Integer.parseInt((String) date.subSequence(17, 19));

		try
		{
			// The integers are rejoined without zero padding; the numeric fields of the pattern
			// still parse them. A ParseException is only printed, and the method then returns
			// null.
			returnDate = df.parse(year + "/" + month + "/" + day + ":" + hours + "/" + minutes + "/" + seconds);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return returnDate;
	}

	/**
	 * Indexes users by contact number and skips those without one. When two users share a number,
	 * the later one replaces the earlier.
	 */
	public HashMap<String, PresenceUser> getPresenceUsersFromNumberMap(ArrayList<PresenceUser> users)
	{

		HashMap<String, PresenceUser> usersMap = new HashMap<String, PresenceUser>();

		for (int i = 0, s = users.size(); i < s; i++)
		{
			PresenceUser presenceUser = users.get(i);
			if (presenceUser.getContactNumber() != null)
			{
				usersMap.put(presenceUser.getContactNumber(), presenceUser);
			}
		}
		return usersMap;
	}

	public synchronized ArrayList<CallLogItem> getCallLogs(Activity act)
	{
		// Makes sure the map exists before lookups; this relies on resolver and resources already
		// being stored by an earlier getter.
		getUserContactsMap(resolver, act, presenceUsers, resources);
		callLogs = new ArrayList<CallLogItem>();
		DBAdapter db = new DBAdapter(act);
		if (!db.isOpen())
		{
			db.open();
		}
		Cursor c = db.getAllCallLogs();
		c.moveToFirst();

		// Loops by row count and advances the cursor on both branches, so rows with a null number
		// are skipped without shifting later rows.
		for (int i = 0, s = c.getCount(); i < s; i++)
		{

			// Column indexes used here: 0 id, 4 duration, 5 date, 7 number, 8 type.
			String phoneNumber = c.getString(7);
			String remoteContact = phoneNumber;
			int id = c.getInt(0);
			int type = c.getInt(8);
			long date = c.getLong(5);
			long duration = c.getLong(4);

			Pattern sipUriSpliter = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:" + "([^@]*)@[^>]*(?:>)?");
			if (phoneNumber != null)
			{
				Matcher m = sipUriSpliter.matcher(phoneNumber);
				if (m.matches())
				{
					if (!TextUtils.isEmpty(m.group(2)))
					{
						// The stored number becomes the SIP user part, and the display name is the
						// matching contact's name or, failing that, that same user part.
						phoneNumber = m.group(2);

						Item item = userContactsMap.get(phoneNumber);
						if (item != null)
						{
							remoteContact = item.getName();

						}
						else
						{
							remoteContact = phoneNumber;
						}
					}
					else
					{
						// A URI with an empty user part keeps the raw string as number and shows
						// its quoted display name, if any.
						if (!TextUtils.isEmpty(m.group(1)))
							remoteContact = m.group(1);
					}
				}

				// Duration is multiplied by 1000, so a stored 42 becomes 42000.
				CallLogItem callLog = new CallLogItem(id, phoneNumber, remoteContact, type, date, duration * 1000);
				callLogs.add(callLog);
				c.moveToNext();
			}
			else
			{
				c.moveToNext();
			}
		}
		c.close();
		db.close();
		return callLogs;
	}

	/**
	 * Works like getCallLogs but keeps the raw stored string as the number and falls back to the
	 * cached name in column 1. The resolver argument is used only when none is stored yet.
	 */
	public synchronized ArrayList<CallLogItem> getNotParsedCallLogs(ContentResolver resolver, Activity act)
	{
		if (ContactHelper.resolver == null)
			ContactHelper.resolver = resolver;

		// In individual mode the map is built from plain phone contacts; otherwise presence users
		// are included.
		if(Config.isModeIndividual)
		{
			getUserPhoneContactsMap(resolver, act, userContacts, resources);
		}
		else
		{
			getUserContactsMap(resolver, act, presenceUsers, resources);
		}
		callLogs = new ArrayList<CallLogItem>();
		DBAdapter db = new DBAdapter(act);
		if (!db.isOpen())
		{
			db.open();
		}
		Cursor c = db.getAllCallLogs();
		c.moveToFirst();

		for (int i = 0, s = c.getCount(); i < s; i++)
		{

			String phoneNumber = c.getString(7);
			String phoneNumberAux = c.getString(7);
			String remoteContact = phoneNumber;
			String cachedName = c.getString(1);
			int id = c.getInt(0);
			int type = c.getInt(8);
			long date = c.getLong(5);
			long duration = c.getLong(4);

			Pattern sipUriSpliter = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:" + "([^@]*)@[^>]*(?:>)?");
			if (phoneNumber != null)
			{
				Matcher m = sipUriSpliter.matcher(phoneNumber);
				if (m.matches())
				{
					if (!TextUtils.isEmpty(m.group(2)))
					{
						phoneNumber = m.group(2);

						Item item = userContactsMap.get(phoneNumber);
						if (item != null)
						{
							remoteContact = item.getName();

						}
						else
						{
							// A row without a contact match shows the cached name; if that is
							// empty too, the SIP user part is used.
							remoteContact = cachedName;
						}

						if(TextUtils.isEmpty(remoteContact))
							remoteContact = phoneNumber;

					}
					else
					{
						if (!TextUtils.isEmpty(m.group(1)))
							remoteContact = m.group(1);
					}
				}

				// phoneNumberAux keeps the raw stored value, unlike getCallLogs, which stores the
				// parsed user part.
				CallLogItem callLog = new CallLogItem(id, phoneNumberAux, remoteContact, type, date, duration * 1000);
				callLogs.add(callLog);
				c.moveToNext();
			}
			else
			{
				c.moveToNext();
			}
		}
		c.close();
		db.close();
		return callLogs;
	}

	public static ContactHelper getInstance()
	{
		if (instance == null)
		{
			instance = new ContactHelper();
			return instance;
		}
		else
		{
			return instance;
		}
	}

	/**
	 * Always replaces the map, which stays empty for a null list. Combined contacts are keyed by
	 * short number and every phone number, presence users by short number and contact number, and
	 * phone contacts by every phone number. When two items share a key, the later item replaces
	 * the earlier.
	 */
	private void convertArrayContactsToHashMap(ArrayList<Item> contacts)
	{
		userContactsMap = new HashMap<String, Item>();

		if (contacts != null)
		{
			for (int i = 0, s = contacts.size(); i < s; i++)
			{
				Item item = contacts.get(i);
				if (item.isCombinedContact())
				{
					CombinedContact cc = (CombinedContact) item;

					userContactsMap.put(cc.getShortNumber(), item);
					if (cc.getPhoneNumber() != null)
					{
						for (int j = 0, s2 = cc.getPhoneNumber().size(); j < s2; j++)
						{
							userContactsMap.put(cc.getPhoneNumber().get(j)[1], item);
						}
					}
				}
				else if (item.isNubitalkContact())
				{
					PresenceUser pu = (PresenceUser) item;

					userContactsMap.put(pu.getShortNumber(), item);

					if (pu.getContactNumber() != null)
						userContactsMap.put(pu.getContactNumber(), item);
				}
				else
				{
					PhoneContact pc = (PhoneContact) item;

					if (pc.getPhoneNumber() != null)
					{
						for (int j = 0, s2 = pc.getPhoneNumber().size(); j < s2; j++)
						{
							userContactsMap.put(pc.getPhoneNumber().get(j)[1], item);
						}
					}
				}
			}
		}
	}

	/**
	 * Queries all contacts without the visible-group filter and keeps those whose has-phone-number
	 * count is above zero. The result is sorted.
	 */
	private void getPhoneContacts()
	{
		Log.d("CONTACTS", "Start GetAll");
		userContacts = new ArrayList<Item>();
		Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		if (cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{

				if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
				{
					PhoneContact contact = new PhoneContact();
					contact.setId(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
					contact.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
					contact.setPhoneNumber(getAllPhoneNumbers(resolver, contact.getId()));

					// The photo is looked up twice, once as a test and once to store it; both
					// calls give null when the contact has none.
					if (getPicture(contact.getId(), contact.getName()) != null)
						contact.setProfilePicture(getPicture(contact.getId(), contact.getName()));

					userContacts.add(contact);
				}
			}
		}

		cursor.close();
		Collections.sort(userContacts);
		Log.d("CONTACTS", "End GetAll");
	}

	private void getAllContacts(boolean syncContacts, boolean phoneOnly)
	{
		Log.d("CONTACTS", "CONTACTS:: Start GetAllContacts");

		if(userContacts == null)
		{
			userContacts = new ArrayList<Item>();
		}

		// Either flag triggers a full reload that replaces the list and allPresenceUsers; with
		// both false, the else branch only copies presence status onto the cached items.
		if(syncContacts || phoneOnly)
		{
			Log.d("CONTACTS", "CONTACTS:: SYNC " + syncContacts + " OR FIRST " + phoneOnly);
			allPresenceUsers = new ArrayList<PresenceUser>();
			userContacts = new ArrayList<Item>();

			allContactsCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1 AND "
					+ ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 ", null, null);

			if (allContactsCursor.getCount() > 0)
			{
				// Each contact gets its phone entries and photo from separate queries made while
				// this cursor is open.
				while (allContactsCursor != null && (allContactsCursor.isClosed() == false) && allContactsCursor.moveToNext())
				{
					PhoneContact contact = new PhoneContact();
					contact.setId(allContactsCursor.getString(allContactsCursor.getColumnIndex(ContactsContract.Contacts._ID)));
					contact.setName(allContactsCursor.getString(allContactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
					contact.setPhoneNumber(getAllPhoneNumbers(resolver, contact.getId()));

					if (getPicture(contact.getId(), contact.getName()) != null)
						contact.setProfilePicture(getPicture(contact.getId(), contact.getName()));

					if (!phoneOnly)
					{
						// When merged, the combined contact stands in for the phone contact. In
						// individual mode the merge still removes the presence user from
						// presenceUsers but keeps the plain contact.
						if(compareWithNubitalkContacts(contact) && !Config.isModeIndividual)
							userContacts.add(combinedContact);
						else
							userContacts.add(contact);
					}
					else
					{
						userContacts.add(contact);
					}
				}
			}

			allContactsCursor.close();
			// Merged users were already removed from presenceUsers, so only unmatched ones are
			// added here (none while presenceUsers is null). The map is built last so it covers
			// both the contacts and the presence users.
			if (presenceUsers != null)
			{
				userContacts.addAll(presenceUsers);
				allPresenceUsers.addAll(presenceUsers);
			}
			Collections.sort(allPresenceUsers);

			convertArrayContactsToHashMap(userContacts);
		}
		else
		{
			Log.d("CONTACTS", "CONTACTS:: UPDATE CONTACT STATUS");
			for (PresenceUser pUserAll : presenceUsers)
			{
				for (Item it : userContacts)
				{

					// Combined contacts carry the presence user id as their string id, so they are
					// matched by comparing ids; continue skips the presence-user check for that
					// item.
					if(it.isCombinedContact() && ((CombinedContact) it).getId().equals(Integer.toString(pUserAll.getUserId())))
					{
						((CombinedContact) it).setStatusCode(pUserAll.getStatusCode());
						((CombinedContact) it).setStatusName(pUserAll.getStatusName());
						continue;
					}

					if(it.isNubitalkContact() && ((PresenceUser) it).getUserId() == pUserAll.getUserId())
					{

						((PresenceUser) it).setStatusCode(pUserAll.getStatusCode());
						((PresenceUser) it).setStatusName(pUserAll.getStatusName());
					}
		        	}

				}
		}

		Log.d("CONTACTS", "CONTACTS:: End GetAllContacts");
	}

	/**
	 * Looks for the first presence user whose contact number matches any phone number of the
	 * contact, using the country-code list from resources. On a match, it builds combinedContact
	 * with two entries, {type, presence contact number} and {SHORT_NUMBER, short number, "1"}. It
	 * also removes that user from presenceUsers and records them in allPresenceUsers.
	 */
	private boolean compareWithNubitalkContacts(PhoneContact contact)
	{
		if (presenceUsers != null)
		{
			for (int i = 0, s = presenceUsers.size(); i < s; i++)
			{
				PresenceUser presenceUser = presenceUsers.get(i);

				for (int j = 0, s2 = contact.getPhoneNumber().size(); j < s2; j++)
				{
					ArrayList<String[]> combinedPhoneNumber = new ArrayList<String[]>();
					String[] phoneNumberToAdd = new String[]
							{contact.getPhoneNumber().get(j)[0], contact.getPhoneNumber().get(j)[1]};
					if (PhoneContactUtils.comparePhoneNumbers(phoneNumberToAdd[1], (presenceUser.getContactNumber()), resources.getStringArray(R.array.country_codes_array)))
					{
						phoneNumberToAdd[1] = presenceUser.getContactNumber();
						combinedPhoneNumber.add(phoneNumberToAdd);
						combinedPhoneNumber.add(new String[]
								{SHORT_NUMBER, presenceUser.getShortNumber(), "1"});

						// Removing an element while iterating is safe here only because the method
						// returns right after, before the index moves on.
						presenceUsers.remove(presenceUser);
						combinedContact = new CombinedContact(Integer.toString(presenceUser.getUserId()),
								contact.getName(), combinedPhoneNumber, presenceUser.getShortNumber(), presenceUser.getStatusCode(), presenceUser.getUserId(), presenceUser.getStatusName(), presenceUser.getCapabilities());

						if (presenceUser.getStatusName() != null)
							combinedContact.setStatusName(presenceUser.getStatusName());

                        // The device photo is shared with both the combined contact and the
                        // presence user.
                        Bitmap contacPic = contact.getProfilePicture();
                        if(contacPic != null)
                        {
                            combinedContact.setProfilePicture(contacPic);
                            presenceUser.setContactPic(contacPic);
                        }
                        allPresenceUsers.add(presenceUser);
						return true;
					}
				}
			}
			return false;
		}
		else
			return false;
	}

	/**
	 * Returns one {type, number} array per phone row of the contact id, in cursor order; empty
	 * when the contact has none.
	 */
	private ArrayList<String[]> getAllPhoneNumbers(ContentResolver cr, String id)
	{
		Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ",
				new String[]
						{id}, null);
		String phoneNumber;
		String phoneType;
		ArrayList<String[]> phoneNumbers = new ArrayList<String[]>();

		while (phoneCursor.moveToNext())
		{
			phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			phoneType = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

			phoneNumbers.add(new String[]
					{phoneType, phoneNumber});
		}

		phoneCursor.close();

		return phoneNumbers;
	}

	/**
	 * Returns null when the contact has no photo or when any exception occurs, including a
	 * non-numeric id. The name argument is not used.
	 */
	private Bitmap getPicture(String id, String name)
	{
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));

		try
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A sample size of 1 decodes the photo at full resolution.
			opts.inSampleSize = 1;

			InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver, person);
			Bitmap img = BitmapFactory.decodeStream(photo, null, opts);
			if (photo != null)
				photo.close();
			if (img != null)
			{
				return img;
			}
		}
		catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Shared static flag marking that the next contact pick is for adding a call.
	 */
	public boolean isAddCall()
	{
		return addCallFlag;
	}

	public void setIsAddCall(boolean flag)
	{
		addCallFlag = flag;
	}

	/**
	 * Shared static flag marking that the next contact pick is for a transfer; read alongside the
	 * id and callee below.
	 */
	public boolean isTransfer()
	{
		return transferFlag;
	}

	public void setIsTransfer(boolean transfer)
	{
		transferFlag = transfer;
	}

	public int getTransferCallId()
	{
		return transferCallId;
	}

	public void setTransferCallId(int transferCallId)
	{
		ContactHelper.transferCallId = transferCallId;
	}

	public String getTransferCallee()
	{
		return transferCallee;
	}

	public void setTransferCallee(String transferCallee)
	{
		ContactHelper.transferCallee = transferCallee;
	}

    /**
     * Only the list is cleared, so getNumberFromUser reloads it. The number map is kept, so
     * getUserFromNumber still returns old entries.
     */
    public void resetUserContacts()
    {
        userContacts = null;
    }

	/**
	 * Stored in a public static field; nothing in this class reads it.
	 */
	public void setUserContactPhone(HashMap<String, String> uContactPhone)
	{
		userContactPhone = uContactPhone;
	}

	public ArrayList<PresenceUser> getPresenceUsers()
	{
		return presenceUsers;
	}

	public ArrayList<Item> getUserContacts(){
		return userContacts;
	}

	public ArrayList<PresenceUser> getAllPresenceUserContacts()
	{
		return allPresenceUsers;
	}

	public void setAllPresenceUserItem(ArrayList<Item> allPresenceUsersItem)
	{
		ContactHelper.allPresenceUsersItem = allPresenceUsersItem;
	}

	public ArrayList<Item> getAllPresenceUserItem()
	{
		return allPresenceUsersItem;
	}

	/**
	 * The transfer lists are held separately from the main lists and are only set and read, never
	 * built here.
	 */
	public synchronized ArrayList<Item> getAllPresenceUserItemForTransfer()
	{
		return allPresenceUsersItemForTransfer;
	}

	public synchronized void setAllPresenceUserItemForTransfer(ArrayList<Item> allPresenceUsersItemForTransfer)
	{
		ContactHelper.allPresenceUsersItemForTransfer = allPresenceUsersItemForTransfer;
	}

	public synchronized ArrayList<PresenceUser> getPresenceUsersForTransfer()
	{
		return presenceUsersForTransfer;
	}

	public synchronized void setPresenceUsersForTransfer(ArrayList<PresenceUser> presenceUsersForTransfer)
	{
		ContactHelper.presenceUsersForTransfer = presenceUsersForTransfer;
	}

	public synchronized ArrayList<Item> getUserContactsForTransfer()
	{
		return userContactsForTransfer;
	}

	public synchronized void setUserContactsForTransfer(ArrayList<Item> userContactsForTransfer)
	{
		ContactHelper.userContactsForTransfer = userContactsForTransfer;
	}

	/**
	 * Hands over the cursor from the latest full reload, which is null before any reload and
	 * already closed after one.
	 */
	public void startManagingAllContactsCursor(Activity activity)
	{
		activity.startManagingCursor(allContactsCursor);
	}

}
