/*
 * Exercises the instant-messaging module inside the app. alice signs in through LogInScreen, and
 * SipHome connects her to the IM WebSocket server that IMServer runs for Stage. bob is a Peer, a
 * bare WebSocket client speaking the same JSON. The tests cover messages both ways, deletion, the
 * reconnect loop while the server is down, and the IM LoginActivity's connect and disconnect. The
 * IM code keeps its state in statics such as IMController.imModelObject, idConversationActive,
 * WebSocketLifeCycle.handlerIsActive and SipHome.imStarted, so setUp and tearDown reset them
 * around every test. Most steps are asynchronous, so assertions follow Stage.await or an idled
 * main looper.
 */
package pt.collab.onepbx.mobileextensions.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.lanmeno.im.BackgroundWSocket.WebSocketLifeCycle;
import com.lanmeno.im.Connector.ConnectorIMController;
import com.lanmeno.im.Controllers.IMController;
import com.lanmeno.im.DataModels.ConversationModel;
import com.lanmeno.im.DataModels.MessageModel;
import com.lanmeno.im.Views.ConversationActivity;
import com.lanmeno.im.Views.LoginActivity;
import com.lanmeno.imonepbxclient.R;

import pt.collab.onepbx.mobileextensions.Stage;
import pt.collab.onepbx.mobileextensions.ui.contacts.ContactsTest;
import stubs.im.IMServer;

