/*
 * Shows the cash top-up screen: it fetches the bank accounts to display the first account's
 * deposit reference, and it offers a button that opens the outlet finder. The flow matches the
 * bank details screen. A missing saved account gives a logged error and a dialog that pops back.
 * Otherwise a GETBANKDETAILS request is started and the view is returned before its reply fills in
 * the reference. This screen shows no bank cards, only that reference.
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
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennelio.app.MyAccountActivity;
import com.zennelio.app.R;
import com.zennelio.app.data.BankDetailsItem;
import com.zennelio.app.data.MyAccountItem;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CashTopUpFragment extends Fragment {

    /**
     * Reset to 0 whenever a non-empty reply is shown.
     */
    int currentBank = 0;
    /**
     * Created empty just before the request and filled by its callback.
     */
    List<BankDetailsItem> bankAccounts;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_cashtopup, null);
        TextView view = (TextView)root.findViewById(R.id.textTop);
        // A null result takes the error branch, leaving the title, reference and buttons unset.
        MyAccountItem acc = AppSettings.parseAccount(getActivity());
        if (acc == null) {
            Crashlytics.log("Cant parse account in CashUpFragment with id = "+ AppSettings.parseUser(getActivity()).id);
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
        } else {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.cash_top_up);

            bankAccounts = new ArrayList<>();
            // The reply text is parsed as a JSON array of bank objects; execute passes the current
            // user's id as the request argument.
            new AsyncAPI(getActivity(), AsyncAPI.Method.GETBANKDETAILS, true, new AsyncAPI.ResultListener() {
                @Override
                public void OnResult(String result) {
                    try {
                        // Each element is turned back into text and mapped onto BankDetailsItem; a
                        // failure on any element ends the loop, and the items already added are
                        // kept.
                        JSONArray array = new JSONArray(result);
                        ObjectMapper mapper = new ObjectMapper();
                        for (int i = 0; i < array.length(); i++) {
                            BankDetailsItem bankAccount = mapper.readValue(array.getJSONObject(i).toString(), BankDetailsItem.class);
                            bankAccounts.add(bankAccount);
                        }
                        // An empty array shows an error and pops the screen, so no reference is
                        // set.
                        if (bankAccounts.size() == 0) {
                            ErrorDialog.show(getActivity(), "Bank accounts is empty!");
                            getFragmentManager().popBackStack();
                        } else {
                            // Only index 0's reference is displayed, whatever the number of
                            // accounts.
                            currentBank = 0;
                            if (bankAccounts.size() > 0) {
                                TextView view = (TextView)root.findViewById(R.id.textAccountReference);
                                view.setText(bankAccounts.get(0).bank_reference);
                            }
                        }
                    } catch (JSONException e) {
                        // Parse and mapping errors are only printed, and the reference text is
                        // left as the layout defines it.
                        e.printStackTrace();
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).execute(AppSettings.parseUser(getActivity()).id);

            root.findViewById(R.id.buttonFindOutlet).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces the content of R.id.main with a new outlet finder and records the
                    // transaction, so Back returns to this screen.
                    getFragmentManager().beginTransaction().replace(R.id.main, new FindOutletFragment()).addToBackStack(null).commit();
                }
            });

            // Closing goes through the host activity, which the cast requires to be a
            // MyAccountActivity.
            root.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyAccountActivity)getActivity()).popTop();
                }
            });


        }
        // Returned before the reply arrives, so the reference is filled in later on this same
        // view.
        return root;
    }
}
