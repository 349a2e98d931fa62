/*
 * Live support chat over XMPP. onCreateView shows the stored conversation, then a background
 * thread logs in, listens for roster presence from "support" addresses, waits five seconds, and
 * then either opens a Chat with the support account or offers an error report. The chat field and
 * available flag are shared by that thread, the roster listener and the send button, and sending
 * does nothing until chat is set. Incoming and outgoing text messages are both appended to the
 * adapter and stored as MessageItem rows. onDestroy closes the shared XMPP connection.
 */
package com.zennelio.app.fragment.help;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.adapter.LiveChatAdapter;
import com.zennelio.app.data.MessageItem;
import com.zennelio.app.data.UserInfo;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.db.DatabaseHelper;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.dialog.ReportErrorActivity;
import com.zennelio.app.network.XMPP;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

public class LiveChatFragment extends Fragment {

    /**
     * This is null until the connection thread finds support online, so Send taps made while
     * connecting are ignored.
     */
    Chat chat;
    /**
     * The roster listener callback writes this flag and the connection thread reads it; volatile
     * makes the write visible across those threads.
     */
    volatile boolean available = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_livechat, null);
        final ListView listChat = (ListView) root.findViewById(R.id.listLiveChat);
        // Starting with an empty list means a failed query still hands the adapter a non-null
        // list.
        List<MessageItem> storedMessages = new ArrayList<MessageItem>();
        try {
            storedMessages = DatabaseHelper.getInstance(getActivity()).getDao(MessageItem.class).queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        final LiveChatAdapter adapter = new LiveChatAdapter(getActivity(), storedMessages);
        final TextView textTyping = (TextView) root.findViewById(R.id.textSupportTyping);
        listChat.setAdapter(adapter);
        final EditText editMessage = (EditText) root.findViewById(R.id.editMessage);
        root.findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(chat != null) {
                        // The field is read twice, once here and once for the stored item, before
                        // it is cleared below, so both reads see the same trimmed text.
                        chat.sendMessage(editMessage.getText().toString().trim());
                        //add to chat
                        final MessageItem messageItem = new MessageItem();
                        // Outgoing messages are marked outMessage true, while incoming ones get
                        // false, so the adapter can tell the two sides apart.
                        messageItem.message = editMessage.getText().toString().trim();
                        messageItem.outMessage = true;
                        messageItem.messageDate = new Date();
                        adapter.add(messageItem);
                        editMessage.setText("");
                        InputMethodManager imm = (InputMethodManager) LiveChatFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editMessage.getWindowToken(), 0);
                        // This scrolls to the last row, which is the message just added.
                        listChat.smoothScrollToPosition(listChat.getCount() - 1);
                        //store the message in DB
                        try {
                            // The write happens after the message is displayed; if it fails, the
                            // error is only logged and the message stays on screen for this
                            // session.
                            DatabaseHelper.getInstance(getActivity()).getDao(MessageItem.class).create(messageItem);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (XMPPException e) {
                    e.printStackTrace();
                    // A send failure shows the toast before anything is added to the list or
                    // stored.
                    ErrorDialog.showToast(getActivity(), "Message not sent!");
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                    ErrorDialog.showToast(getActivity(), "Message not sent!");
                }
            }
        });
        // Sets up Smack's Android support before the background thread opens the connection.
        SmackAndroid.init(getActivity());
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getActivity().getString(R.string.please_wait));
        progressDialog.setMessage(getActivity().getString(R.string.please_wait_while_we_connect_you_to_the_next_available_support_member));
        // While connecting, Abort is the only way out; it dismisses the dialog and leaves the
        // screen, but the connection thread keeps running.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Abort", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
                getFragmentManager().popBackStack();
            }
        });
        // Not cancelable, so Back or an outside touch cannot dismiss the dialog; only Abort, or
        // the outcome of the connection thread, closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserInfo userInfo = AppSettings.parseUser(getActivity());
                    String username = AppSettings.getStoredLiveChatUserName(getActivity());
                    // When no name is stored yet, one is made from the current time in
                    // milliseconds and saved, so later sessions reuse the same chat identity.
                    if(username == null) {
                        username = String.valueOf(System.currentTimeMillis());
                        AppSettings.setStoredLiveChatUserName(getActivity(), username);
                    }
                    // A user whose data parses chats under their account username; otherwise the
                    // stored generated name is used.
                    XMPP.getInstance().login(userInfo == null ? username : userInfo.username);
                    XMPP.getInstance().getRoster().addRosterListener(new RosterListener() {
                        @Override
                        public void entriesAdded(Collection<String> addresses) {
                            for(String s : addresses) {
                                if(s.startsWith("support")) {

                                }
                            }
                        }

                        @Override
                        public void entriesUpdated(Collection<String> addresses) {
                            for(String s : addresses) {
                                if(s.startsWith("support")) {

                                }
                            }
                        }

                        @Override
                        public void entriesDeleted(Collection<String> addresses) {

                        }

                        @Override
                        public void presenceChanged(Presence presence) {
                            // Only presence from a sender starting with "support" changes the
                            // flag: it becomes true for type available and false for any other
                            // type, so the latest presence wins.
                            if(presence.getFrom().startsWith("support")) {
                                available = presence.getType() == Presence.Type.available;
                            }
                        }
                    });
                    try {
                        // The fixed five-second pause gives roster and presence packets time to
                        // arrive before the availability check; an interrupt just ends the wait
                        // early.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                    for(RosterEntry rosterEntry : XMPP.getInstance().getRoster().getEntries()) {
                        if(rosterEntry.getUser().startsWith("support")) {
                            XMPP.getInstance().getRoster().getPresence(rosterEntry.getUser());
                            break;
                        }
                    }
                    // Support counts as reachable if the roster reports the account at XMPP.HOST
                    // as available, or if the listener has seen an available presence from any
                    // "support" address.
                    if(XMPP.getInstance().getRoster().getPresence(XMPP.SUPPORT_ACC + "@" + XMPP.HOST).isAvailable() || available) {
                        // Dialog and toast calls are posted to the UI thread because this code
                        // runs on the background thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                ErrorDialog.showToast(getActivity(), getActivity().getString(R.string.you_connected_to_support_));
                            }
                        });
                        // Assigning chat is what enables the send button. The chat is addressed to
                        // the same support JID whose presence was checked above.
                        chat = ChatManager.getInstanceFor(XMPP.getInstance().getConnection()).createChat(XMPP.SUPPORT_ACC + "@" + XMPP.HOST, new MessageListener() {
                            @Override
                            public void processMessage(Chat chat, Message message) {
                                Collection<PacketExtension> extensions = message.getExtensions();
                                // a chat state notification only toggles the typing indicator
                                for(PacketExtension extension : extensions) {
                                    if(extension instanceof ChatStateExtension) {
                                        // "composing" shows the typing indicator and "paused"
                                        // hides it, on the UI thread; any other chat state is
                                        // still swallowed by the return.
                                        final String state = extension.getElementName();
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(state.equals("composing")) {
                                                    textTyping.setVisibility(View.VISIBLE);
                                                } else if(state.equals("paused")) {
                                                    textTyping.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                        });
                                        return;
                                    }
                                }
                                // Messages with no body, or an empty one, are neither shown nor
                                // stored.
                                if(message.getBody() != null && message.getBody().length() > 0) {
                                    //add to chat
                                    final MessageItem messageItem = new MessageItem();
                                    messageItem.message = message.getBody();
                                    messageItem.outMessage = false;
                                    messageItem.messageDate = new Date();
                                    //store in DB
                                    try {
                                        // The row is stored on the listener's thread before the UI
                                        // post, so the database write stays off the UI thread.
                                        DatabaseHelper.getInstance(getActivity()).getDao(MessageItem.class).create(messageItem);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    // The adapter and list are only changed on the UI thread,
                                    // matching how the send button updates them.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.add(messageItem);
                                            adapter.notifyDataSetChanged();
                                            listChat.smoothScrollToPosition(listChat.getCount()-1);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                // Either way the dialog ends the chat screen: Report Error pops it
                                // and opens ReportErrorActivity, and Close just pops it.
                                new AlertDialog.Builder(getActivity()).setTitle(R.string.sorry).setMessage(R.string.sorry_we_are_not_available).setPositiveButton(R.string.report_error, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getFragmentManager().popBackStack();
                                        startActivity(new Intent(getActivity(), ReportErrorActivity.class));
                                    }
                                }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getFragmentManager().popBackStack();
                                    }
                                }).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure during login, roster setup or chat creation is only logged. In
                    // that case neither dismiss path runs, so the progress dialog stays up until
                    // Abort is pressed.
                    e.printStackTrace();
                }
            }
        }).start();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The connection is closed on its own thread so network teardown stays off the UI
            // thread. The surrounding try only covers starting that thread, not close itself.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    XMPP.getInstance().close();
                }
            }).start();
        } catch (Exception e) {
            //ignore
        }
    }
}
