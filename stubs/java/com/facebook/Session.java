// Stand-in for the Facebook SDK 3.x (a sign-in service that can't be reached here). No account
// is signed in unless a test signs one in with signIn(); then opening a session succeeds and the
// "me" request returns that profile; otherwise opening fails.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}
	}

	private static GraphUser signedIn;
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	GraphUser user;

	public Session(Context context) {
	}

	/** The account signed in on this device; null signs out. */
	public static void signIn(GraphUser account) {
		signedIn = account;
		activeSession = null;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		// Always null here; the real SDK restores a cached session.
		return null;
	}

	public SessionState getState() {
		return state;
	}

	public void openForRead(OpenRequest openRequest) {
		user = signedIn;
		state = user != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
		if (openRequest.callback != null) {
			openRequest.callback.call(this, state, user != null ? null : new Exception("No Facebook account is signed in"));
		}
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		// Always false here, so no login result is ever handled.
		return false;
	}
}
