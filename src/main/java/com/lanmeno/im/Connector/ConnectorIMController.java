package com.lanmeno.im.Connector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanmeno.im.Controllers.IMController;
import com.lanmeno.im.DataBase.DBAdapterIM;
import com.lanmeno.im.DataModels.PresenceUser;
import com.lanmeno.im.ListenersInterface.ControllerUIListeners;
import com.lanmeno.im.Views.GroupConverstionsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * ConnectorIMController
 * This class is the SDK controller and all action must interact with this class.
 *
 */
public class ConnectorIMController {

	/**
	 * Process-wide state: one controller and one context at a time, replaced by each InitIM call.
	 */
	static IMController imController;
	static Context mContext;
	
	static GroupConverstionsView groupConverstionsView;
	
	public static boolean appBackground;

	/**
	 * This method creates the IMController reference to access some IM functionalities
	 *  @param urlService
	 *            Host of service WebSocket endpoint instance.
	 * @param username
	 *            The username.
	 * @param password
	 *            The password
	 * 
	 * @param deviceToken
	 *            Obtained by push notification service.
	 * @param appID
	 *            appID specifies the application ID from push notification
	 *            service used.
	 * 
	 * @param name
	 *            The name.
	 * @param userShortNumber
	 *            Short number of the user
	 * @param context
	 *            The context
	 * @return IMController reference to access IM functionalities methods.
	 */
	public static IMController InitIM(String urlService, String username, String password, String deviceToken,
			String appID, String name, String userShortNumber, Context context) {

		mContext = context;
		// Each call builds a new IMController, which also replaces IMController.imModelObject and
		// IMController.shareIMController. An earlier socket is not closed here.
		imController = new IMController(urlService, username, password, deviceToken, appID, name, userShortNumber, context);
		return imController;
	}

	/**
	 * This method initialize WebSocket, the IMController must has been initialize
	 *  @param urlService
	 *            Host of service WebSocket endpoint instance.
	 */
	public static void InitWebSocket(String urlService) {

		// InitIM must run first; otherwise imController is null and this throws.
		imController.InitWebService(urlService);
	}

	/**
	 * Sends the unregister request with the flag false; LogoutIM does the same with true. Does
	 * nothing before InitIM.
	 */
	public static void UnRegisterIM() {
		if (imController != null) {
			imController.UnRegister();
		}
	}

	/**
	 * Loads the conversations
	 * 
	 */
	public static void LoadConversations() {

		// GetGroupConversationView must run first; only the most recently created view is
		// refreshed.
		groupConverstionsView.groupConversationsController.GetAllConversation();
	}

	/**
	 * 
	 * @param {ViewGroup} container is the parent of Conversations View
	 * @return View  is the conversations view to the container
	 */
	public static View GetGroupConversationView(ViewGroup container) {

		groupConverstionsView = new GroupConverstionsView();
		 // Uses the context saved by InitIM, so InitIM must run first.
		 return groupConverstionsView.CreateView(mContext, container);

	}

	/**
	 * 
	 * @return int is the number of unread conversations
	 */
	public static int GetNumberConversationUnRead() {

		return imController.imModelObject.getDbIM().SelectNumberUnReadConversations(
				imController.imModelObject.getmUser_Number());
	}

	/**
	 * Register controller listeners
	 * @param {ControllerUIListeners} listener with method to update UI listener
	 */
	public static void RegisterViewToListener(ControllerUIListeners listenter) {

		imController.imModelObject.setAllListeners(listenter);

	}

	/**
	 * 
	 * @param hashPresenceUser all contacts information presence {Short Number, Name Conact}
	 */
	public static void SetAllPresenceUsers(HashMap<String, String> hashPresenceUser) {

		// Map keys are short numbers and values are names. A null key or value throws on
		// toString(). Does nothing before InitIM (IM not enabled for the user).
		if (imController == null) return;
		List<PresenceUser> listPresenceUser = new ArrayList<PresenceUser>();
		Iterator<HashMap.Entry<String, String>> it = new HashMap<String, String>(hashPresenceUser).entrySet().iterator();
		while (it.hasNext()) {
			HashMap.Entry<String, String> pair = it.next();

			PresenceUser presenceUser = new PresenceUser(pair.getValue().toString(), pair.getKey().toString());
			listPresenceUser.add(presenceUser);
			// Each stored conversation's name is updated as its entry is read.
			imController.imModelObject.getDbIM().UpdateNameConversations(
					imController.imModelObject.getmUser_Number(), presenceUser.ShortNumber, presenceUser.ShortNumber,
					presenceUser.getName());
			// Removes the entry from the copy; the caller's map stays as it was.
			it.remove();
		}
		// Replaces the whole presence list rather than merging it.
		imController.imModelObject.setListPresenceUser(listPresenceUser);
	}

	/**
	 * Sends the logout unregister request and closes the WebSocket connection.
	 */
	public static void LogoutIM() {

		if (imController != null) {
			imController.DisConnect();
		}
	}

}
