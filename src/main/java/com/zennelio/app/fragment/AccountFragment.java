/*
 * Account screen that draws any cached account figures at once, then fetches fresh notifications
 * and account data from the server and redraws. The inflated root view is shared by the listeners
 * and both request callbacks, which write balances, the star rating, the subscription button and
 * the unread badge into it. loadAccount caches the first account object in AppSettings before
 * parsing it back, and runs itself again on Retry. With no stored user, only a login prompt is
 * shown and no request is made.
 */
package com.zennelio.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zennelio.app.LoginActivity;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennelio.app.R;
import com.zennelio.app.adapter.NavigationDrawerAdapter;
import com.zennelio.app.data.MyAccountItem;
import com.zennelio.app.data.NotificationItem;
import com.zennelio.app.data.UserInfo;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.dialog.ErrorDialog;
import com.zennelio.app.menu.NotificationsFragment;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AccountFragment extends Fragment{
	
	/**
	 * View ids of the five rating stars in order. Star i turns red when i is below the rating, so
	 * a rating of 3 gives three red stars and two grey, a rating of 0 or less gives all grey, and
	 * a rating above 5 gives all red.
	 */
	private static int STARS[] = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View root = inflater.inflate(R.layout.fragment_account, null);
		
		// With no stored user, a non-cancellable dialog sends the user to LoginActivity and
		// finishes the host activity; the returned view then has no listeners or data.
		if(AppSettings.parseUser(getActivity()) == null){
			
			AlertDialog.Builder build = new AlertDialog.Builder(getActivity())
			.setTitle("Oops!")
			.setMessage("You are not logged in. Please log in again!")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
					getActivity().finish();
				}
			});
			build.show();
		}else{
		
			root.findViewById(R.id.buttonTopUp).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Top-up goes into R.id.container and hides the pager, while the cash-up and
					// notification screens replace R.id.main instead.
					getFragmentManager().beginTransaction()
					.replace(R.id.container, new TopupFragment()).addToBackStack(null).commit();
					getActivity().findViewById(R.id.pager).setVisibility(View.GONE);
				}
			});
			
			root.findViewById(R.id.buttonRequestCredit).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ErrorDialog.show(getActivity(), getActivity().getString(R.string.you_do_not_currently_qualify_for_a_credit_facility_please_try_again_later_));
				}
			});
	
			root.findViewById(R.id.buttonCashUp).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					getFragmentManager().beginTransaction()
						.replace(R.id.main, new UpgradePlanFragment()).addToBackStack(null).commit();
				}
			});
			
			root.findViewById(R.id.layoutNotify).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					getFragmentManager().beginTransaction()
					.replace(R.id.main, new NotificationsFragment()).addToBackStack(null).commit();
				}
			});
			
			// The cached account may be null; when it is present, its figures are drawn
			// immediately and the later fetch redraws them.
			final MyAccountItem account = AppSettings.parseAccount(getActivity());
			if(account != null)
			try
			{
				// The separators are forced to ',' and '.' whatever the locale, and exactly two
				// decimals are kept, so a balance of "1234.5" reads "1,234.50".
				DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(); 
				DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols(); 
	
				decimalFormatSymbols.setGroupingSeparator(',');
				decimalFormatSymbols.setDecimalSeparator('.');
				decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
				decimalFormat.setMinimumFractionDigits(2);
				decimalFormat.setMaximumFractionDigits(2);
	
				((TextView)root.findViewById(R.id.textVendingBalance)).setText(account.currency_prefix + decimalFormat.format(Double.parseDouble(account.vending_balance)));
				((TextView)root.findViewById(R.id.textCreditLimit)).setText(account.currency_prefix + decimalFormat.format(Double.parseDouble(account.credit_limit)));
				((TextView)root.findViewById(R.id.textCommission)).setText(account.currency_prefix + decimalFormat.format(Double.parseDouble(account.commission)));
				((TextView)root.findViewById(R.id.textMySubscription)).setText(account.plan);
	
				// A non-numeric rating or amount throws here and leaves the rest as the layout has
				// it, as the same code does when the account arrives.
				int rating = Integer.parseInt(account.rating);
				for(int i = 0; i < STARS.length; i++)
				{
					((ImageView)root.findViewById(STARS[i])).setImageResource(i < rating ? R.drawable.ic_star_red : R.drawable.ic_star_grey);
				}
			}
			catch (Exception ignored){}
			
			// Notifications are fetched with false as AsyncAPI's third argument, the slot
			// loadAccount fills with showLoading. The reply is read as a JSON list, and entries
			// with status "1" are counted as unread.
			new AsyncAPI(getActivity(), AsyncAPI.Method.GETNOTIFICATIONS, false, new AsyncAPI.ResultListener(){

				@Override
				public void OnResult(String result) {
										
					try {
						List<NotificationItem> notifs = (new ObjectMapper()).readValue(result, new TypeReference<List<NotificationItem>>(){});
						List<NotificationItem> unreadNotifications = new ArrayList<NotificationItem>();
						for(NotificationItem notif : notifs)
						{
							if(notif.status.equals("1")) unreadNotifications.add(notif);
						}
											
						// The badge shows only when there is at least one unread item, and the
						// count, including "0", also goes into the static notifyCount read through
						// the drawer adapter.
						root.findViewById(R.id.layoutNotify).setVisibility(unreadNotifications.size() > 0 ? View.VISIBLE : View.GONE);
						if(unreadNotifications.size() > 0)
						{
							((TextView)root.findViewById(R.id.textNotificationCount)).setText(String.valueOf(unreadNotifications.size()));
						}
											
						NavigationDrawerAdapter.notifyCount = String.valueOf(unreadNotifications.size());
					} catch (JsonParseException e) {
						// A reply that fails to parse leaves the badge and notifyCount unchanged.
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}).execute(AppSettings.parseUser(getActivity()).id);
			
			// The loading indicator is requested only when nothing was cached, since otherwise the
			// cached figures are already on screen.
			loadAccount(root, account == null);
		}
		
		return root;
	}
	
	/**
	 * Fetches the account for the stored user and caches the first object of the returned JSON
	 * array. It then reads that object back through parseAccount and redraws the screen.
	 * showLoading is passed as AsyncAPI's third argument.
	 */
	private void loadAccount(final View root, boolean showLoading)
	{
		new AsyncAPI(getActivity(), AsyncAPI.Method.GETACCOUNT, showLoading, new AsyncAPI.ResultListener()
		{
			@Override
			public void OnResult(String result)
			{
				final Activity activity = getActivity();
				// The callback can arrive after the fragment has left its activity; getActivity()
				// then returns null and the result is dropped.
				if(activity != null)
				{
					try
					{
						JSONArray arr = new JSONArray(result);
						// Only element 0 is kept. If the reply is not an array or is empty, the
						// exception is logged and whichever account was cached before is parsed
						// below.
						AppSettings.setAccount(activity, arr.getJSONObject(0).toString());
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					
					final MyAccountItem account = AppSettings.parseAccount(activity);
					// When no account can be parsed, the user id is logged to Crashlytics
					// ("UNKNOWN" without a user) and a dialog offers two choices: Retry repeats
					// the request with loading shown, and Abort finishes the activity.
					if(account == null)
					{
						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
						UserInfo user = AppSettings.parseUser(activity);
						String user_id = "UNKNOWN";
						if(user != null){
							user_id = user.id;
						}
						
						Crashlytics.log("Cant parse account with id = " + user_id);
						
						alertDialogBuilder
							.setTitle("Oops!")
							.setMessage("Error in retrieve user information from server for user id " + user_id)
							.setPositiveButton("Retry", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									loadAccount(root, true);
								}
							})
							.setNegativeButton("Abort", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									activity.finish();
								}
							})
							.show();
					}
					else
					{
						// Force an update when the server reports a newer version code
						if(account.version != null && account.version.length() > 0)
						{
							try
							{
								PackageInfo pInfo = activity.getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
								int curVersion = pInfo.versionCode;
								
								// Both sides are compared as integers: a server version "12"
								// against an installed versionCode of 11 shows the blocking
								// dialog, while an equal or lower version shows nothing. A
								// non-numeric version is swallowed by the catch below.
								if(Integer.parseInt(account.version) > curVersion)
								{
									AlertDialog.Builder build = new AlertDialog.Builder(activity)
									.setTitle("Update available!")
									.setMessage("You need to update this application to continue using it.")
									.setNegativeButton("Close", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											activity.finish();
										}
									})
									.setPositiveButton("Update", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											final String appPackageName = activity.getPackageName();
										    try {
										        // The store app link is tried first; when no
										        // activity handles it, the web store page is opened
										        // instead, and the host activity finishes either
										        // way.
										        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
										    } catch (ActivityNotFoundException anfe) {
										        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
										    }
										    
									    	activity.finish();
										}
									}).setCancelable(false);
									build.show();
								}
							}
							catch(Exception ignored){}
						}
	
						// Same formatting as the cached path in onCreateView.
						DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(); 
						DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols(); 
	
						decimalFormatSymbols.setGroupingSeparator(',');
						decimalFormatSymbols.setDecimalSeparator('.');
						decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
						decimalFormat.setMinimumFractionDigits(2);
						decimalFormat.setMaximumFractionDigits(2);
						
						try
						{
							((TextView)root.findViewById(R.id.textVendingBalance)).setText(account.currency_prefix + decimalFormat.format(Double.parseDouble(account.vending_balance)));
							((TextView)root.findViewById(R.id.textCreditLimit)).setText(account.currency_prefix + decimalFormat.format(Double.parseDouble(account.credit_limit)));
							((TextView)root.findViewById(R.id.textCommission)).setText(account.currency_prefix + decimalFormat.format(Double.parseDouble(account.commission)));
							((TextView)root.findViewById(R.id.textMySubscription)).setText(account.plan);
	
							
							Button buttonSubscribe = (Button)root.findViewById(R.id.buttonCashUp);
							// The subscription button is locked only for an "Active" status with
							// an end date. The split guard matters because an end date made only
							// of spaces splits into an empty array. The label uses the part before
							// the first space, so "A B" shows "A".
							if(account.status != null && account.status.equals("Active") && account.end_date != null && account.end_date.split(" ").length > 0)
							{
								buttonSubscribe.setEnabled(false);
								buttonSubscribe.setBackgroundResource(R.drawable.btn_lightbg_greystroke);
								buttonSubscribe.setTextColor(getResources().getColor(R.color.text_dark));
								buttonSubscribe.setText(Html.fromHtml(getString(R.string.subscription_valid_until, account.end_date.split(" ")[0])));
								buttonSubscribe.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tick, 0, 0, 0);
							}
														
							// Everything here runs in order inside one try, so a non-numeric
							// balance also skips the button and stars, while a bad rating still
							// leaves the figures and button updated.
							int rating = Integer.parseInt(account.rating);
							for(int i = 0; i < STARS.length; i++)
							{
								((ImageView)root.findViewById(STARS[i])).setImageResource(i < rating ? R.drawable.ic_star_red : R.drawable.ic_star_grey);
							}
						}
						catch (Exception ignored){}
					}
				}
			}
		}).execute(AppSettings.parseUser(getActivity()).id);
	}
}
