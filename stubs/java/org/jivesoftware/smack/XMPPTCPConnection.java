// Stand-in for aSmack's org.jivesoftware.smack.XMPPTCPConnection: aSmack put the class in this
// package; the real Smack 4.0 class lives in org.jivesoftware.smack.tcp and does all the work.
package org.jivesoftware.smack;

public class XMPPTCPConnection extends org.jivesoftware.smack.tcp.XMPPTCPConnection {

	public XMPPTCPConnection(ConnectionConfiguration config) {
		super(config);
	}
}
