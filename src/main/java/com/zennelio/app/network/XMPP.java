/*
 * Keeps one shared chat connection to a fixed server and uses it to log in, register accounts and
 * read the roster. getInstance returns a singleton created on first use. connect opens a new TLS
 * connection whenever none is live, and login, register and getRoster call it, so they reconnect
 * when needed. login signs in with the user name prefixed by "p", announces availability, and
 * sends subscribe and subscribed presence to the support account. close sends an unavailable
 * presence, disconnects, and drops the singleton so the next getInstance starts fresh.
 */
package com.zennelio.app.network;

import android.os.Build;

import java.io.File;
import java.io.IOException;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPTCPConnection;
import org.jivesoftware.smack.packet.Presence;

public class XMPP {
	public final static String HOST = "xmpp-server.example";
	public final static int PORT = 5222;

	public final static String SUPPORT_ACC ="support";
	
	/**
	 * Created on the first getInstance call and cleared by close.
	 */
	private static XMPP instance;
	private XMPPConnection connection;
	
	private Chat maratChat;
	
	private XMPPConnection connect() throws XMPPException, SmackException, IOException{
		// A new configuration and connection are built both when none exists and when the previous
		// one has dropped.
		if (!(connection!=null && connection.isConnected())){
			ConnectionConfiguration config=new ConnectionConfiguration(HOST,PORT);
			// Registers PLAIN at index 0 in Smack's global SASL mechanism list, which affects
			// every connection in the process.
			SASLAuthentication.supportSASLMechanism("PLAIN", 0);
			System.setProperty("smack.debugEnabled", "true");
			config.setCompressionEnabled(false);
			// The connection fails if TLS cannot be negotiated.
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
			config.setReconnectionAllowed(true);
			config.setSendPresence(true);
		    // From API 14 on, trusted certificates come from the platform "AndroidCAStore".
		    // Earlier versions use a BKS file from the javax.net.ssl.trustStore property, or from
		    // cacerts.bks under java.home if that property is unset.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		        config.setKeystoreType("AndroidCAStore");
		        config.setKeystorePath(null);    
		    } else {
		        config.setKeystoreType("BKS");
		        String str = System.getProperty("javax.net.ssl.trustStore");    
		        if (str == null) {
		            str = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security" +File.separator + "cacerts.bks";
		        }
		        config.setKeystorePath(str);      
		    }
			connection=new XMPPTCPConnection(config);
			connection.connect();
		}
		return connection;
	}
	
	public static XMPP getInstance(){
		if (instance==null){
			instance=new XMPP();
		}
		return instance;
	}
	
	public void close(){
		if(connection!=null){
			Presence pres = new Presence(Presence.Type.unavailable);
			pres.setPriority(24);
			pres.setStatus("I'm offline now!");
			pres.setFrom(connection.getUser());
			try {
				connection.sendPacket(pres);
				connection.disconnect();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
		instance=null;
	}
	
	public XMPPConnection getConnection() throws SmackException, IOException{
		// Unlike connect, this connects only when no connection was ever made, so a dropped
		// connection is returned unchanged. If connect throws XMPPException, the exception is
		// printed and this returns null.
		if (connection == null){
			try {
				connection = connect();
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
		return connection;
	}
	
	public Roster getRoster() throws XMPPException, SmackException, IOException{
		return connect().getRoster();
	}
	
	public boolean isConnected(){
		if (connection!=null && connection.isConnected()){
			return true;
		}
		return false;
	}
	
	public void login(String username) throws XMPPException, SmackException, IOException{
		XMPPConnection con=connect();
		// For example, the user name "42" logs in as "p42@" followed by HOST.
		String prefUsername="p"+username;
		try {
			con.login(prefUsername+"@"+HOST, "<xmpp-password>");
			//INITIAL PRESENCE
			Presence pres = new Presence(Presence.Type.available);
			pres.setPriority(24);
			pres.setStatus("I'm online now!");
			pres.setFrom(con.getUser());
			pres.setTo("");
			con.sendPacket(pres);
			//INITIAL SUBSCRIBE
			Presence subscribe = new Presence(Presence.Type.subscribe);
			subscribe.setTo(SUPPORT_ACC+"@"+HOST);
			subscribe.setFrom(con.getUser());
			con.sendPacket(subscribe);
			//INITIAL SILENT SUBSCRIBED
			Presence subscribed = new Presence(Presence.Type.subscribed);
			subscribed.setTo(SUPPORT_ACC+"@"+HOST);
			subscribed.setFrom(con.getUser());
			con.sendPacket(subscribed);
		} catch (Exception e){
			e.printStackTrace();
			// The exception is rethrown after printing, so callers still see the failure.
			throw e;
		}
		
	}
	
	public void register(String username, String password) throws XMPPException, SmackException.NoResponseException, SmackException.NotConnectedException, SmackException, IOException{
		XMPPConnection con=connect();
		AccountManager accManager = AccountManager.getInstance(con);
		// Creates the account on the server over the current connection, without logging in.
		accManager.createAccount(username, password);
	}

}
