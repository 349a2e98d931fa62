/*
 * Shows the user's history as one list with two tabs, transactions and top-ups, each with its own
 * date and type filter. Each load method first fills the list from the local ORMLite database,
 * then asks AsyncAPI for the server copy, shows that instead and writes it back to the database on
 * a background thread. Each tab's filter is a JSON string with "date" and "type" keys that is
 * handed unchanged to the adapter's filter. Every handler decides which tab is active by checking
 * which string adapter the filter spinner holds. onCreateView must run before any load, since both
 * load methods write into lv.
 */
package com.zennelio.app.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.misc.TransactionManager;
import com.zennelio.app.R;
import com.zennelio.app.adapter.StringSpinnerAdapter;
import com.zennelio.app.adapter.TopupsAdapter;
import com.zennelio.app.adapter.TransactionsAdapter;
import com.zennelio.app.data.TopUpItem;
import com.zennelio.app.data.TransactionItem;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.db.DatabaseHelper;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment  extends Fragment{

	/**
	 * The one list both tabs share; switching tabs swaps its adapter rather than its data.
	 */
	ListView lv;
	private Spinner spinnerFilter;
	private TransactionsAdapter adapterTrans;
	private TopupsAdapter adapterTopup;
	private StringSpinnerAdapter filterAdapterTrans,filterAdapterTopups;
	/**
	 * Each tab keeps the last date picked for it, so the picker reopens on that date instead of
	 * today.
	 */
	private Calendar filterCalendarTopups,filterCalendarTrans;
	/**
	 * Both keys must stay present, because the tab toggles read them with getString, which throws
	 * JSONException on a missing key and skips restoring the label and spinner.
	 */
	private String currentFilterTopups = "{ \"date\":\"\", \"type\":\"\"}";
	private String currentFilterTrans = "{ \"date\":\"\", \"type\":\"\"}";
	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * creates the fragment.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Which refresh runs depends on which tab's types the filter spinner shows at the
			// moment the delayed message arrives, not when refresh was tapped.
			if(spinnerFilter.getAdapter()==filterAdapterTopups){
				loadTopups(true);
			}else{
				loadTransactions(true);
			}
		}
		
	};
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public HistoryFragment(){
		
	}

	
	/**
	 * Replaced by a new list on every load, never cleared, so the toggle handlers can reuse the
	 * last result without reloading.
	 */
	private List<TopUpItem> topups = new ArrayList<TopUpItem>();
	
	/**
	 * Two stages fill the list: cached rows now, server rows when AsyncAPI calls back. force is
	 * passed to AsyncAPI unchanged.
	 */
	private void loadTopups(final boolean force) {
		try {
			// Any database error is swallowed here so the network request below still runs; an
			// empty table leaves the current adapter in place.
			topups = DatabaseHelper.getInstance(getActivity()).getDao(TopUpItem.class).queryForAll();
			if(topups!=null && topups.size()>0){
				adapterTopup = new TopupsAdapter(getActivity(),topups);
				if(currentFilterTopups!=null){
					// The saved filter is reapplied so a fresh adapter matches the date label and
					// spinner the user already sees.
					adapterTopup.getFilter().filter(currentFilterTopups);
				}
				lv.setAdapter(adapterTopup);
			}
		} catch (Exception e1) {
		}
		// The request is keyed by the id of the user that AppSettings.parseUser reads.
		new AsyncAPI(getActivity(),AsyncAPI.Method.GETTOPUPS,force,new AsyncAPI.ResultListener() {
			
			@Override
			public void OnResult(String result) {
				
				try {
					// The response must be a JSON array; each element is turned back into text and
					// mapped by Jackson to a TopUpItem.
					JSONArray arr = new JSONArray(result);
					ObjectMapper mapper = new ObjectMapper();
					// The field already points at the new list, so if element 3 fails to map,
					// topups keeps elements 0 to 2 while the adapter and database stay unchanged.
					topups = new ArrayList<TopUpItem>();
					for(int i=0;i<arr.length();i++){
						TopUpItem item = mapper.readValue(arr.getJSONObject(i).toString(), TopUpItem.class);
						topups.add(item);
					}
					adapterTopup = new TopupsAdapter(getActivity(),topups);
					if(currentFilterTopups!=null){
						adapterTopup.getFilter().filter(currentFilterTopups);
					}
					lv.setAdapter(adapterTopup);
					//Update DB
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								// All rows go through one ORMLite transaction, and each row's
								// SQLException is caught inside so one failing row does not end
								// the loop.
								TransactionManager.callInTransaction(DatabaseHelper.getInstance(getActivity()).getConnectionSource(), new Callable<Void>() {

									@Override
									public Void call() throws Exception {
									
										for(TopUpItem topup:topups){
											try {
												// createOrUpdate inserts a row whose id is new and
												// updates one whose id already exists, so repeated
												// loads do not duplicate items.
												DatabaseHelper.getInstance(getActivity()).getDao(TopUpItem.class).createOrUpdate(topup);
											} catch (SQLException e) {
											}
										}
						            	return null;
									}
				                	
			                	});
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}).start();
					
				} catch (JSONException e) {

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
	}
	
	private List<TransactionItem> transactions = new ArrayList<TransactionItem>();
	/**
	 * Same two-stage cache-then-server flow as loadTopups, but cached-read errors are printed
	 * rather than silently dropped.
	 */
	public void loadTransactions(final boolean force){
		
		try {
			transactions = DatabaseHelper.getInstance(getActivity()).getDao(TransactionItem.class).queryForAll();
			if(transactions!=null && transactions.size()>0){
				adapterTrans = new TransactionsAdapter(getActivity(),transactions);
				if(currentFilterTrans!=null){
					adapterTrans.getFilter().filter(currentFilterTrans);
				}
				lv.setAdapter(adapterTrans);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		new AsyncAPI(getActivity(),AsyncAPI.Method.GETTRANSACTIONS,force,new AsyncAPI.ResultListener() {
			@Override
			public void OnResult(String result) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					// Unlike top-ups, the whole response is mapped in one step to a list of
					// TransactionItem through the TypeReference.
					transactions = mapper.readValue(result, new TypeReference<List<TransactionItem>>() {});
					adapterTrans = new TransactionsAdapter(getActivity(),transactions);
					if(currentFilterTrans!=null){
						adapterTrans.getFilter().filter(currentFilterTrans);
					}
					lv.setAdapter(adapterTrans);
					
				//Update DB
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								TransactionManager.callInTransaction(DatabaseHelper.getInstance(getActivity()).getConnectionSource(), new Callable<Void>() {

									@Override
									public Void call() throws Exception {
									
										for(TransactionItem transaction:transactions){
											try {
												DatabaseHelper.getInstance(getActivity()).getDao(TransactionItem.class).createOrUpdate(transaction);
											} catch (SQLException e) {
												e.printStackTrace();
											}
										}
						            	return null;
									}
				                	
			                	});
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}).start();
					
				}catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				}
					
			}
			
		}).execute(AppSettings.parseUser(getActivity()).id);
	}
	
	/**
	 * Adds no items of its own; onOptionsItemSelected still handles action_refresh.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root parameters are not applied from the
		// container.
		final View root = inflater.inflate(R.layout.fragment_history, null);
		lv = (ListView)root.findViewById(R.id.listView1);
		// The empty view is shown whenever the current adapter reports no rows, including after a
		// filter removes them all.
		lv.setEmptyView(root.findViewById(android.R.id.empty));
		
		final TextView textCalendar =(TextView)root.findViewById(R.id.textCalendar);
		ImageView imageCalendar =(ImageView)root.findViewById(R.id.imageCalendar);
		
		// Both tabs start with today's date in their pickers.
		filterCalendarTopups = Calendar.getInstance();
		filterCalendarTrans = Calendar.getInstance();
		
		// Clears the active tab's date filter, but only when a date is set, which the label shows
		// by differing from the placeholder text.
		imageCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!textCalendar.getText().toString().equals(getString(R.string.filter_by_date))){
					try {
						// The filter being cleared belongs to the tab whose types the filter spinner
						// shows. The same check picks the calendar and the filter in the handlers
						// below.
						if(spinnerFilter.getAdapter()==filterAdapterTopups){
							JSONObject j = new JSONObject(currentFilterTopups);
							j.put("date","");
							if(adapterTopup!=null){
								adapterTopup.getFilter().filter(j.toString());
							}
							textCalendar.setText(R.string.filter_by_date);
							currentFilterTopups = j.toString();
						}else{
							JSONObject j = new JSONObject(currentFilterTrans);
							j.put("date","");
							if(adapterTrans!=null){
								adapterTrans.getFilter().filter(j.toString());
							}
							textCalendar.setText(R.string.filter_by_date);
							currentFilterTrans = j.toString();
						}
						
					} catch (JSONException e) {
						
					}
				}
			}
		});
		// Opens a date picker preset to the active tab's last picked date.
		root.findViewById(R.id.calendar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Calendar calendar;
				if(spinnerFilter.getAdapter()==filterAdapterTopups){
					calendar = filterCalendarTopups;
				}else{
					calendar = filterCalendarTrans;
				}
				// Calendar.MONTH is zero-based, as the picker expects, so the value is passed on
				// unchanged.
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				
				new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						try {
							if(spinnerFilter.getAdapter()==filterAdapterTopups){
								// The picker's month is also zero-based, so it goes straight into
								// Calendar.set; the yyyy-MM-dd text shows it counted from 1.
								filterCalendarTopups.set(year, monthOfYear, dayOfMonth);
								String filter = DateFormat.format("yyyy-MM-dd", filterCalendarTopups).toString();
								
								JSONObject j = new JSONObject(currentFilterTopups);
								j.put("date",filter);
								if(adapterTopup!=null){
									adapterTopup.getFilter().filter(j.toString());
								}
								textCalendar.setText(filter);
								currentFilterTopups = j.toString();
							}else{
								filterCalendarTrans.set(year, monthOfYear, dayOfMonth);
								String filter = DateFormat.format("yyyy-MM-dd", filterCalendarTrans).toString();
								
								JSONObject j = new JSONObject(currentFilterTrans);
								j.put("date",filter);
								if(adapterTrans!=null){
									adapterTrans.getFilter().filter(j.toString());
								}
								textCalendar.setText(filter);
								currentFilterTrans = j.toString();
							}
							
						} catch (JSONException e) {
							
						}
						
					}
				},year, month, day).show();
				
			}
		});
		
		// Switches to the transactions tab: it swaps the spinner's type list, restores the label
		// and spinner choice from that tab's saved filter, then shows the data.
		root.findViewById(R.id.toggle1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ToggleButton)root.findViewById(R.id.toggleButton1)).setChecked(true);
				((ToggleButton)root.findViewById(R.id.toggleButton2)).setChecked(false);
				spinnerFilter.setAdapter(filterAdapterTrans);
				//Update filter states
				
				try {
					JSONObject j = new JSONObject(currentFilterTrans);
					// A tab with no date filter shows the placeholder, which the clear button
					// checks.
					if(j.getString("date").length()>0){
						textCalendar.setText(j.getString("date"));
					}else{
						textCalendar.setText(R.string.filter_by_date);
					}
					String val = j.getString("type");
					if(!val.equals("")){
						// Matches the saved type text against the spinner entries; with no match,
						// the spinner keeps its current position.
						for(int i=0;i<filterAdapterTrans.getCount();i++){
							if(filterAdapterTrans.getItem(i).equals(val)){
								spinnerFilter.setSelection(i);
								break;
							}
						}
					}else{
						spinnerFilter.setSelection(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				// The in-memory list is reused when it has rows, so only an empty tab reaches the
				// database and server, and then with force false.
				if(transactions!=null && transactions.size()!=0){
					if(adapterTrans==null){
						adapterTrans = new TransactionsAdapter(getActivity(),transactions);
					}
					adapterTrans.setItems(transactions,true);
					if(currentFilterTrans!=null){
						adapterTrans.getFilter().filter(currentFilterTrans);
					}
					lv.setAdapter(adapterTrans);
				}else{
					loadTransactions(false);
				}
			}
		});
		
		// Mirror of the transactions toggle for the top-ups tab, using the top-up filter, type
		// list and adapter.
		root.findViewById(R.id.toggle2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ToggleButton)root.findViewById(R.id.toggleButton1)).setChecked(false);
				((ToggleButton)root.findViewById(R.id.toggleButton2)).setChecked(true);
				spinnerFilter.setAdapter(filterAdapterTopups);
				//Update filter states
				
				try {
					JSONObject j = new JSONObject(currentFilterTopups);
					if(j.getString("date").length()>0){
						textCalendar.setText(j.getString("date"));
					}else{
						textCalendar.setText(R.string.filter_by_date);
					}
					String val = j.getString("type");
					if(!val.equals("")){
						for(int i=0;i<filterAdapterTopups.getCount();i++){
							if(filterAdapterTopups.getItem(i).equals(val)){
								spinnerFilter.setSelection(i);
								break;
							}
						}
					}else{
						spinnerFilter.setSelection(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(topups!=null && topups.size()!=0){
					if(adapterTopup==null){
						adapterTopup = new TopupsAdapter(getActivity(),topups);
					}
					adapterTopup.setItems(topups,true);
					if(currentFilterTopups!=null){
						adapterTopup.getFilter().filter(currentFilterTopups);
					}
					lv.setAdapter(adapterTopup);
				}else{
					loadTopups(false);
				}
			}
		});
		// Assigned after the click listeners above are built; they read it only when clicked,
		// after this method has returned.
		spinnerFilter = (Spinner)root.findViewById(R.id.spinnerFilter);
		
		
		//initialize spinner 
		ArrayList<String> spinnerItems = new ArrayList<String>();
		// Entry 0 stands for no type filter; every other entry's text is the value stored under
		// "type" and matched when a tab is restored.
		spinnerItems.add("Show All");
		spinnerItems.add("Mobile Airtime Topup");
		spinnerItems.add("Billpay & Utility Tokens");
		spinnerItems.add("M-Ticketing");
		spinnerItems.add("Online Vouchers");
		
		
		filterAdapterTrans = new StringSpinnerAdapter(getActivity(),spinnerItems);
		
		spinnerItems = new ArrayList<String>();
		spinnerItems.add("Show All");
		spinnerItems.add("Bank Deposit");
		spinnerItems.add("Mobile Money");
		spinnerItems.add("Debit Card");
		spinnerItems.add("Online Wallet");
		
		filterAdapterTopups = new StringSpinnerAdapter(getActivity(),spinnerItems);
		
		// The transactions tab is the one shown first.
		spinnerFilter.setAdapter(filterAdapterTrans);	
		spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				try {
					// The type is written into the filter of the tab whose types the spinner
					// shows, as pos indexes that tab's type list.
					if(spinnerFilter.getAdapter()==filterAdapterTopups){
						JSONObject j = new JSONObject(currentFilterTopups);
						String t = "";
						// Position 0 stores an empty type, and any other position stores that
						// entry's text: position 2 on the transactions tab stores "Billpay &
						// Utility Tokens".
						if(pos>0){
							t = filterAdapterTopups.getItem(pos);
						}
						j.put("type",t);
						
						if(adapterTopup!=null){
							adapterTopup.getFilter().filter(j.toString());
						}
						currentFilterTopups = j.toString();
						
					}else{
						JSONObject j = new JSONObject(currentFilterTrans);
						String t = "";
						if(pos>0){
							t = filterAdapterTrans.getItem(pos);
						}
						j.put("type",t);
						
						if(adapterTrans!=null){
							adapterTrans.getFilter().filter(j.toString());
						}
						currentFilterTrans = j.toString();
					}
					
					
					
				} catch (JSONException e) {
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		// Only transaction rows open a detail view; with the top-ups adapter set, clicks do
		// nothing.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				if(lv.getAdapter() instanceof TransactionsAdapter){
					// The detail replaces the R.id.main container and goes on the back stack, so
					// Back returns to this list.
					getFragmentManager().beginTransaction().replace(R.id.main, TransactionDetailFragment.getInstance(((TransactionsAdapter)lv.getAdapter()).getItem(pos))).addToBackStack(null).commit();
					// The pager is hidden so the detail is not covered by it.
					getActivity().findViewById(R.id.pager).setVisibility(View.GONE);
				}
				
			}
		});
		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_refresh) {	            
			// The message is delayed 200 ms, and its code 0 is ignored, as the handler only checks
			// which tab is active.
			handler.sendEmptyMessageDelayed(0,200);
			return true;
		}
		// Items other than refresh are left to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
