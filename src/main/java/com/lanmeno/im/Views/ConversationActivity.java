/*
 * Shows one conversation and a box for sending messages in it. onCreate reads the conversation id,
 * contact name and number from the launching intent and builds a ConversationsController with
 * them. The controller then calls back through ViewListeners: OnUpdatteAllMessage installs the
 * message adapter, OnUpdateTxtMessage appends one message, and OnEnableSendMessage toggles sending
 * and slides a registration banner. The send button works only when the text is not blank and the
 * web socket is registered. Resume and pause report foreground and background to IMController and
 * ConnectorIMController.appBackground.
 */
package com.lanmeno.im.Views;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanmeno.im.Adapters.MessageAdapter;
import com.lanmeno.im.Connector.ConnectorIMController;
import com.lanmeno.im.Controllers.ConversationsController;
import com.lanmeno.im.Controllers.IMController;
import com.lanmeno.im.DataModels.MessageModel;
import com.lanmeno.imonepbxclient.R;

import java.util.List;

public class ConversationActivity extends SherlockActivity implements ConversationsController.ViewListeners {
	
	private ActionBar actionBar;
	private EditText txtEnviar;
	private ImageButton btEnviar;
	private ListView listaMensajes;
	private MessageAdapter messageAdapter;
	private ConversationsController conversationController;
	/**
	 * Banner shown while not registered: translationY 0 shows it in place, and -60 slides it up by
	 * 60 pixels.
	 */
	private RelativeLayout informationServiceIMRegister_relativeLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Without a shared IMController the activity finishes before any content view, views or
		// controller are created.
		if (IMController.shareIMController!=null) {
			
			IMController.shareIMController.UpdateStateApp(true);
			ConnectorIMController.appBackground=false;
			setContentView(R.layout.activity_conversation);
			
			Bundle bundle = getIntent().getExtras();
			// With no extras the controller gets id -1 and empty strings; a missing key in the
			// bundle gives null from getString.
			long idConversation =-1; 
			String nameTo = new String();
			String numberTo = new String();
					
			if(bundle!= null){
				idConversation = bundle.getLong("ID_CONVERSATION");
				nameTo = bundle.getString("NAMETO");
				numberTo = bundle.getString("NUMBERTO");
			
			}
			Log.d("ImDebug", "NumberTO: "+ numberTo );
			// OnUpdatteAllMessage looks the list view up again itself, so it does not rely on
			// listaMensajes being assigned when the controller calls it.
			conversationController = new ConversationsController(this,idConversation, numberTo,nameTo);
			
			/*** XML IDs ***/
			listaMensajes = (ListView) findViewById(R.id.messagesListView);
			txtEnviar = (EditText) findViewById(R.id.TextMessageSend);
			btEnviar = (ImageButton) findViewById(R.id.btSend);
			
			informationServiceIMRegister_relativeLayout = (RelativeLayout) findViewById(R.id.informationServiceIMRegister_relativeLayout);
			
			if (! IMController.imModelObject.isWebSocketRegister()) {
						 // A one-millisecond animation places the banner at 0 at once when the
						 // socket is not yet registered.
						 informationServiceIMRegister_relativeLayout.animate().translationY(0).setDuration(1);
			}
			
			// Keeps the newest message at the bottom and scrolls to every item added.
			listaMensajes.setStackFromBottom(true);
			listaMensajes.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			
			// The text box starts empty, so sending starts disabled.
			btEnviar.setEnabled(false);
			btEnviar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					SendMessage();
					// Clearing the field fires the text watcher, which disables the button again.
					txtEnviar.setText(new String());
					
				}
			});
		
			
			txtEnviar.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Whitespace-only text counts as empty, so "  " keeps the button disabled.
					if (txtEnviar.getText().toString().trim().length()>0)
					{
						btEnviar.setEnabled(IMController.imModelObject.isWebSocketRegister());
						
					}
					else
					{
						btEnviar.setEnabled(false);
					}					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Disables the button before each edit of non-blank text; onTextChanged runs
					// next and sets the final state.
					if (txtEnviar.getText().toString().trim().length()>0) {
						btEnviar.setEnabled(false);
					}	
				}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			AddActionBarToActivity(nameTo);
			
		}else{
			finish();
		}
		
	
	}
	
	private void AddActionBarToActivity(String nameTo) {
		
		actionBar = getSupportActionBar();
    	actionBar.setDisplayShowHomeEnabled(true);
    	actionBar.setDisplayShowTitleEnabled(true);
    	actionBar.setTitle(nameTo);
	}
	
	@Override
	public void OnUpdateTxtMessage(final MessageModel messageObject) {

		// Callbacks can come off the UI thread, so the adapter is changed on it.
		runOnUiThread(new Runnable() {
			public void run() {
				messageAdapter.add(messageObject);
				messageAdapter.notifyDataSetChanged();
			}
		});

	}
	
	@Override
	public void onResume() {
		
		ConnectorIMController.appBackground=false;
		IMController.shareIMController.UpdateStateApp(true);
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		
		
		IMController.idConversationActive = -1;
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		ConnectorIMController.appBackground=true;
		IMController.shareIMController.UpdateStateApp(false);
		super.onPause();
	}

	private void BuildMessageView(List<MessageModel> allMessageModel) {

		
	}

	@Override
	public void OnEnableSendMessage(final boolean isRegistered) {
		runOnUiThread(new Runnable(){
			public void run(){
				// With blank text the button is left as is, which stays disabled.
				if (txtEnviar.getText().toString().trim().length()>0) {
					btEnviar.setEnabled(isRegistered);
				}
				
				// Registered slides the banner to -60 over 500 ms; unregistered brings it back to
				// 0.
				if(isRegistered)
					informationServiceIMRegister_relativeLayout.animate().translationY(-60).setDuration(500);
				else
					informationServiceIMRegister_relativeLayout.animate().translationY(0).setDuration(500);
				
	
		}});
	}

	protected void SendMessage() {
		// The text goes out as typed, without trimming.
		String message = txtEnviar.getText().toString();
		conversationController.SendMessageTo(message);		
	}

	@Override
	public void OnUpdatteAllMessage(List<MessageModel> allMessageModel, String fromUser) {
		// Each call replaces the adapter with a new one over the given list, so earlier appended
		// items are not kept.
		messageAdapter = new MessageAdapter(this, 1,allMessageModel,fromUser);
		listaMensajes = (ListView) findViewById(R.id.messagesListView);
		listaMensajes.setAdapter(messageAdapter);
		
	}
	
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result; 
        switch (item.getItemId()) {
            // The action bar's home/up button acts like the back button.
            case android.R.id.home:
                onBackPressed();
                result=true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
         }

         return result;
    }
	
	
}
