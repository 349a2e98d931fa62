/*
 * Shows a full-screen form where a vendor enters a customer's mobile number and sale amount, then
 * either starts a new pending cash transaction or confirms one the server already knows by its
 * confirmation number. getInstance packs the transaction, product id and confirmation number into
 * the arguments, and onCreateView reads them back before wiring the amount formatting, phone
 * checks, contact and favourite pickers, and the proceed button. Picker results and result dialogs
 * all come back through onActivityResult by request code. A null confirmation number selects the
 * new-transaction path, and a non-null one selects a server confirmation call, with a separate API
 * method for DRD items.
 */
package com.zennelio.app.fragment.vend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennelio.app.MyAccountActivity;
import com.zennelio.app.R;
import com.zennelio.app.data.FavouriteItem;
import com.zennelio.app.data.TransactionItem;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.db.DeviceUuidFactory;
import com.zennelio.app.dialog.ConfirmTransactionDialog;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.dialog.ErrorTransactionDialog;
import com.zennelio.app.dialog.FavouritesDialog;
import com.zennelio.app.dialog.SuccessPinDialog;
import com.zennelio.app.dialog.SuccessTransactionDialog;
import com.zennelio.app.network.AsyncAPI;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewSaleFragment extends DialogFragment {

	/**
	 * Null means a new transaction; otherwise it is sent to the server in the confirmation call
	 * and, for DRD items, locks the contact and favourite buttons.
	 */
	String confirm_num;
	TransactionItem item;
	/**
	 * Product id read from the "id" argument and copied into the item only on the new-transaction
	 * path.
	 */
	private String productId;
	float amount = 0;
	
	/**
	 * Keys "transaction", "id" and "confirm_num" must match the ones onCreateView reads;
	 * confirm_num may be null to start a new sale.
	 */
	public static NewSaleFragment getInstance(TransactionItem item, String id, String confirm_num) {
		NewSaleFragment f = new NewSaleFragment();
		Bundle b = new Bundle();
		b.putSerializable("transaction", item);
		b.putString("id", id);
		b.putString("confirm_num", confirm_num);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog gets an untitled window that fills the screen, holding an empty full-size
		// RelativeLayout as its content.
		RelativeLayout rl = new RelativeLayout(getActivity());
		rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Dialog d = new Dialog(getActivity());
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(rl);
		d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return d;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 102 is used by every dialog this fragment starts from the proceed button,
		// so an OK result from any of them pops the top entry of the hosting MyAccountActivity; a
		// host of another type makes the cast throw, which is printed and ignored.
		if(requestCode==102 && resultCode==Activity.RESULT_OK) {
			try{((MyAccountActivity)getActivity()).popTop();}catch(Exception e){e.printStackTrace();}
		}
		if(requestCode==502 && resultCode==Activity.RESULT_OK) {
			// Favourites picker result; the chosen favourite's number is written into the mobile
			// field found through the activity's view tree.
			FavouriteItem fav=(FavouriteItem) data.getSerializableExtra("favourite");
			((EditText)getActivity().findViewById(R.id.editMobile)).setText(fav.fav_mobile_tel);
		}
		if (requestCode == 501) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri contactData = data.getData();
				Cursor c =  getActivity().managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					// The row's id and phone flag are read from the picked contact URI; only a
					// flag of "1" goes on to the phone lookup.
					String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					if (hasPhone.equalsIgnoreCase("1")) {
						// the picker returns a phone data row, so its _id is matched directly
						Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone._ID + " = " + id, null, null);
						phones.moveToFirst();
						String cNumber="";
						int colIndex=phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						// An empty string stays in the mobile field when the number column index
						// is not positive.
						if(colIndex>0)cNumber=phones.getString(colIndex);
						phones.close();
						((EditText)getActivity().findViewById(R.id.editMobile)).setText(cNumber);
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sale, null);
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.enter_customer_details);
		item = (TransactionItem) getArguments().getSerializable("transaction");
		productId=getArguments().getString("id");
		confirm_num = getArguments().getString("confirm_num");
		final EditText editMobile = (EditText) v.findViewById(R.id.editMobile);
		final EditText editAmount = (EditText) v.findViewById(R.id.editAmount);
		final EditText editMeter = (EditText) v.findViewById(R.id.editMeter);
		InputFilter decimalFilter = new InputFilter() {
		     @Override
		     public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		     // The candidate text after the edit must be one to five digits, an optional '.', and
		     // up to three more digits, for example "12345.678"; anything else is refused.
		     String strFilterTypes = "\\d{1,5}(\\.)?(\\d{1,3})?$";
		     // Builds what the field would hold after the edit: the text before the replaced
		     // range, the new characters, then the text after it.
		     StringBuilder strBuffer = new StringBuilder(dest.subSequence(0, dstart).toString())
		       .append(source.subSequence(start, end)).append(dest.subSequence(dend, dest.length()));

		     // Returning "" drops the inserted characters and null keeps them; a deletion has an
		     // empty source already, so it still goes through even when the result does not match.
		     if(!strBuffer.toString().matches(strFilterTypes)) return "";
		     return null;
		     }
		     };
		     // Two fixed decimals with '.' as the separator and no grouping whatever the locale.
		     // The filter above only accepts digits and '.'.
		     final DecimalFormat format = ((DecimalFormat) NumberFormat.getInstance());
		     DecimalFormatSymbols symbols=format.getDecimalFormatSymbols();
		     symbols.setDecimalSeparator('.');
		     format.setDecimalFormatSymbols(symbols);
		     format.setGroupingUsed(false);
		     format.setMinimumFractionDigits(2);
		    format.setMaximumFractionDigits(2);
		    editAmount.setFilters(new InputFilter[]{decimalFilter});
		    editAmount.addTextChangedListener(new TextWatcher(){
		     @Override
		     public void afterTextChanged(Editable s) {
		     }
		     @Override
		     public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		     }
		     @Override
		     public void onTextChanged(CharSequence s, int start, int before, int count) {
		     try{
		     // Digits shift in from the right: typing "5" into an empty field gives "0.05", and
		     // that setText fires this method again with four characters, where it only moves the
		     // cursor.
		     if(s.length()==1){
		     editAmount.setText("0.0"+s);
		     }else{
		     float input = Float.parseFloat(s.toString());
		     // Counts the characters from the '.' to the end; more than three means a third
		     // decimal was typed. For "0.057", 5 - 1 = 4, so 10 * 0.057 is formatted to "0.57",
		     // and the re-entrant call for "0.57" only moves the cursor.
		     if(s.length()-(s.toString().indexOf('.'))>3){
		     editAmount.setText(format.format(10*input));
		     }
		     editAmount.setSelection(editAmount.length());
		     }
		     }catch(Exception e){}
		     }
		});
		v.findViewById(R.id.editMobile).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Checks run only when the field loses focus.
				if (hasFocus) return;
				// A number must start with exactly one leading zero and match Android's phone
				// pattern to get the OK icon; a wrong prefix shows only a toast and leaves the
				// icon unchanged.
				if (editMobile.getText().toString().startsWith("0")
						&& !editMobile.getText().toString().startsWith("00")) {
					if (!editMobile.getText().toString().matches(Patterns.PHONE.pattern())) {
						ErrorDialog.showToast(getActivity(), getString(R.string.phone_field_have_incorrect_format_));
						editMobile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_inputerror, 0);
					} else {
						editMobile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_inputok, 0);
					}
				} else {
					ErrorDialog.showToast(getActivity(), getString(R.string.phone_field_have_incorrect_format_));
				}
			}
		});
		// The meter field is always hidden in this form.
		editMeter.setVisibility(View.GONE);
		// A preset positive amount is shown with two decimals, which the watcher above leaves as it
		// is, and locked. If trans_amount is not numeric, parseFloat throws here.
		if(item.trans_amount!=null && item.trans_amount.length()>0 && Float.parseFloat(item.trans_amount)>0){
			editAmount.setText(format.format(Float.parseFloat(item.trans_amount)));
            editAmount.setTextColor(getActivity().getResources().getColor(R.color.text_dark));
            editAmount.setEnabled(false);
		}
		// A mobile number already on the transaction is shown and locked against editing.
		if(item.mobile_no!=null){
			editMobile.setText(item.mobile_no);
            editMobile.setTextColor(getActivity().getResources().getColor(R.color.text_dark));
            editMobile.setEnabled(false);
		}
		((TextView)v.findViewById(R.id.textCurrency)).setText(AppSettings.parseAccount(getActivity()).currency_prefix);
		v.findViewById(R.id.buttonFindContacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking with the phone content type makes the picker return a phone data row,
				// which onActivityResult handles under request code 501.
				Intent contactPickerIntent =new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		        startActivityForResult(contactPickerIntent, 501); 
			}
		});
		v.findViewById(R.id.buttonFindFavourites).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FavouritesDialog.class);
				// The favourites screen receives the current transaction and answers under request
				// code 502.
				intent.putExtra("transaction", item);
				startActivityForResult(intent, 502); 
			}
		});
		if(confirm_num!=null && item.isDrd){
			v.findViewById(R.id.buttonFindContacts).setEnabled(false);
			v.findViewById(R.id.buttonFindFavourites).setEnabled(false);
		}
		v.findViewById(R.id.buttonProceed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: an empty amount, then the single-zero prefix, then the
				// phone pattern. Only the pattern failure uses a full error dialog instead of a
				// toast.
				if(editAmount.getText().toString().trim().length()==0){
					ErrorDialog.showToast(getActivity(),
							"Amount can't be empty!");
				}else if (!editMobile.getText().toString()
						.startsWith("0")
						|| editMobile.getText().toString()
								.startsWith("00")) {
					ErrorDialog.showToast(getActivity(), getString(R.string.phone_field_have_incorrect_format_));
				} else if (!editMobile.getText().toString()
						.matches(Patterns.PHONE.pattern())) {

					ErrorDialog.show(getActivity(),
							getActivity().getString(
									R.string.phone_field_have_incorrect_format_));
				} else {
					editMobile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_inputok,0);
					if(confirm_num==null){
						// One Calendar instance supplies the date, the time and the millisecond
						// part of the id, so all three describe the same moment.
						Calendar c = Calendar.getInstance();
						item.trans_date=DateFormat.format("yyyy-MM-dd", c).toString();
						item.trans_time=DateFormat.format("HH:mm:ss", c).toString();
						// The id is the user id, the time in milliseconds and a random number from
						// 10000 to 99999, since floor(random * 90000) falls in 0..89999.
						item.trans_id=AppSettings.parseUser(getActivity()).id+"_"+c.getTimeInMillis()+"_"+String.valueOf((long) (10000 + Math.floor(Math.random() * 90000)));
						item.trans_type="CASH";
						item.prod_id=productId;
						item.vendor_id=AppSettings.parseUser(getActivity()).id;
						item.trans_amount=editAmount.getText().toString();
						// The device serial comes from DeviceUuidFactory for the current activity.
						item.serial_number=new DeviceUuidFactory(getActivity()).getDeviceUuid().toString();
						// Commission is a tenth of the amount. An amount of 50 gives 5.0, and the
						// next line gives 55.0.
						item.commission=String.valueOf(Double.parseDouble(item.trans_amount)/10d);
						item.trans_cost=String.valueOf(Double.parseDouble(item.trans_amount)+Double.parseDouble(item.commission));
						item.mobile_no=editMobile.getText().toString().trim();
						item.mobileNo=editMobile.getText().toString().trim();
						item.trans_status="PENDING";
						item.trans_cost=item.trans_amount;
						Intent intent = new Intent(getActivity(), ConfirmTransactionDialog.class);
						intent.putExtra("transaction", item);
						// Started from the activity rather than the fragment, so this result goes
						// to the activity's onActivityResult and not to the one above.
						getActivity().startActivityForResult(intent,102);
					}else{
						// Non-DRD items use CONFIRMTRANSACTION and DRD items use
						// CONFIRMTRANSACTIONDRD; both handle the response the same way.
						if(!item.isDrd){
							new AsyncAPI(getActivity(), AsyncAPI.Method.CONFIRMTRANSACTION, true, new AsyncAPI.ResultListener() {
								@Override
								public void OnResult(String result) {
									// A null result is treated as a network failure and shown with
									// reference "-1" and the current local time.
									if(result==null){
										Intent intent = new Intent(getActivity(), ErrorTransactionDialog.class);
										intent.putExtra("transaction", item);
										intent.putExtra("desc", "Connection could not be established!");
										intent.putExtra("datetime",new SimpleDateFormat("dd/MM/yyyy hh:mmaa").format(new Date()));
										intent.putExtra("reference","-1");
										startActivityForResult(intent,102);
									}else{
									try{
										// A success is a JSON array whose first object has
										// mobile_no, name, trans_id and trans_amount; "buyVoucher"
										// items open the PIN dialog and all others open the plain
										// success dialog.
										Intent intent = new Intent(getActivity(), item.type.equals("buyVoucher")?SuccessPinDialog.class:SuccessTransactionDialog.class);
										JSONArray responseArray=new JSONArray(result);
										if(responseArray.length()>0){
										JSONObject response=responseArray.getJSONObject(0);
										intent.putExtra("mobile_no", response.getString("mobile_no"));
										intent.putExtra("name", response.getString("name"));
										intent.putExtra("trans_id", response.getString("trans_id"));
										intent.putExtra("trans_amount", response.getString("trans_amount"));
										startActivityForResult(intent,102);
										}else throw new JSONException("");
									}catch(JSONException jse){
										try{
										// The error object's "text" is preferred over "desc"; a
										// missing datetime becomes the current time, and a missing
										// reference_code becomes "-1".
										JSONObject response=new JSONObject(result);
										JSONObject error=response.getJSONObject("error");
										String desc;
										if(error.has("text"))desc=error.getString("text");else desc=error.getString("desc");
										String datetime;
										if(error.has("datetime"))datetime=error.getString("datetime");else datetime=new SimpleDateFormat("dd/MM/yyyy hh:mmaa").format(new Date());
										String reference;
										if(error.has("reference_code"))reference=error.getString("reference_code");else reference="-1";
										Intent intent = new Intent(getActivity(), ErrorTransactionDialog.class);
										intent.putExtra("transaction", item);
										intent.putExtra("desc", desc);
										intent.putExtra("datetime", datetime);
										intent.putExtra("reference", reference);
										startActivityForResult(intent,102);
										}catch(JSONException jse1){
											// A body that is neither a valid array nor an object
											// with an "error" object is shown raw as the
											// description, with an empty reference.
											String desc=result;
											String datetime=new SimpleDateFormat("dd/MM/yyyy hh:mmaa").format(new Date());
											String reference="";
											Intent intent = new Intent(getActivity(), ErrorTransactionDialog.class);
											intent.putExtra("transaction", item);
											intent.putExtra("desc", desc);
											intent.putExtra("datetime", datetime);
											intent.putExtra("reference", reference);
											startActivityForResult(intent,102);
										}
									}
								}
								}
							}).execute(AppSettings.parseUser(getActivity()).id,item.productId,confirm_num,item.trans_id,editAmount.getText().toString(),editMobile.getText().toString());
						}else{
							new AsyncAPI(getActivity(), AsyncAPI.Method.CONFIRMTRANSACTIONDRD, true, new AsyncAPI.ResultListener() {
								@Override
								public void OnResult(String result) {
									// Same handling as the non-DRD branch: a null result means no
									// connection, an array is a success, and otherwise an error
									// object or the raw text is shown.
									if(result==null){
										Intent intent = new Intent(getActivity(), ErrorTransactionDialog.class);
										intent.putExtra("transaction", item);
										intent.putExtra("desc", "Connection could not be established!");
										intent.putExtra("datetime",new SimpleDateFormat("dd/MM/yyyy hh:mmaa").format(new Date()));
										intent.putExtra("reference","-1");
										startActivityForResult(intent,102);
									}else{
									try{
										// A "buyVoucher" item opens the PIN success dialog; any
										// other type opens the plain one.
										Intent intent = new Intent(getActivity(), item.type.equals("buyVoucher")?SuccessPinDialog.class:SuccessTransactionDialog.class);
										JSONArray responseArray=new JSONArray(result);
										if(responseArray.length()>0){
										JSONObject response=responseArray.getJSONObject(0);
										intent.putExtra("mobile_no", response.getString("mobile_no"));
										intent.putExtra("name", response.getString("name"));
										intent.putExtra("trans_id", response.getString("trans_id"));
										intent.putExtra("trans_amount", response.getString("trans_amount"));
										startActivityForResult(intent,102);
										}else throw new JSONException("");
									}catch(JSONException jse){
										try{
										// Falls back from "text" to "desc" for the description,
										// and to the current time and "-1" when datetime or
										// reference_code is missing.
										JSONObject response=new JSONObject(result);
										JSONObject error=response.getJSONObject("error");
										String desc;
										if(error.has("text"))desc=error.getString("text");else desc=error.getString("desc");
										String datetime;
										if(error.has("datetime"))datetime=error.getString("datetime");else datetime=new SimpleDateFormat("dd/MM/yyyy hh:mmaa").format(new Date());
										String reference;
										if(error.has("reference_code"))reference=error.getString("reference_code");else reference="-1";
										Intent intent = new Intent(getActivity(), ErrorTransactionDialog.class);
										intent.putExtra("transaction", item);
										intent.putExtra("desc", desc);
										intent.putExtra("datetime", datetime);
										intent.putExtra("reference", reference);
										startActivityForResult(intent,102);
										}catch(JSONException jse1){
											// If the body cannot be read as an error object, the
											// raw result text is shown with an empty reference.
											String desc=result;
											String datetime=new SimpleDateFormat("dd/MM/yyyy hh:mmaa").format(new Date());
											String reference="";
											Intent intent = new Intent(getActivity(), ErrorTransactionDialog.class);
											intent.putExtra("transaction", item);
											intent.putExtra("desc", desc);
											intent.putExtra("datetime", datetime);
											intent.putExtra("reference", reference);
											startActivityForResult(intent,102);
										}
									}
								}
								}
							}).execute(AppSettings.parseUser(getActivity()).id,item.productId,confirm_num,item.trans_id,editAmount.getText().toString(),editMobile.getText().toString());
						}
					}
				}
			}
		});
		return v;
	}
}
