/*
 * Backs a list that mixes section headers, presence users, combined contacts and phone contacts,
 * with letter-based fast scrolling and name filtering. setContacts stores the shown list and a
 * full copy of its items, and initView must then rebuild the letter index from that copy; the
 * constructor does both in that order. getView picks a row layout by the item's kind, and
 * initContactView sets the name and status icon for items that carry presence. The filter searches
 * the full copy and swaps the shown list, which getCount, getItem and getView all read.
 */
package pt.collab.onepbx.mobileextensions.utils.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import pt.collab.onepbx.mobileextensions.R;

/**
 * 
 * @description
 * 
 *              Unified list adapter that should be used to show a list of nubitalk presence users and/or telephone contacts
 *
 */

public class PhoneContactsAdapter extends ArrayAdapter<Item> implements SectionIndexer, Filterable {
	//Log tag
	private static final String THIS_FILE = "CONTACTS";

	/**
	 * List currently shown; getCount, getItem and getView read it, and the filter replaces it with
	 * each result.
	 */
	public ArrayList<Item> contacts;
	/**
	 * Maps a section letter, or # for names not starting with A to Z, to the lowest position of a
	 * named item with that letter; setContacts empties it and initView fills it.
	 */
	private HashMap<String, Integer> indexer;
	/**
	 * Sorted keys of indexer; empty until initView runs, so getSections has an array to return
	 * before any index exists.
	 */
	private String[] sections = new String[0];
	private Filter newFilter = null;
	/**
	 * Full unfiltered items, kept apart from contacts so each filtering pass searches everything
	 * and an empty query can bring the whole list back.
	 */
	public ArrayList<Item> allPresenceUsers = new ArrayList<Item>();
	private LayoutInflater viewInflater;
	
