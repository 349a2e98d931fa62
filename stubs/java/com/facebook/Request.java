// Stand-in for the Facebook SDK 3.x (a sign-in service that can't be reached here): the "me"
// request answers the profile of the session's signed-in account, or no user when the session
// is not open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Answered on the main looper without any network request.
				callback.onCompleted(session.getState().isOpened() ? session.user : null, new Response());
			}
		});
	}
}
