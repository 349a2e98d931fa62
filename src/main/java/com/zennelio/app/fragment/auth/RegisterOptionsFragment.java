/*
 * Offers two ways to start registration: the email button swaps in an empty RegisterFragment,
 * while the Facebook button opens a read session asking for the email, location and birthday
 * permissions. When the session reports it is open, fbStatusCallback asks the Graph API for the
 * current user and copies name, gender, email, birthday and username into a RegisterItem that
 * prefills RegisterFragment. The host must pass login activity results through onActivityResult so
 * the active Session can finish opening. onAttach and onDetach turn the action bar's up arrow on
 * and off, and both cast the host to LoginActivity.
 */
package com.zennelio.app.fragment.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.zennelio.app.LoginActivity;
import com.zennelio.app.R;
import com.zennelio.app.data.RegisterItem;

import java.util.Arrays;
import java.util.List;

public class RegisterOptionsFragment extends Fragment {

	public RegisterOptionsFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The help item is shown only for a LoginActivity host, but the up-arrow line below casts
		// without a check, so the host is expected to be a LoginActivity.
		if (activity instanceof LoginActivity) {
			((LoginActivity) activity).menu.findItem(R.id.action_help).setVisible(true);
		}
		((LoginActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means layout params from the container are not applied to
		// the root.
		View root = inflater.inflate(R.layout.fragment_register_options, null);
		
		root.findViewById(R.id.buttonUseEmail).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Adding the swap to the back stack lets Back return to this choice of sign-up
				// method.
				getFragmentManager().beginTransaction().replace(R.id.main, new RegisterFragment()).addToBackStack(null).commit();
				
			}
		});
		
		root.findViewById(R.id.buttonFacebook).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Login UI is allowed and no saved state is given, so a fresh session is created
				// and opened when none is active.
				openActiveSession(getActivity(), true, fbStatusCallback, Arrays.asList("email", "user_location", "user_birthday"), null);
				
			}
		});
		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Passes the login result to the active session so it can finish opening and then call
        // fbStatusCallback.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}
	@Override
	public void onDetach() {
		super.onDetach();
		((LoginActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	
	  
    
    /**
     * Acts only once a session is opened; it then fetches the profile asynchronously and pushes a
     * prefilled RegisterFragment.
     */
    private StatusCallback fbStatusCallback = new StatusCallback() {

        public void call(Session session, SessionState state, Exception exception) {
             // Every state other than opened, including closed or failed logins, is ignored here.
             if (state.isOpened()) {
                 Request.newMeRequest(session,
                         new GraphUserCallback() {


							@Override
							public void onCompleted(GraphUser user, Response response) {
								// A null user from a failed request leaves the screen unchanged.
								if (user != null) {
									RegisterItem reg = new RegisterItem();
			    	                reg.firstName = user.getFirstName();
			    	                reg.lastName = user.getLastName();
			    	                // Gender and email are read as raw Graph properties and cast
			    	                // to String, so they may be null if permission was not
			    	                // granted.
			    	                reg.gender = (String) user.getProperty("gender");
			    	                reg.email = (String) user.getProperty("email");
			    	                reg.dob = user.getBirthday();
			    	                reg.username = user.getUsername();
			    	                getFragmentManager().beginTransaction().replace(R.id.main, RegisterFragment.getInstance(reg)).addToBackStack(null).commit();

								}
								
							}
                    
                 }).executeAsync();
             }
        }
    };
	
	/**
	 * Returns the newly opened session, or null when a session is already active or when login UI
	 * is off and no cached token was loaded.
	 */
	private Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback, List<String> permissions, Bundle savedInstanceState) {
        OpenRequest openRequest = new OpenRequest(activity).setPermissions(permissions)
                .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
                .setCallback(callback).setDefaultAudience(SessionDefaultAudience.FRIENDS);

        Session session = Session.getActiveSession();
        if (session == null) {
        	
            if (savedInstanceState != null) {
                // Restoring uses the fbStatusCallback field rather than the callback argument.
                session = Session.restoreSession(getActivity(), null, fbStatusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(getActivity());
            }
            Session.setActiveSession(session);
            // From the Facebook button allowLoginUI is true, so a newly created session is always
            // opened here.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED) || allowLoginUI) {
                session.openForRead(openRequest);
                return session;
            }
        }
        return null;
    }
	
	
}
