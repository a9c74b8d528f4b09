/*
 * Builds the conversation list for a host Activity. CreateView inflates the layout, creates a
 * GroupConversationsController that reports back to this object, and wires the list taps. A tap
 * marks the conversation read and opens ConversationActivity with its id, name and number. A long
 * press asks before the controller deletes the row at that position. The controller fills the list
 * through OnLoadListConversation and changes it through OnUpdateConversation. The context must be
 * an Activity, since it is cast for the inflater and runOnUiThread.
 */
package com.lanmeno.im.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeno.im.Adapters.ConversationAdapter;
import com.lanmeno.im.Controllers.GroupConversationsController;
import com.lanmeno.im.DataModels.ConversationModel;
import com.lanmeno.imonepbxclient.R;

import java.util.ArrayList;
import java.util.List;

public class GroupConverstionsView implements GroupConversationsController.ViewListeners {

	/**
	 * Set by CreateView; the callbacks use it, so CreateView must run first.
	 */
	private Context mContext;
	public GroupConversationsController groupConversationsController;
	LayoutInflater inflater;
	 View groupConversationView;
	 private ListView groupConversationsListView;
	 private ConversationAdapter conversationAdapter;
	
	public View CreateView(Context context,ViewGroup container) {
		
		mContext = context;
		inflater = ((Activity) mContext).getLayoutInflater();
		// attachToRoot is false, so the returned view is not added to the container, which may be
		// null.
		groupConversationView =inflater.inflate(R.layout.activity_converstions_view, container, false);
		groupConversationsListView = (ListView) groupConversationView.findViewById(R.id.groupConversationsListView);
		// Created after the layout is inflated, because its callbacks read groupConversationView.
		groupConversationsController = new GroupConversationsController(this, context);
		
		groupConversationsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos,
					long id) {
				ShowQuestionDialog(pos);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
	    });
		
		groupConversationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		    	
		    	// The row is looked up by position in the controller, not in the adapter.
		    	ConversationModel conversation = groupConversationsController.getIDConversations(position);
		    	// Marks the conversation read before opening it.
		    	groupConversationsController.UpdateReadMessage(conversation.getmID());
		    	NavigationToConversationActivity(conversation.getmID(),conversation.getmNameTo(),conversation.getmNumberTo());
		    	
		    	TextView toName = (TextView) view.findViewById(R.id.txtToName);
		    	TextView msg = (TextView) view.findViewById(R.id.txtLastMessage);
		    	
		    }
		});

		return groupConversationView;
	}
	
	protected void ShowQuestionDialog(final int position) {
		
		new AlertDialog.Builder(mContext)
	    .setTitle("Delete conversation")
	    .setMessage("Are you sure you want to delete this conversation?")
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            
	        	// Only the positive button deletes; the controller gets the position captured when
	        	// the dialog opened.
	        	groupConversationsController.RemoveConversation(position);

	        }

	    })
	    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            // do nothing
	        }
	    })
	    .setIcon(android.R.drawable.ic_dialog_alert)
	     .show();
		
	}

	/**
	 * The extra keys must match the ones ConversationActivity reads in onCreate.
	 */
	private void NavigationToConversationActivity(long idChat,String nameContact,String numberContact) {
		Intent intent = new Intent(mContext, ConversationActivity.class);
		Bundle bundle= new Bundle();
		bundle.putLong("ID_CONVERSATION", idChat);
		bundle.putString("NAMETO", nameContact);
		bundle.putString("NUMBERTO", numberContact);
		
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}


	@Override
	public void OnLoadListConversation(List<ConversationModel> listConversation) {
				
		// The adapter is built on the calling thread over its own copy of the list, so the
		// controller's later changes to its list do not reach the shown adapter, and attached on
		// the UI thread.
		conversationAdapter = new ConversationAdapter(mContext, 1,new ArrayList<ConversationModel>(listConversation));
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				// Looked up again from the inflated view before the adapter is attached on the UI
				// thread.
				groupConversationsListView = (ListView) groupConversationView.findViewById(R.id.groupConversationsListView);
				groupConversationsListView.setAdapter(conversationAdapter);
			}
		});
	
	}
	
	@Override
	public void OnUpdateConversation(final ConversationModel conversationModel, final boolean isNewConversation,final int oldPosition) {
		// A new conversation is appended. An existing one moves to the end by remove then add. An
		// oldPosition of -1 leaves the list unchanged. All of it runs on the UI thread.
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				if (isNewConversation) {
					conversationAdapter.add(conversationModel);
				}else{
					if (oldPosition!=-1) {
						// oldPosition indexes the adapter: with A, B, C and an update for A at 0,
						// the list becomes B, C, then the new A.
						ConversationModel conversationModels = conversationAdapter.getItem(oldPosition);
						conversationAdapter.remove(conversationModels);
						conversationAdapter.add(conversationModel);
					}
				}
				// Redraws the list after the add or move.
				conversationAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void OnEnableSendMessage() {
		
	}
}
