/*
 * Help menu screen: it sets the action bar title and sends its two buttons to the FAQ list or the
 * live chat. Each button replaces the R.id.main container and adds a back stack entry, so Back
 * returns here.
 */
package com.zennelio.app.fragment.help;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennelio.app.R;

public class HelpSupportFragment extends Fragment {

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be an ActionBarActivity with a support action bar; any
        // other host throws ClassCastException.
        super.onAttach(activity);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.help_zone);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_helpzone, null);
        root.findViewById(R.id.buttonFaq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.main, new FaqFragment()).addToBackStack(null).commit();
            }
        });
        root.findViewById(R.id.buttonLiveChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.main, new LiveChatFragment()).addToBackStack(null).commit();
            }
        });
        return root;
    }
}
