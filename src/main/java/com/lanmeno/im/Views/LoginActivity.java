package com.lanmeno.im.Views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanmeno.im.Connector.ConnectorIMController;
import com.lanmeno.im.Controllers.IMController;
import com.lanmeno.im.DataModels.MessageModel;
import com.lanmeno.im.ListenersInterface.ControllerUIListeners;
import com.lanmeno.imonepbxclient.R;

import pt.collab.onepbx.mobileextensions.ui.SipHome;

/**
 * Login screen with connect and disconnect buttons. Most controller callbacks have empty bodies.
 */
public class LoginActivity extends Activity implements ControllerUIListeners {

	IMController imController;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		Button btConnect = (Button) findViewById(R.id.btConnect);
		Button btDisconnect = (Button) findViewById(R.id.btDisconnect);
		
		btConnect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Connects the signed-in user with the app's settings, as the home screen does.
				SipHome.connectIM(LoginActivity.this, LoginActivity.this);
			}
		});
		
		btDisconnect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Closes the current IM connection, also one the home screen made; does nothing without one.
				ConnectorIMController.LogoutIM();
			}
		});
		
	}

	@Override
	public void OnRegisterListener(boolean isEnabled) {
		
		// Opens the conversation list once the server has acknowledged the register.
		if (IMController.imModelObject.isWebSocketRegister()) {
			Intent intent = new Intent(this, ConversationsListActivity.class);
			startActivity(intent);
		}
		
	}

	@Override
	public void OnReceiveMessageListener(MessageModel msg, long idChat,
			boolean isNewConversation) {
		
	}

	@Override
	public void OnUpdateViewWithNewMessage(boolean newMessage,
			String nameExtension, String nameContact, String message,
			String idChat) {
		
	}

	@Override
	public void OnStartActivityConversationActivity(boolean onForeground) {
		
	}

	/**
	 * Shows the conversation list that GroupConverstionsView builds (a view builder, not an Activity).
	 */
	public static class ConversationsListActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(new GroupConverstionsView().CreateView(this, null));
		}
	}

}
