/*
 * Drives one open conversation: the constructor settles the conversation id, registers the
 * controller in the shared listener set of IMController.imModelObject and pushes the stored
 * messages to the view. When no stored conversation exists, the model keeps id -1 until
 * SendMessageTo creates the database row on the first send. Each sent message is then stored,
 * shown, marked on the conversation and passed to IMController.shareIMController for delivery.
 * Incoming messages arrive through the ControllerUIListeners callbacks. IMController must already
 * be constructed, since every step reads its static model.
 */
package com.lanmeno.im.Controllers;

import com.lanmeno.im.CONST.Constants;
import com.lanmeno.im.DataModels.ConversationModel;
import com.lanmeno.im.DataModels.MessageModel;
import com.lanmeno.im.DataModels.PresenceUser;
import com.lanmeno.im.ListenersInterface.ControllerUIListeners;

import java.util.Calendar;
import java.util.List;

public class ConversationsController implements ControllerUIListeners {
	/**
	 * Receives every view update; set once in the constructor.
	 */
	private ViewListeners listener;
	private ConversationModel conversationModel;

	public ConversationModel getConversationModel() {
		return conversationModel;
	}

	public void setConversationModel(ConversationModel conversationModel) {
		this.conversationModel = conversationModel;
	}

	public interface ViewListeners {
		public void OnUpdateTxtMessage(MessageModel messageModel);

		public void OnUpdatteAllMessage(List<MessageModel> messageModel, String nameTo);

		public void OnEnableSendMessage(boolean enableSend);

	}

	/**
	 * id is -1 when the caller has no stored conversation; the number is then looked up in the
	 * database, with numberTo used for both contact fields.
	 */
	public ConversationsController(ViewListeners listener, long id, String numberTo, String nameTo) {
		this.listener = listener;
		IMController.imModelObject.setAllListeners(this);

		if (id != -1) {
			// conversation exist
			conversationModel = new ConversationModel(id, numberTo, nameTo, true, Calendar.getInstance().getTimeInMillis());
			LoadConversation(id);
		} else {
			// conversation doesn't exist
			long idConversation = IMController.imModelObject.getDbIM().SelectIDConversation(numberTo, numberTo,
					IMController.imModelObject.getmUser_Number());
			if (idConversation != -1) {
				// we found it
				conversationModel = new ConversationModel(idConversation, numberTo, nameTo, true, Calendar
						.getInstance().getTimeInMillis());
				LoadConversation(idConversation);
			} else {
				// We must to create the new conversation
				conversationModel = new ConversationModel(id, numberTo, nameTo);
			}
			// Runs even when no conversation was found, so idConversationActive becomes -1 and the
			// unread count is rebroadcast to every listener.
			UpdateReadMessage(idConversation);

		}

		// In the -1 branch the active id was already set by UpdateReadMessage.
		if (id != -1) {
			IMController.idConversationActive = id;
		}
	}

