/*
 * Lists cash outlets read from the bundled outlets.csv asset and lets the user filter them by
 * town. onCreateView parses each semicolon-separated line into an Outlet, keeping outlets in file
 * order and town names in a set. The spinner offers "All" followed by those towns. Choosing an
 * entry rebuilds the outlet list in the shared layout, and a full list is also built up front when
 * a saved account exists. Without a saved account it logs the user id and shows a dialog that pops
 * back instead.
 */
package com.zennelio.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zennelio.app.MyAccountActivity;
import com.zennelio.app.R;
import com.zennelio.app.adapter.StringSpinnerAdapter;
import com.zennelio.app.data.MyAccountItem;
import com.zennelio.app.data.Outlet;
import com.zennelio.app.db.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FindOutletFragment extends Fragment {

    int currentBank = 0;
    /**
     * Outlets in file order; read by both the up-front list and the spinner listener.
     */
    List<Outlet> outlets;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_findoutlet, null);

        // The set drops duplicate town names, and its iteration order, not file order, sets the
        // spinner order after "All".
        Set<String> cities = new HashSet<>();
        try {
            // If the asset cannot be opened, outlets stays null and the loops below throw.
            BufferedReader reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("outlets.csv")));
            outlets = new ArrayList<>();
            Outlet outlet;
            String[] val;
            String line;
            while ((line = reader.readLine()) != null) {
                // Columns are street;town;outlet. Extra columns are ignored and lines with fewer
                // than three are skipped; e.g. "Main St;Springfield;Shop 4" gives street Main St,
                // town Springfield, outlet Shop 4.
                val = line.split(";");
                if (val.length >= 3) {
                    outlet = new Outlet();
                    outlet.street = val[0];
                    outlet.city = val[1];
                    outlet.outlet = val[2];
                    // Rows with an empty town are dropped from both the outlet list and the town
                    // set.
                    if (outlet.city != null && outlet.city.length() > 0) {
                        outlets.add(outlet);
                        cities.add(outlet.city);
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Spinner citySpinner = (Spinner)root.findViewById(R.id.spinnerSelectTown);
        // Final so the listener can map a spinner position back to a town name; index 0 is the
        // added "All" entry.
        final List<String> citiesArray = new ArrayList<>();
        citiesArray.add("All");
        citiesArray.addAll(cities);
        StringSpinnerAdapter cityAdapter = new StringSpinnerAdapter(getActivity(), citiesArray);
        citySpinner.setAdapter(cityAdapter);
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
           @Override
           public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
               // Every outlet's item view is inflated, but only matching ones are added; the town
               // match uses exact, case-sensitive equals.
               String city = citiesArray.get(position);
               LinearLayout layout = (LinearLayout)root.findViewById(R.id.layoutOutlets);
               // Clears the previous results so each selection shows only the outlets for the new
               // filter.
               layout.removeAllViews();
               TextView tv;
               for (Outlet outlet : outlets) {
                   View viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_findoutlet, null);
                   tv = (TextView)viewItem.findViewById(R.id.textOutlet);
                   tv.setText(outlet.outlet);
                   tv = (TextView)viewItem.findViewById(R.id.textStreet);
                   tv.setText(outlet.street);
                   tv = (TextView)viewItem.findViewById(R.id.textTownCity);
                   tv.setText(outlet.city);
                   // position 0 is "All"
                   if (position == 0 || city.equals(outlet.city)) {
                       layout.addView(viewItem);
                   }
               }
           }
            @Override
           public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // The account decides only between the full list and the error dialog; none of its fields
        // are used here.
        MyAccountItem acc = AppSettings.parseAccount(getActivity());
        if (acc != null) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.find_outlet);
            // Builds the unfiltered list once up front, matching the "All" entry.
            LinearLayout layout = (LinearLayout)root.findViewById(R.id.layoutOutlets);
            layout.removeAllViews();
            TextView tv;
            for (Outlet outlet : outlets) {
                View viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_findoutlet, null);
                tv = (TextView)viewItem.findViewById(R.id.textOutlet);
                tv.setText(outlet.outlet);
                tv = (TextView)viewItem.findViewById(R.id.textStreet);
                tv.setText(outlet.street);
                tv = (TextView)viewItem.findViewById(R.id.textTownCity);
                tv.setText(outlet.city);
                layout.addView(viewItem);
            }

            // Closing goes through the host activity, which the cast requires to be a
            // MyAccountActivity.
            root.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyAccountActivity)getActivity()).popTop();
                }
            });
        } else {
            // The spinner and its listener are already set up at this point, whatever the account
            // lookup returns.
            Crashlytics.log("Cant parse account in CashUpFragment with id = " + AppSettings.parseUser(getActivity()).id);
            new AlertDialog.Builder(getActivity())
                    .setTitle("Oops!")
                    .setMessage("Error in retrieve user information from server for user id " + AppSettings.parseUser(getActivity()).id)
                    .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaves the screen by undoing the last fragment transaction on the
                            // back stack.
                            getFragmentManager().popBackStack();
                        }
                    }).show();
        }
        return root;
    }
}
