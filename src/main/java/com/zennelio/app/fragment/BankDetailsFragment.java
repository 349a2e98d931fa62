/*
 * Shows where to make a cash deposit: the top text gives the account's minimum deposit, and the
 * bank accounts fetched from the server appear one card each. onCreateView first reads the saved
 * account. Without it, it logs the user id and shows a dialog whose button pops the back stack.
 * With it, it starts a GETBANKDETAILS request and returns the view at once, so the reference line
 * and bank cards are filled in later by the result callback on the same root view. An empty reply
 * shows an error and pops back.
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
import android.widget.LinearLayout;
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

public class BankDetailsFragment extends Fragment {

    /**
     * Reset to 0 whenever a non-empty reply is shown.
     */
    int currentBank = 0;
    /**
     * Created empty just before each request and filled by that request's callback, so a recreated
     * view starts from an empty list.
     */
    List<BankDetailsItem> bankAccounts;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing no parent means the layout's root layout parameters are not taken from a
        // container.
        final View root = inflater.inflate(R.layout.fragment_bankdetails, null);
        TextView view = (TextView)root.findViewById(R.id.textTop);
        // A null result takes the error branch, and then nothing else on this screen is filled in.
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
            // Prefix and minimum are joined as text before formatting, e.g. prefix "$" and minimum
            // 50 give "$50" in the message.
            String str = getString(R.string.please_make_a_cash_deposit, acc.currency_prefix + acc.minimum_deposit);
            view.setText(str);
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.bank_details);

            bankAccounts = new ArrayList<>();
            // The callback receives the raw reply text, which is parsed as a JSON array of bank
            // objects; execute passes the current user's id as the request argument.
            new AsyncAPI(getActivity(), AsyncAPI.Method.GETBANKDETAILS, true, new AsyncAPI.ResultListener() {
                @Override
                public void OnResult(String result) {
                    // The screen may have been closed by the time the reply arrives; then nothing
                    // is done.
                    if (getActivity() == null) return;
                    try {
                        // Each element is turned back into text and mapped by Jackson onto
                        // BankDetailsItem; a failure on any element ends the loop, and the items
                        // already added are kept.
                        JSONArray array = new JSONArray(result);
                        ObjectMapper mapper = new ObjectMapper();
                        for (int i = 0; i < array.length(); i++) {
                            BankDetailsItem bankAccount = mapper.readValue(array.getJSONObject(i).toString(), BankDetailsItem.class);
                            bankAccounts.add(bankAccount);
                        }
                        // An empty array counts as an error: the message is shown and the screen
                        // is popped, so no cards are built.
                        if (bankAccounts.size() == 0) {
                            ErrorDialog.show(getActivity(), "Bank accounts is empty!");
                            getFragmentManager().popBackStack();
                        } else {
                            // Only the first account's reference is shown at the top; e.g. with
                            // three accounts, the reference of index 0 appears.
                            currentBank = 0;
                            if (bankAccounts.size() > 0) {
                                TextView view = (TextView)root.findViewById(R.id.textAccountReference);
                                view.setText(bankAccounts.get(0).bank_reference);
                            }

                            // One item view per account is appended in reply order, each showing
                            // bank name, branch code, account number and account name.
                            LinearLayout layout = (LinearLayout)root.findViewById(R.id.layoutBankDetails);
                            TextView tv;
                            for (BankDetailsItem bank : bankAccounts) {
                                View viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_bankdetail, null);
                                tv = (TextView)viewItem.findViewById(R.id.textBankName);
                                tv.setText(bank.bank_name);
                                tv = (TextView)viewItem.findViewById(R.id.textBranchCode);
                                tv.setText(bank.branch_code);
                                tv = (TextView)viewItem.findViewById(R.id.textAccountNo);
                                tv.setText(bank.account_no);
                                tv = (TextView)viewItem.findViewById(R.id.textAccountName);
                                tv.setText(bank.account_name);
                                layout.addView(viewItem);
                            }
                        }
                    } catch (JSONException e) {
                        // Parse and mapping errors are only printed, and the screen keeps whatever
                        // had been added before the failure.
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

            // Closing goes through the host activity, which the cast requires to be a
            // MyAccountActivity.
            root.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyAccountActivity)getActivity()).popTop();
                }
            });


        }
        // In the account branch this is returned before the reply arrives. In the error branch
        // only the inflated layout is returned.
        return root;
    }
}
