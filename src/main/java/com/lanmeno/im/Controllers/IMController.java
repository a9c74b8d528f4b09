/*
 * Central IM controller: the constructor builds the shared IMModel, opens the database and
 * publishes itself as shareIMController, and InitWebService then creates the WebSocketLifeCycle
 * with this object as its listener. When the socket connects it sends the register request. The
 * server's register ACK updates the user's contact number, domain and short number, notifies
 * listeners and registers the device token when one is set. Each received chat message is stored,
 * creating its conversation when needed, and then announced to every ControllerUIListeners in the
 * model's queue. The static imModelObject, shareIMController and idConversationActive are shared
 * with the conversation controllers, so the constructor must run before any of them.
 */
package com.lanmeno.im.Controllers;

import android.content.Context;

import com.lanmeno.im.BackgroundWSocket.WebSocketLifeCycle;
import com.lanmeno.im.CONST.Constants;
import com.lanmeno.im.DataModels.ConversationModel;
import com.lanmeno.im.DataModels.IMModel;
import com.lanmeno.im.DataModels.MessageModel;
import com.lanmeno.im.DataModels.PresenceUser;
import com.lanmeno.im.ListenersInterface.ControllerUIListeners;
import com.lanmeno.im.ListenersInterface.WebSocketListeners;
import com.lanmeno.im.Protocol.ClientReceiverJson;
import com.lanmeno.im.Protocol.IMProtocolJSON;
import com.lanmeno.im.Protocol.ManagerProtocolCommunication;
import com.lanmeno.im.Protocol.RegisterJson;
import com.lanmeno.im.Protocol.RegisterJsonACK;
import com.lanmeno.im.Protocol.UnregisterJson;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class IMController implements WebSocketListeners {

	public static IMModel imModelObject;
	/**
	 * Set by MessagePersistence and read right after it in OnReceiveMessageListener to tell
	 * listeners whether the message opened a new conversation.
	 */
	private boolean isNewConversation = false;
	private static Context mContext;
	public static IMController shareIMController;
	/**
	 * Id of the conversation on screen, -1 once the group list is shown; the conversation
	 * controllers write it, and MessagePersistence reads it to skip the new-message flag.
	 */
	public static long idConversationActive;

	private ManagerProtocolCommunication managerProtocolCommunication;
	private WebSocketLifeCycle webSocketLifeCycle;

	public IMController(String urlService, String username, String password, String deviceToken, String appID,
			String name, String userShortNumber, Context context) {

		imModelObject = new IMModel(username, password, deviceToken, appID, name, context);
		imModelObject.setmUser_Number(userShortNumber);
		managerProtocolCommunication = new ManagerProtocolCommunication();
		
		mContext = context;
		initDataBase();
		shareIMController = this;
	}

	public synchronized void InitWebService(String urlService) {

		try {
			// On a malformed URL the exception is only printed and webSocketLifeCycle keeps its
			// previous value, which is null on the first call. Synchronized with
			// OnWebSocketConnectedListener, as the socket may open before the field is assigned.
			webSocketLifeCycle = new WebSocketLifeCycle(this, new URI(urlService));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

	}

	private void initDataBase() {

		if (imModelObject.getDbIM().isOpen()) {
			imModelObject.getDbIM().close();

		} else {
			imModelObject.getDbIM().open();
		}
	}

	/**
	 * For register, the two varargs are passed on in order; for message, they are the destination
	 * address and the text, as ConversationsController passes them. Any other operation builds
	 * nothing. InitWebService must have created the socket first, or the send throws
	 * NullPointerException.
	 */
	public void SendMessagesToServer(String operation, String... messages) {

		JSONObject jsonObject = null;

		if (operation.equalsIgnoreCase(Constants._type_Message_Register)) {
			// build format message object
			jsonObject = managerProtocolCommunication.ProcessJsonRegisterObjectSend(messages[0], messages[1]);

		}

		if (operation.equalsIgnoreCase(Constants._type_Message_Message)) {
			// build format message object
			jsonObject = managerProtocolCommunication.ProcessJsonMessageObjectSend(messages[0], messages[1]);
		}

		if (jsonObject != null) {
			// send object to the server
			webSocketLifeCycle.SendMessageObjectToServer(jsonObject);
		}

	}

	@Override
	public void OnReceiveMessageListener(String message) {

		// builder received object messages
		IMProtocolJSON receiverProtocolJson = managerProtocolCommunication.ProcessJsonObjectReceive(message);

		// The reply type is matched by exact class, so a subclass of either type would fall
		// through both branches and be ignored.
		if (receiverProtocolJson != null && receiverProtocolJson.getClass() == RegisterJsonACK.class) {

			// Pick information send by the server
			RegisterJsonACK registerJsonACK = (RegisterJsonACK) receiverProtocolJson;

			// Update new information about user register during the register
			// processed by the server

			// update information in iModel
			imModelObject.setmUser_ContactNumber(registerJsonACK.getData_user_contactnumber_value());
			imModelObject.setmUser_Domain(registerJsonACK.getData_user_domain_value());

			// The short number from the server replaces the local one only when it is present and
			// not empty, while contact number and domain are always overwritten.
			if (registerJsonACK.getData_user_number_value() != null
					&& !registerJsonACK.getData_user_number_value().isEmpty()) {
				imModelObject.setmUser_Number(registerJsonACK.getData_user_number_value());
			}
			// Notify to all view listeners
			for (final ControllerUIListeners listeners : imModelObject.getQueueAllListeners()) {
				listeners.OnRegisterListener(true);
			}

			// register for the push notification
			if ((imModelObject.getmUser_DeviceToken() != null) && (imModelObject.getmUser_DeviceToken().length() > 0)) {
				webSocketLifeCycle.SendMessageObjectToServer(BuildRequestRegisterForNotification());
			}
		}

		else if (receiverProtocolJson != null && receiverProtocolJson.getClass() == ClientReceiverJson.class) {

			// Pick information send by the server
			ClientReceiverJson clientReceiverJsonMessage = (ClientReceiverJson) receiverProtocolJson;

			// Get the Model Message
			MessageModel messageModel = new MessageModel(clientReceiverJsonMessage.getId_value(),
					clientReceiverJsonMessage.getFrom_value(), clientReceiverJsonMessage.getMessage_value(),
					clientReceiverJsonMessage.getDate_value(), -1, true);
			// Save message in the conversation and get last conversationModel
			// updated
			long idConversation = MessagePersistence(messageModel);
			// Read after MessagePersistence so that the name and state reflect the stored message.
			ConversationModel conversationModel = imModelObject.getDbIM().SelectConversation(idConversation);

			int numberConversationUnRead = imModelObject.getDbIM().SelectNumberUnReadConversations(
					imModelObject.getmUser_Number());

			// Notify to all view listeners
			for (final ControllerUIListeners listener : imModelObject.getQueueAllListeners()) {
				// For each listener, the message callback comes before the unread-count update.
				listener.OnReceiveMessageListener(messageModel, idConversation, isNewConversation);
				listener.OnUpdateViewWithNewMessage(true, numberConversationUnRead + "",
						conversationModel.getmNameTo(), messageModel.getmMessage(),
						String.valueOf(idConversation));
			}

		}

	}

	/**
	 * The MessageModel was built with the sender's from value in the contact slot, so the
	 * conversation is looked up by the sender, with that number used for both contact fields. An
	 * existing conversation is flagged as having a new message only when it is not the open one. A
	 * missing one is inserted under the presence name or, failing a match, under the number. The
	 * message row is then inserted with the received flag true, and the conversation id is
	 * returned.
	 */
	private long MessagePersistence(MessageModel messageModel) {

		long idConversation = -1;

		PresenceUser presenceUser = GetPresenceUser(messageModel.getmToContact());
		String nameContatTo = messageModel.getmToContact();
		if (presenceUser != null) {

			nameContatTo = presenceUser.getName();

		}

		ConversationModel conversationModel = imModelObject.getDbIM().SelectConversation(
				messageModel.getmToContact(), messageModel.getmToContact(),
				imModelObject.getmUser_Number());
		if (conversationModel != null) {
			// exist conversation, update stateConversation
			idConversation = conversationModel.getmID();

			if(IMController.idConversationActive != idConversation){
				imModelObject.getDbIM().UpdateStateNewMessageConversation(idConversation, true,
						messageModel.getmDateReceive().getTime());
			}
			
			isNewConversation = false;

		} else {
			// doesn't exist conversation, must be save conversation
			idConversation = imModelObject.getDbIM().InsertConversation(imModelObject.getmUser_Number(),
					imModelObject.getmUser_ContactNumber(), messageModel.getmToContact(), nameContatTo,
					messageModel.getmDateReceive().getTime());
			isNewConversation = true;
		}

		// Save message in the database
		imModelObject.getDbIM().InsertMessage(messageModel.getmMessage(),
				messageModel.getmDateReceive().getTime() + "", idConversation, true);

		return idConversation;
	}

	private PresenceUser GetPresenceUser(String contactNumberTo) {

		if (IMController.imModelObject.getListPresenceUser() != null) {
			for (PresenceUser item : IMController.imModelObject.getListPresenceUser()) {
				// Returns the entry whose short number is the given number.
				if (item.getShortNumber().equals(contactNumberTo)) {
					return item;
				}
			}
		}
		return null;

	}

	@Override
	public void OnClientRegisterListener(String message) {

		// Notify to all view listeners
		for (final ControllerUIListeners listeners : imModelObject.getQueueAllListeners()) {
			listeners.OnRegisterListener(true);
		}
	}

	private JSONObject BuildRequestRegister() {

		RegisterJson registerJson = new RegisterJson();

		return registerJson.CreateJsonObjectRegister(imModelObject.getmUser_Username(),
				imModelObject.getmUser_Password());
	}

	private JSONObject BuildRequestRegisterForNotification() {

		// The user number must be set before this runs, or contains throws NullPointerException;
		// e.g. 1234 with the stored domain becomes 1234@ plus the domain.
		String address = imModelObject.getmUser_Number();

		/* add to get push notifikation */
		if (!address.contains("@")) {
			address = address + "@" + imModelObject.getmUser_Domain();
		}

		return managerProtocolCommunication.ProcessJsonRegisterForNotificationObjectSend(address,
				imModelObject.getmUser_DeviceToken(), imModelObject.getmUser_AppID(), 2);

	}

	@Override
	public synchronized void OnWebSocketConnectedListener(boolean sucess) {
		// Registration is sent only on success, while listeners hear the result either way, so
		// views can disable sending on failure.
		if (sucess) {
			// send to server register message object
			webSocketLifeCycle.SendMessageObjectToServer(BuildRequestRegister());
		}

		for (final ControllerUIListeners listeners : imModelObject.getQueueAllListeners()) {
			listeners.OnRegisterListener(sucess);
		}
	}

	/**
	 * Sends the unregister request with false as its third argument and closes the socket;
	 * DisConnect differs only by passing true. Both do nothing when InitWebService never created a
	 * socket.
	 */
	public void UnRegister() {
		UnregisterJson unRegisterJson = new UnregisterJson();
		JSONObject jsonObject = unRegisterJson.CreateJsonObjectUnregister(imModelObject.getmUser_Username(),
				imModelObject.getmUser_Password(), false);

		if (webSocketLifeCycle != null) {
			webSocketLifeCycle.SendMessageObjectToServer(jsonObject);
			webSocketLifeCycle.DisconnectWebSocket();
		}
	}

	public void DisConnect() {
		UnregisterJson unRegisterJson = new UnregisterJson();
		JSONObject jsonObject = unRegisterJson.CreateJsonObjectUnregister(imModelObject.getmUser_Username(),
				imModelObject.getmUser_Password(), true);

		if (webSocketLifeCycle != null) {
			webSocketLifeCycle.SendMessageObjectToServer(jsonObject);
			webSocketLifeCycle.DisconnectWebSocket();
		}

	}

	/**
	 * Passes the activity visibility to every registered listener; both conversation controllers
	 * ignore it.
	 */
	public void UpdateStateApp(boolean activityVisible) {

		for (ControllerUIListeners listeners : imModelObject.getQueueAllListeners()) {
			listeners.OnStartActivityConversationActivity(activityVisible);
		}
	}

}
