/*
 * Keeps the list of conversations shown by the group view. Each conversation is read from the
 * database with the result of SelectAllMessages(id, true) attached, and the list is handed whole
 * to the view. The controller joins the shared listener set on construction. Each received message
 * updates the in-memory list, marks the conversation read if it is the open one or plays a sound
 * otherwise, and then reloads the full list from the database. Construction and GetAllConversation
 * reset IMController.idConversationActive to -1.
 */
package com.lanmeno.im.Controllers;

import android.content.Context;

import com.lanmeno.im.DataModels.ConversationModel;
import com.lanmeno.im.DataModels.GroupsConversationModel;
import com.lanmeno.im.DataModels.MessageModel;
import com.lanmeno.im.ListenersInterface.ControllerUIListeners;

import java.util.List;

public class GroupConversationsController implements ControllerUIListeners {

	private ViewListeners listener;
	private GroupsConversationModel groupsConversationModel;

	public interface ViewListeners {
		public void OnLoadListConversation(List<ConversationModel> list);

		public void OnEnableSendMessage();

		public void OnUpdateConversation(ConversationModel conversationModel, boolean newConversation, int position);
	}

	/**
	 * Registration comes before the first load, and GetAllConversation sends the list to the view
	 * at once, so listener must be ready to receive it.
	 */
	public GroupConversationsController(ViewListeners listener, Context mContext) {
		this.listener = listener;
		groupsConversationModel = new GroupsConversationModel();
		IMController.imModelObject.setAllListeners(this);
		IMController.idConversationActive = -1;
		GetAllConversation();
	}

 
	public void GetAllConversation() {
		// Get conversations from Database
		List<ConversationModel> listConversations = IMController.imModelObject.getDbIM().SelectAllConversation(
				IMController.imModelObject.getmUser_Number());
		IMController.idConversationActive = -1;
		for (ConversationModel conversationModel : listConversations) {
			conversationModel.setListMessages(IMController.imModelObject.getDbIM().SelectAllMessages(
					conversationModel.getmID(), true));
		}
		groupsConversationModel.setListConversations(listConversations);
		listener.OnLoadListConversation(groupsConversationModel.getListConversations());
	}

	@Override
	public void OnRegisterListener(boolean sucess) {

	}
	
	@Override
	public void OnStartActivityConversationActivity(boolean activityVisible) {
		
	}

	@Override
	public void OnUpdateViewWithNewMessage(boolean newMessageConversation, String unReadConversation,
			String nameConversation, String messageText, String conversationID) {

	}

	@Override
	public void OnReceiveMessageListener(MessageModel messageModel, long idConversation, boolean isNewConversation) {

		// Get last conversation updated and notify all listeners
		ConversationModel conversationModel = IMController.imModelObject.getDbIM().SelectConversation(idConversation);
		if (groupsConversationModel.getListConversations().size() != 0) {
			
		}
		// A new conversation is added to the list; an existing one is moved to the front through
		// UpdateExistConversation.
		if (isNewConversation) {
			groupsConversationModel.addConversationToList(conversationModel);
		} else {
			UpdateExistConversation(idConversation, conversationModel);
		}
		
		// idConversationActive is set by an open ConversationsController or by UpdateReadMessage,
		// so a message for that conversation is marked read at once and only other conversations
		// trigger the sound.
		if (IMController.idConversationActive == idConversation) {

			// The active conversation is marked as read
			UpdateReadMessage(idConversation);
		} else {
			NotificationUser.PlaySoundMessage(IMController.imModelObject.getmContext());
		}
 
		// The list is replaced by a fresh database read before the view is notified, so the view
		// shows the database order. Each conversation gets its last message, as in GetAllConversation.
		List<ConversationModel> listConversations = IMController.imModelObject.getDbIM().SelectAllConversation(
				IMController.imModelObject.getmUser_Number());
		for (ConversationModel conversationTmp : listConversations) {
			conversationTmp.setListMessages(IMController.imModelObject.getDbIM().SelectAllMessages(
					conversationTmp.getmID(), true));
		}
		groupsConversationModel.setListConversations(listConversations);
		listener.OnLoadListConversation(groupsConversationModel.getListConversations());
	}

	/**
	 * Replaces the matching entry with the fresh model at index 0 and returns its old index, or -1
	 * when absent; e.g. ids [5, 7, 9] updated with 9 give [9, 5, 7] and return 2. Returning right
	 * after changing the list keeps the for-each iterator from advancing again, which would throw
	 * ConcurrentModificationException.
	 */
	private int UpdateExistConversation(long idConversation, ConversationModel conversationModel) {

		int position = 0;
		for (ConversationModel conversationTmp : groupsConversationModel.getListConversations()) {
			if (conversationTmp.getmID() == idConversation) {
				groupsConversationModel.getListConversations().remove(conversationTmp);
				groupsConversationModel.getListConversations().add(0, conversationModel);
				return position;
			}
			position++;
		}
		position = -1;
		return position;

	}

	/**
	 * position comes from the view and must match the last list passed to OnLoadListConversation;
	 * an index outside it throws IndexOutOfBoundsException.
	 */
	public ConversationModel getIDConversations(int position) {
		return groupsConversationModel.getListConversations().get(position);
	}

	public void UpdateReadMessage(long idConversation) {
		// Notify UI Listeners
		IMController.idConversationActive = idConversation;
		IMController.imModelObject.getDbIM().UpdateStateNewMessageConversation(idConversation, false, -1);
		int numberConversationUnRead = IMController.imModelObject.getDbIM().SelectNumberUnReadConversations(
				IMController.imModelObject.getmUser_Number());
		for (final ControllerUIListeners listener : IMController.imModelObject.getQueueAllListeners()) {
			listener.OnUpdateViewWithNewMessage(numberConversationUnRead > 0, numberConversationUnRead + "", null,
					null, null);
		}
	}

	/**
	 * The row is deleted from the database before the entry leaves the list, and the view is then
	 * given the shortened list. The unread count is recomputed and broadcast because the removed
	 * conversation may have been unread.
	 */
	public void RemoveConversation(int position) {

		ConversationModel conversationModel = groupsConversationModel.getListConversations().get(position);
		IMController.imModelObject.getDbIM().DeleteConversation(conversationModel.getmID());
		groupsConversationModel.getListConversations().remove(position);
		listener.OnLoadListConversation(groupsConversationModel.getListConversations());
		int numberConversationUnRead = IMController.imModelObject.getDbIM().SelectNumberUnReadConversations(
				IMController.imModelObject.getmUser_Number());
		for (final ControllerUIListeners listener : IMController.imModelObject.getQueueAllListeners()) {
			listener.OnUpdateViewWithNewMessage(numberConversationUnRead > 0, numberConversationUnRead + "", null,
					null, null);
		}

	}
}