	/**
	 * Constructor
	 * @param context
	 * @param textViewResourceId
	 * @param contacts
	 */
	public PhoneContactsAdapter(Context context, int textViewResourceId, ArrayList<Item> contacts) {
		super(context, textViewResourceId, contacts);
		// Field initializers have run by now, so allPresenceUsers is non-null here.
		setContacts(contacts);
		if(context != null){
			viewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		// initView needs the fresh indexer made by setContacts; a later setContacts call also
		// needs initView after it to refresh the sections.
		initView();
	}
	
	/**
	 * Set the items to be rendered by this adapter
	 * @param contacts
	 */
	public void setContacts(ArrayList<Item> contacts) {
		if(allPresenceUsers != null){
	    	allPresenceUsers.clear();
	    	if(contacts != null){
	    		allPresenceUsers.addAll(contacts);
	    	}
	    	this.contacts = contacts;
	    	// A new empty map; the sections array keeps its old letters until initView runs again.
	    	indexer = new HashMap<String, Integer>();
		}
	}
	
	/**
	 * Build the section index from the first letter of each contact name
	 */
	public void initView() {
     
    	// Walking backwards lets each later put overwrite a letter with a smaller index, so every
    	// letter ends at its first position. Example: Bob at 0, alice at 1 and 1x at 2 give B to
    	// 0, A to 1 and # to 2.
    	for (int i =  allPresenceUsers.size()-1; i >= 0 ; i--) {
    		if(allPresenceUsers.get(i).isSection()){
    			
    		}else{
    			Item o = allPresenceUsers.get(i); 
    			String val = " ";
    			if(o.getName() != null){
    				// An empty name keeps the blank, whose code 32 is below 65 and so becomes #.
    				if(o.getName().length() > 0) val = o.getName().substring(0, 1).toUpperCase();
    				// Anything outside uppercase A to Z (codes 65 to 90), such as a digit or an
    				// accented letter, is grouped under #.
    				if ((val.charAt(0) > 90) || (val.charAt(0) < 65))              
    					val = "#";
    				indexer.put(val, i);
    			}
    		}
    	}
    	
    	Set<String> sectionLetters = indexer.keySet();
    	// create a list from the set to sort
    	Iterator<String> itLetters =  sectionLetters.iterator();
    	ArrayList<String> sectionList = new ArrayList<String>();
    	while(itLetters.hasNext()) {
    		sectionList.add(itLetters.next());
    	}
    	// Natural string order puts # (code 35) before the letters, so the example above yields #,
    	// A, B.
    	Collections.sort(sectionList);
    	sections = new String[sectionList.size()];
    	sectionList.toArray(sections);
	}
	
	
	   
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returned unchanged only when the item is null; every other row is inflated anew, so
			// a recycled view is not reused.
			View v = convertView;
			Item item = contacts.get(position);
			if (item != null) {
				// Sections are tested first; an item that is neither a section, a presence user
				// nor a combined contact is cast to PhoneContact.
				if(item.isSection()){
					SectionContact sc = (SectionContact)item;
					v = viewInflater.inflate(R.layout.contact_item_section_layout, null);
					// Header rows get no click listeners and are not long-clickable.
					v.setOnClickListener(null);
					v.setOnLongClickListener(null);
					v.setLongClickable(false);
					TextView sectionView = (TextView)v.findViewById(R.id.contact_list_section_text);
					sectionView.setText(sc.getName());
				} else if(item.isNubitalkContact()) {
					PresenceUser c = (PresenceUser)item; 
					v = viewInflater.inflate(R.layout.presence_user_list_layout, null);
					TextView tt = (TextView)v.findViewById(R.id.presence_user_name);
					ImageView presenceUserStatus = (ImageView)v.findViewById(R.id.presence_user_status);
					TextView presenceUserStatusName = (TextView)v.findViewById(R.id.presence_user_status_name);
					ImageView presenceUserPic = (ImageView)v.findViewById(R.id.presence_user_pic);
					presenceUserStatusName.setText(c.getStatusName());
					if(c.getProfilePicture() != null)
						presenceUserPic.setImageBitmap(c.getProfilePicture());
					initContactView(c, c.getStatusCode(), tt, presenceUserStatus);
				} else if(item.isCombinedContact()){
					
					CombinedContact combinedContact = (CombinedContact)item;
					
					v = viewInflater.inflate(R.layout.presence_user_list_layout, null);
					TextView tt = (TextView)v.findViewById(R.id.presence_user_name);
					ImageView presenceUserStatus = (ImageView)v.findViewById(R.id.presence_user_status);
					ImageView presenceUserPic = (ImageView)v.findViewById(R.id.presence_user_pic);
					TextView presenceUserStatusName = (TextView)v.findViewById(R.id.presence_user_status_name);
					presenceUserStatusName.setText(combinedContact.getStatusName());
					if(combinedContact.getProfilePicture() != null)
						presenceUserPic.setImageBitmap(combinedContact.getProfilePicture());
					initContactView(combinedContact, combinedContact.getStatusCode(), tt, presenceUserStatus);
					
				}
				else {
					PhoneContact c = (PhoneContact)item;
					v = viewInflater.inflate(R.layout.phone_contact_list_layout, null);
					ImageView phoneContactPic = (ImageView)v.findViewById(R.id.phone_contact_pic);
					if(c.getProfilePicture() != null)
						phoneContactPic.setImageBitmap(c.getProfilePicture());
					TextView tt = (TextView)v.findViewById(R.id.phone_contact_name);
					tt.setText(c.getName());
				}
			}
			return v;
		}
	   
	
	