/** Instant messages between alice (the app, signed in with IM) and bob (a plain client of the IM stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Stage.PlatformTabHost.class, Stage.PlatformTabSpec.class})
public class IMTest {

	// bob's client, created only by the tests that need it; tearDown closes it when set.
	private Peer bob;

	@Before
	public void setUp() throws Exception {
		Stage.start();
		// Fully qualified because Robolectric's Config annotation, imported here, has the same
		// simple name.
		pt.collab.onepbx.mobileextensions.config.Config.featureIM = true;
		// Queries under ContactsContract.AUTHORITY are answered by ContactsTest.PhoneBook, which
		// gives the contacts tab its colleagues.
		Robolectric.setupContentProvider(ContactsTest.PhoneBook.class, ContactsContract.AUTHORITY);
		// Cleared so the flag the reconnect test waits on starts false.
		WebSocketLifeCycle.handlerIsActive = false;
	}

	@After
	public void tearDown() {
		// Logs out of IM before bob disconnects and before Stage stops the servers.
		ConnectorIMController.LogoutIM();
		if (bob != null) bob.close();
		SipHome.imStarted = false;
		// Reset to -1 so that no conversation is still treated as open in the next test.
		IMController.idConversationActive = -1;
		Stage.stop();
	}

	@Test
	public void messagesGoBothWaysAreStoredAndListedUnderTheSendersNameAndCountedUnreadUntilOpened() throws Exception {
		SipHome home = signInAndOpenHome();
		// The contacts tab loads the colleagues, whose names the IM module takes
		SipHome.ab.setSelectedNavigationItem(2);
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		// Waits for the presence list before bob writes, so that the new conversation is named Bob
		// Ferreira and not only by his address.
		Stage.await(() -> IMController.imModelObject.getListPresenceUser() != null);
		bob = new Peer("bob", "bob123");
		bob.sendMessage("101@127.0.0.1", "Hi Alice");

		ListView conversations = (ListView) home.findViewById(R.id.groupConversationsListView);
		Stage.await(() -> conversations.getAdapter() != null && conversations.getAdapter().getCount() == 1);
		ConversationModel conversation = (ConversationModel) conversations.getAdapter().getItem(0);
		assertEquals("Bob Ferreira", conversation.getmNameTo());
		assertEquals("Hi Alice", conversation.getListMessages().get(0).getmMessage());
		assertEquals(1, ConnectorIMController.GetNumberConversationUnRead());
		// An unread conversation adds its count in brackets to the IM tab title.
		Stage.await(() -> imTabTitle(home).equals(home.getString(R.string.home_im_tab) + " (1)"));

		// Opening it marks it read and shows its messages
		View unreadRow = conversations.getAdapter().getView(0, null, conversations);
		conversations.performItemClick(unreadRow, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ConnectorIMController.GetNumberConversationUnRead());
		assertEquals(home.getString(R.string.home_im_tab), imTabTitle(home));
		ConversationActivity chat = open(ConversationActivity.class, shadowOf(home).getNextStartedActivity());
		ListView messages = (ListView) chat.findViewById(R.id.messagesListView);
		// A translation of -60 keeps the not-connected banner hidden; 0 shows it, as the reconnect
		// test checks.
		assertEquals(-60f, banner(chat), 0); // the not-connected banner stays out of sight
		assertEquals("Hi Alice", ((MessageModel) messages.getAdapter().getItem(0)).getmMessage());

		// A reply is stored, shown and delivered to bob from alice's address
		EditText text = (EditText) chat.findViewById(R.id.TextMessageSend);
		text.setText("Hi Bob");
		assertTrue(chat.findViewById(R.id.btSend).isEnabled());
		chat.findViewById(R.id.btSend).performClick();
		// Blocks up to 10 seconds for bob's next message of type message.
		JSONObject delivered = bob.next("message");
		assertEquals("Hi Bob", delivered.getString("data"));
		assertEquals("101@127.0.0.1", delivered.getString("from"));
		// The input is cleared after sending.
		assertEquals("", text.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, messages.getAdapter().getCount());

		// A message for the open conversation is shown there and not counted unread
		bob.sendMessage("101@127.0.0.1", "How are you?");
		Stage.await(() -> messages.getAdapter().getCount() == 3);
		assertEquals(0, ConnectorIMController.GetNumberConversationUnRead());
		// The database holds all three messages of the conversation, whichever side sent them.
		assertEquals(3, IMController.imModelObject.getDbIM().SelectAllMessages(conversation.getmID(), false).size());

		// The row drawn unread, reused for the conversation now read, shows it read
		ConnectorIMController.LoadConversations();
		View row = conversations.getAdapter().getView(0, unreadRow, conversations);
		Typeface name = ((TextView) row.findViewById(R.id.txtToName)).getTypeface();
		// A read row has a plain name and a #6D6D6D background, so none of the unread styling is
		// left on the reused view.
		assertTrue(name == null || name.getStyle() == Typeface.NORMAL);
		assertEquals(Color.parseColor("#6D6D6D"), ((ColorDrawable) row.getBackground()).getColor());
	}

	@Test
	public void aConversationIsDeletedAfterTheLongPressQuestion() throws Exception {
		SipHome home = signInAndOpenHome();
		bob = new Peer("bob", "bob123");
		bob.sendMessage("101@127.0.0.1", "Hi Alice");
		ListView conversations = (ListView) home.findViewById(R.id.groupConversationsListView);
		Stage.await(() -> conversations.getAdapter() != null && conversations.getAdapter().getCount() == 1);

		// Calls the listener directly with a null view; only the position is used to find the
		// conversation.
		conversations.getOnItemLongClickListener().onItemLongClick(conversations, null, 0, 0);
		// The positive button of the confirmation alert deletes the conversation.
		Stage.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, conversations.getAdapter().getCount());
		// Conversations are looked up by alice's number, 101, and none is left.
		assertTrue(IMController.imModelObject.getDbIM().SelectAllConversation("101").isEmpty());
		assertEquals(0, ConnectorIMController.GetNumberConversationUnRead());
	}

	@Test
	public void sendStaysDisabledWhileTheServerIsDownAndIsEnabledOnceTheAppReconnects() throws Exception {
		// The app's IM address points where nothing listens yet
		IMServer.stop();
		// Opening a server socket on port 0 and closing it gives a port that is known and
		// currently free. The app is pointed at that port before it signs in.
		ServerSocket free = new ServerSocket(0);
		free.close();
		Stage.pointAt(Stage.pbx.getUrl(), "ws://127.0.0.1:" + free.getLocalPort());
		SipHome home = signInAndOpenHome();
		// A second connect, as a new home screen makes, replaces the first and its pending retry
		Stage.await(() -> WebSocketLifeCycle.handlerIsActive);
		SipHome.connectIM(home, home);
		// The contact's chat icon opens a new conversation with his number
		Intent intent = new Intent().putExtra("ID_CONVERSATION", -1L).putExtra("NAMETO", "Bob Ferreira")
				.putExtra("NUMBERTO", "102");
		ConversationActivity chat = open(ConversationActivity.class, intent);
		((EditText) chat.findViewById(R.id.TextMessageSend)).setText("Hello");
		shadowOf(Looper.getMainLooper()).idle();
		// While disconnected, Send stays disabled even with text typed, and the banner is shown at
		// translation 0.
		assertFalse(chat.findViewById(R.id.btSend).isEnabled());
		assertEquals(0f, banner(chat), 0);

		// Each refused connection schedules the next retry; one of them finds the server up
		for (int refused = 0; refused < 20; refused++) {
			Stage.await(() -> WebSocketLifeCycle.handlerIsActive);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		}
		Stage.await(() -> WebSocketLifeCycle.handlerIsActive);
		// The server comes up on the reserved port while a retry is pending, so the next clock
		// step connects.
		IMServer.start(free.getLocalPort(), Stage.DATA);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Stage.await(() -> chat.findViewById(R.id.btSend).isEnabled());
		// One more second lets the banner slide back out of sight.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(-60f, banner(chat), 0);
		// bob can register only now that the server is up; the message typed while offline is sent
		// on this click.
		bob = new Peer("bob", "bob123");
		chat.findViewById(R.id.btSend).performClick();
		assertEquals("Hello", bob.next("message").getString("data"));
	}

	@Test
	public void loginScreenConnectsTheSignedInUserOpensTheConversationsAndDisconnects() throws Exception {
		signInAndOpenHome();
		// Disconnect closes the connection the home screen made
		LoginActivity login = open(LoginActivity.class, new Intent());
		login.findViewById(R.id.btDisconnect).performClick();
		Stage.await(() -> !IMController.imModelObject.isWebSocketConnect());

		// Connect registers and then starts the conversations list, which the test opens.
		login.findViewById(R.id.btConnect).performClick();
		Stage.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(IMController.imModelObject.isWebSocketRegister());
		open(LoginActivity.ConversationsListActivity.class, shadowOf(login).getNextStartedActivity());

		login.findViewById(R.id.btDisconnect).performClick();
		Stage.await(() -> !IMController.imModelObject.isWebSocketConnect());
		// Disconnecting also clears the registration.
		assertFalse(IMController.imModelObject.isWebSocketRegister());
	}

	private SipHome signInAndOpenHome() {
		LogInScreen login = Stage.signIn("alice", "alice123");
		SipHome home = open(SipHome.class, shadowOf(login).getNextStartedActivity());
		// The wait applies only when IMServer reports a port above 0. The test that stops IMServer
		// before signing in skips it.
		if (IMServer.getPort() > 0) Stage.await(() -> IMController.imModelObject.isWebSocketRegister());
		return home;
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Idles the main looper after setup so that work posted during creation has run before the
		// activity is returned.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static float banner(ConversationActivity chat) {
		// Translation along Y of the not-connected banner: -60 hidden, 0 shown in these tests.
		return chat.findViewById(R.id.informationServiceIMRegister_relativeLayout).getTranslationY();
	}

	private static String imTabTitle(SipHome home) {
		// Reads the title of the tab at TAB_INDEX_IM in SipHome's static action bar.
		return SipHome.ab.getTabAt(SipHome.TAB_INDEX_IM).getText().toString();
	}

	/** A second IM user: a plain WebSocket client speaking the IM JSON to the stand-in. */
	private static class Peer extends WebSocketClient {
		/**
		 * Filled by the WebSocket client's thread in onMessage and drained by the test thread in
		 * next.
		 */
		private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

		Peer(String username, String password) throws Exception {
			// Connects to the port IMServer is listening on at the time of construction.
			super(new URI("ws://127.0.0.1:" + IMServer.getPort()), new Draft_17());
			assertTrue(connectBlocking());
			send(new JSONObject().put("transaction_id", "r").put("type", "register").put("username", username)
					.put("password", password).toString());
			// Registration counts only once an ack with operation register comes back; a failure
			// ends the test there.
			assertEquals("register", next("ack").getString("operation"));
		}

		/**
		 * The transaction id is fixed, since no test here reads the acks of messages.
		 */
		void sendMessage(String to, String text) throws Exception {
			send(new JSONObject().put("transaction_id", "m").put("type", "message").put("to", to).put("data", text)
					.toString());
		}

		/**
		 * Skips messages of other types, which are lost for later calls. Each wait is 10 seconds,
		 * and a message that does not arrive fails the test.
		 */
		JSONObject next(String type) throws Exception {
			while (true) {
				JSONObject message = received.poll(10, TimeUnit.SECONDS);
				if (message == null) throw new AssertionError("no " + type + " received");
				if (message.getString("type").equals(type)) return message;
			}
		}

		@Override
		public void onMessage(String message) {
			try {
				received.add(new JSONObject(message));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Open, close and error need no handling; a failed connection shows up in connectBlocking
		 * or as a timeout in next.
		 */
		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception e) {
		}
	}
}
