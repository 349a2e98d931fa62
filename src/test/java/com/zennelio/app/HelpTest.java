package com.zennelio.app;

import static com.zennelio.app.TestSupport.current;
import static com.zennelio.app.TestSupport.dialogMessage;
import static com.zennelio.app.TestSupport.screen;
import static com.zennelio.app.TestSupport.type;
import static com.zennelio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.app.data.FaqItem;
import com.zennelio.app.data.MessageItem;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.db.DatabaseHelper;
import com.zennelio.app.dialog.ReportErrorActivity;
import com.zennelio.app.fragment.help.FaqDetailsFragment;
import com.zennelio.app.fragment.help.FaqFragment;
import com.zennelio.app.fragment.help.HelpSupportFragment;
import com.zennelio.app.fragment.help.LiveChatFragment;
import com.zennelio.app.network.XMPP;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HelpTest extends AppTest {

	private LoginActivity activity;
	private XMPPTCPConnection support;
	private final List<Message> toSupport = new CopyOnWriteArrayList<Message>();
	private Chat supportChat;

	@After
	public void supportSignsOut() throws Exception {
		if (support != null) support.disconnect();
	}

	/** Login screen, its help item, then one of the help zone's buttons. */
	private void openHelp(int button) throws Exception {
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_help);
		waitFor(() -> current(activity) instanceof HelpSupportFragment);
		screen(activity).findViewById(button).performClick();
	}

	/** Support's side: signed in, accepting subscriptions, keeping what users send. */
	private void supportSignsIn() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(XMPP.HOST, XMPP.PORT);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		support = new XMPPTCPConnection(config);
		support.connect();
		support.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		support.login("support", "support-pass");
		ChatManager.getInstanceFor(support).addChatListener((chat, local) -> chat.addMessageListener((c, message) -> {
			supportChat = c;
			toSupport.add(message);
		}));
	}

	/** Types and sends a message once the chat with support is open (it opens just after the "connected" toast). */
	private void send(View chat, String text) throws Exception {
		ListView messages = (ListView) chat.findViewById(R.id.listLiveChat);
		int before = messages.getCount();
		waitFor(() -> {
			type(chat, R.id.editMessage, text);
			chat.findViewById(R.id.buttonSend).performClick();
			return messages.getCount() > before;
		});
	}

	private Message awaitMessage(String body) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Message m : toSupport) if (body.equals(m.getBody())) return m;
			Thread.sleep(100);
		}
		throw new AssertionError("support got no " + body);
	}

	@Test
	public void faqShowsTheBundledListThenTheServersAndOpensAnswers() throws Exception {
		openHelp(R.id.buttonFaq);
		activity.getSupportFragmentManager().executePendingTransactions();
		ListView list = (ListView) screen(activity).findViewById(R.id.listFaq);
		assertTrue(current(activity) instanceof FaqFragment);
		assertEquals(4, list.getCount());
		assertEquals("What can I sell?", list.getItemAtPosition(3).toString());

		JSONArray served = new JSONArray(TestSupport.call("faq/all"));
		waitFor(() -> list.getCount() == served.length());
		waitFor(() -> DatabaseHelper.getInstance(activity).getDao(FaqItem.class).countOf() == served.length());
		FaqItem second = (FaqItem) list.getItemAtPosition(1);
		list.performItemClick(null, 1, 0);
		waitFor(() -> current(activity) instanceof FaqDetailsFragment);
		assertEquals(second.answer, ((TextView) screen(activity).findViewById(R.id.textAnswer)).getText().toString());
		screen(activity).findViewById(R.id.buttonClose).performClick();
		waitFor(() -> current(activity) instanceof FaqFragment);
	}

	@Test
	public void liveChatWithSupportOnlineSendsReceivesAndKeepsMessages() throws Exception {
		supportSignsIn();
		AppSettings.setUser(activity = Robolectric.buildActivity(LoginActivity.class).get(), TestSupport.newVendor("808080").toString());
		String username = AppSettings.parseUser(activity).username;
		openHelp(R.id.buttonLiveChat);
		waitFor(() -> activity.getString(R.string.you_connected_to_support_).equals(ShadowToast.getTextOfLatestToast()));
		View chat = screen(activity);
		send(chat, "My voucher did not arrive");
		Message received = awaitMessage("My voucher did not arrive");
		assertTrue(received.getFrom().startsWith("p" + username + "@" + XMPP.HOST));

		Chat reply = supportChat;
		Message composing = new Message();
		composing.addExtension(new ChatStateExtension(ChatState.composing));
		reply.sendMessage(composing);
		Thread.sleep(1000); // the app has it by now, but shows it only from the UI thread
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.textSupportTyping).getVisibility());
		waitFor(() -> chat.findViewById(R.id.textSupportTyping).getVisibility() == View.VISIBLE);
		reply.sendMessage("We are resending it now");
		ListView messages = (ListView) chat.findViewById(R.id.listLiveChat);
		waitFor(() -> messages.getCount() == 2);
		waitFor(() -> DatabaseHelper.getInstance(activity).getDao(MessageItem.class).countOf() == 2);

		LoginActivity again = activity;
		openHelp(R.id.buttonLiveChat);
		waitFor(() -> current(activity) instanceof LiveChatFragment);
		assertEquals(2, ((ListView) screen(activity).findViewById(R.id.listLiveChat)).getCount());
		assertTrue(again != activity);
	}

	@Test
	public void aGuestChatsUnderTheSavedGeneratedName() throws Exception {
		supportSignsIn();
		openHelp(R.id.buttonLiveChat);
		waitFor(() -> activity.getString(R.string.you_connected_to_support_).equals(ShadowToast.getTextOfLatestToast()));
		String name = AppSettings.getStoredLiveChatUserName(activity);
		send(screen(activity), "Hello");
		assertTrue(awaitMessage("Hello").getFrom().startsWith("p" + name + "@" + XMPP.HOST));
	}

	@Test
	public void withSupportOfflineTheSorryDialogLeadsToAReport() throws Exception {
		openHelp(R.id.buttonLiveChat);
		waitFor(() -> activity.getString(R.string.sorry_we_are_not_available).equals(dialogMessage()));
		TestSupport.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(ReportErrorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerCreatesAnAccountThatSignsInAndTheAppsLoginToItFails() throws Exception {
		String name = "pnewvendor" + System.currentTimeMillis();
		XMPP.getInstance().register(name, "chat-secret");
		ConnectionConfiguration config = new ConnectionConfiguration(XMPP.HOST, XMPP.PORT);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		connection.connect();
		connection.login(name, "chat-secret");
		assertTrue(connection.isAuthenticated());
		connection.disconnect();
		// the app's own chat password is not this account's
		assertThrows(XMPPException.class, () -> XMPP.getInstance().login(name.substring(1)));
	}
}
