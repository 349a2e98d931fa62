/*
 * Collects a title, first name, surname and mobile number for a new favourite and checks them when
 * Proceed is pressed. It then sends them, with the provider id of the transaction passed in the
 * launching intent, through an ADDFAVOURITES request. The activity closes itself once that request
 * reports any result.
 */
package com.zennelio.app.dialog;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zennelio.app.R;
import com.zennelio.app.adapter.StringSpinnerAdapter;
import com.zennelio.app.data.TransactionItem;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.network.AsyncAPI;

import java.util.ArrayList;

public class NewFavouriteActivity extends ActionBarActivity {

    /**
     * Transaction read from the "transaction" extra in onCreate; only its providerId is used, and
     * only when Proceed submits.
     */
    TransactionItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_favourite);
        item = (TransactionItem) getIntent().getSerializableExtra("transaction");

        final EditText editFirstName = (EditText) findViewById(R.id.editFirstName);
        final EditText editSurname = (EditText) findViewById(R.id.editSurname);
        final EditText editMobileNo = (EditText) findViewById(R.id.editMobileNo);

        final Spinner spinnerTitle = (Spinner) findViewById(R.id.spinnerTitle);
        // The Proceed check treats position 0 of the title list as the unselected prompt, so the
        // array resource needs a placeholder as its first entry.
        StringSpinnerAdapter titleAdapter = new StringSpinnerAdapter(this, getResources().getStringArray(R.array.list_title));
        spinnerTitle.setAdapter(titleAdapter);

        // Neither provider spinner is read on Proceed; the provider that is sent comes from the
        // transaction extra.
        Spinner spinnerProvider1 = (Spinner) findViewById(R.id.spinnerProvider1);
        ArrayList<String> provider1Options = new ArrayList<>();
        provider1Options.add("Select Provider");
        provider1Options.add("test");
        spinnerProvider1.setAdapter(new StringSpinnerAdapter(this, provider1Options));

        Spinner spinnerProvider2 = (Spinner) findViewById(R.id.spinnerProvider2);
        ArrayList<String> provider2Options = new ArrayList<>();
        provider2Options.add("Select Provider");
        provider2Options.add("test");
        spinnerProvider2.setAdapter(new StringSpinnerAdapter(this, provider2Options));

        findViewById(R.id.buttonProceed).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The checks run in order and stop at the first failure: an empty field or the
                // title prompt, then a number that does not start with exactly one zero, then a
                // number that fails the platform phone pattern. For example "0123" passes the zero
                // check, while "00123" and "123" fail it. The zero and pattern checks read the
                // untrimmed text, so a number with a leading space fails the zero check.
                if (spinnerTitle.getSelectedItemPosition() == 0 || editFirstName.getText().toString().trim().length() == 0 || editSurname.getText().toString().trim().length() == 0 || editMobileNo.getText().toString().trim().length() == 0) {
                    ErrorDialog.show(NewFavouriteActivity.this, getString(R.string.please_fill_all_fields));
                } else if (!editMobileNo.getText().toString().startsWith("0") || editMobileNo.getText().toString().startsWith("00")) {
                    ErrorDialog.showToast(NewFavouriteActivity.this, getString(R.string.phone_field_have_incorrect_format_));
                } else if (!editMobileNo.getText().toString().matches(Patterns.PHONE.pattern())) {
                    ErrorDialog.show(NewFavouriteActivity.this,
                            getString(R.string.phone_field_have_incorrect_format_));
                } else {
                    // The text fields are trimmed again here as in the empty check, so surrounding
                    // spaces never reach the request; the title is sent exactly as the spinner
                    // shows it.
                    String title = (String) spinnerTitle.getSelectedItem();
                    String firstName = editFirstName.getText().toString().trim();
                    String surname = editSurname.getText().toString().trim();
                    String mobileNo = editMobileNo.getText().toString().trim();
                    String providerId = item.providerId;
                    String username = AppSettings.parseUser(NewFavouriteActivity.this).username;

                    // The result string is not inspected; any reported result finishes this screen
                    // and returns to whatever launched it.
                    new AsyncAPI(NewFavouriteActivity.this, AsyncAPI.Method.ADDFAVOURITES, true, new AsyncAPI.ResultListener() {
                        @Override
                        public void OnResult(String result) {

                            finish();
                        }
                    }).execute(title, firstName, surname, mobileNo, providerId, username);
                }
            }
        });
    }
}