	/**
	 * Clears the conversation's new-message state, recounts the user's unread conversations and
	 * sends the count as a string to every listener, with a true flag when it is above zero; e.g.
	 * 3 unread gives (true, "3").
	 */
	private void UpdateReadMessage(long idConversation) {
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

	private void LoadConversation(long idConversation) {
		// Get messages from database and show to the view
		List<MessageModel> listMessageModel = IMController.imModelObject.getDbIM().SelectAllMessages(idConversation,
				false);
		listener.OnUpdatteAllMessage(listMessageModel, conversationModel.getmNameTo());
	}

	/**
	 * A model with id -1 gets its database conversation here first; if that insert also returns
	 * -1, nothing is stored, shown or sent.
	 */
	public void SendMessageTo(String messageText) {

		// Send message to server
		long idConversation = conversationModel.getmID();
		if (conversationModel.getmID() == -1) {
			idConversation = CreatePersistenceConversation(conversationModel.getmNumberTo(), messageText);
		}
		// Save message into database
		if (idConversation != -1) {
			// Add message into conversation model
			MessageModel messageModel = InsertMessageToConversationPersistence(idConversation,
					conversationModel.getmNumberTo(), messageText);

			// Notify UI Listeners
			if (conversationModel.getListMessages().size() > 1) {
				// update listview
				listener.OnUpdateTxtMessage(messageModel);
			} else {
				// This is the new message in the New conversation, so we must be
				// to load all list views
				LoadConversation(idConversation);
			}

			IMController.imModelObject.getDbIM().UpdateStateNewMessageConversation(idConversation, false,
					messageModel.getmDateReceive().getTime());
			String numberContact = conversationModel.getmNumberTo();
			// Bare numbers get the user's domain before sending, e.g. 1234 becomes 1234@ followed
			// by the domain; numbers already holding @ pass unchanged.
			if (numberContact != null && !numberContact.contains("@")) {
				numberContact = numberContact + "@" + IMController.imModelObject.getmUser_Domain();
			}
			IMController.shareIMController.SendMessagesToServer(Constants._type_Message_Message, numberContact,
					messageText);

			// set active the current conversation
			IMController.idConversationActive = idConversation;
		}

	}

	/**
	 * Returns the entry whose short number is toNumber.
	 */
	private PresenceUser GetPresenceUser(String toNumber) {

		if (IMController.imModelObject.getListPresenceUser() != null) {
			for (PresenceUser item : IMController.imModelObject.getListPresenceUser()) {
				if (item.getShortNumber().equals(toNumber)) {
					return item;
				}
			}
		}
		return null;

	}

	private MessageModel InsertMessageToConversationPersistence(long idConversation, String toNumber,
			String messageText) {
		// The send time is stored as milliseconds in string form, and the last argument is false
		// where IMController stores received messages with true.
		long idMessage = IMController.imModelObject.getDbIM().InsertMessage(messageText,
				Calendar.getInstance().getTime().getTime() + "", idConversation, false);
		MessageModel messageModel = new MessageModel(String.valueOf(idMessage), toNumber, messageText, "",
				idConversation, false);
		conversationModel.addMessageToList(messageModel);
		return messageModel;
	}

	/**
	 * The name defaults to the number and is replaced by the presence name when one matches. On
	 * success the model is replaced by a fresh one, so on the first send its list holds only the
	 * new message. The size check in SendMessageTo then fails, and LoadConversation reloads the
	 * whole list from the database.
	 */
	private long CreatePersistenceConversation(String toNumber, String messageText) {

		// Create object and insert into database
		String shortNumberUser = IMController.imModelObject.getmUser_Number();
		String contactNumberUser = IMController.imModelObject.getmUser_ContactNumber();
		String toNumberContact = toNumber;
		String toNameContact = toNumber;

		PresenceUser presenceUser = GetPresenceUser(toNumber);
		if (presenceUser != null) {

			toNameContact = presenceUser.getName();

		}

		long idConversation = IMController.imModelObject.getDbIM().InsertConversation(shortNumberUser,
				contactNumberUser, toNumberContact, toNameContact, Calendar.getInstance().getTimeInMillis());

		if (idConversation != -1) {
			conversationModel = new ConversationModel(idConversation, toNumber, toNameContact, true, Calendar.getInstance()
					.getTimeInMillis());
		}

		return idConversation;

	}

	/**
	 * Enables or disables sending in the view according to whether the connection or registration
	 * succeeded.
	 */
	@Override
	public void OnRegisterListener(boolean sucess) {
		listener.OnEnableSendMessage(sucess);
	}

	@Override
	public void OnReceiveMessageListener(MessageModel messageModel, long idConversation, boolean isNewMessage) {
		// Only messages whose conversation id matches the open one are appended to the view.
		if (conversationModel.getmID() == idConversation) {
			listener.OnUpdateTxtMessage(messageModel);
		}

	}

	@Override
	public void OnUpdateViewWithNewMessage(boolean newMessageConversation, String unReadConversation,
			String nameConversation, String messageText, String conversationID) {

	}

	@Override
	public void OnStartActivityConversationActivity(boolean activityVisible) {

	}

}