		private void initContactView(Item contact, int status,TextView contactName, ImageView presenceIcon){
			if(contactName != null){
				contactName.setText(contact.getName());
			}	
			// Codes 1 and 6 show the offline drawable, 2 available, 3, 4 and 7 busy and 5 away; -1
			// and any other code leave the layout's default icon.
			switch (status){
			
			case -1:
				break;
			
			case 1:
				presenceIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.offline_icon_large2x));
				break;
			case 2:
				presenceIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.available_icon_large2x));
				break;
			case 3:
				presenceIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.busy_icon_large2x));
				break;
			case 4:
				presenceIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.busy_icon_large2x));
				break;
			case 5:
				presenceIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.away_icon_large2x));
				break;
			case 6:
				presenceIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.offline_icon_large2x));
				break;
			case 7:
				presenceIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.busy_icon_large2x));
				break;

		}
	
	}
	
	public int getPositionForSection(int section) {
    	// With no letter index, as before initView or when no item has a name, there is no
    	// position to give, so -1 is returned.
    	if (indexer == null || indexer.size() == 0) {
	    	return -1;
	    }
    	// A section past the end clamps to the last section; the section must not be negative, or
    	// the array read fails.
    	if((section) < sections.length){
    		String letter = sections[section];
    		return indexer.get(letter);
    	}else{
    		String letter = sections[sections.length-1];
    		return indexer.get(letter);
    	}
 	}    
    
    
    /**
     * Returns the last section whose start is at or before position. Example with starts 0, 5 and
     * 9 and position 6: sections 0 and 1 start at or before 6, section 2 starts at 9 and stops the
     * loop, giving 1. An empty sections array gives 0.
     */
    public int getSectionForPosition(int position) {    
        int prevSection = 0;    
        for (int i = 0; i < sections.length; i++) {    
        	if (getPositionForSection(i) > position) {    
        		if(prevSection<=position)
        			break;
        	}
        	prevSection=i;
        }
        return prevSection;    
    }
    
	@Override
	public Object[] getSections() {    
    	return sections;    
	}
	
	
	public Filter getFilter() {
    	// The filter is built on first request and the same instance is returned afterwards.
    	if (newFilter == null) {
    		newFilter = new Filter() {
    			@SuppressWarnings("unchecked")
    			protected void publishResults(CharSequence constraint, FilterResults results) {
    				try{
    					// contacts now refers to the result list; clear and add then refill the
    					// ArrayAdapter's own list to mirror it. Any exception is swallowed,
    					// leaving the rows as they stood when it was thrown.
    					contacts = (ArrayList<Item>) results.values;
		    			if (newFilter != null) clear();
		    			for (int i = 0; i < contacts.size(); i++)
		                    add(contacts.get(i));
		    			notifyDataSetChanged();
    				}catch(Exception e){}
    			}
    			// Runs on the Filter's worker thread. A non-empty query keeps items whose name
    			// contains it, ignoring case, and drops section headers and unnamed items; a null
    			// or empty query returns the full list object itself.
    			protected FilterResults performFiltering(CharSequence constraint) {
    				FilterResults newFilterResults = new FilterResults();
    				constraint = constraint != null ? constraint.toString().toLowerCase() : null;
    				
    				if (constraint != null && constraint.toString().length() > 0) {
    					ArrayList<Item> filteredList = new ArrayList<Item>();
    					ArrayList<Item> lItems = new ArrayList<Item>();
    					// Inside the anonymous class, this is the Filter object, so the lock is
    					// held on the filter rather than on the adapter.
    					synchronized (this) {
    						lItems.addAll(allPresenceUsers);
    					}
    					for (int i = 0; i < lItems.size(); i++) {
    						Item o = lItems.get(i);
						    // As in initView, an item with a null name is skipped.
						    if (o.getName() != null && o.getName().toLowerCase().contains(constraint) && !o.isSection() ) {
						    		filteredList.add(o);
						    }
    					}
    					newFilterResults.count = filteredList.size();    			
    					newFilterResults.values = filteredList;
    				} else {
    					synchronized (this) {
    						newFilterResults.values = allPresenceUsers;
    						newFilterResults.count = allPresenceUsers.size();
    					}
    				}
    				return newFilterResults;
    			}
    		};
    	}
    	return newFilter;
    }
	
	@Override
	public int getCount() {
	    // No list yet counts as zero rows.
	    return contacts != null ? contacts.size() : 0;
	}
	
	@Override
	public Item getItem(int position) {
		// Reads the shown, possibly filtered, list; a position outside it throws
		// IndexOutOfBoundsException.
		return contacts.get(position);
	}

}
