/*
 * Shows one day's report as a chart and a list for a date the user picks. onCreateView builds the
 * screen around one Calendar that starts at the current date and time. The first load and every
 * date picked in the dialog both go through loadReport with that same Calendar. loadReport sends
 * the user id and the date as yyyy-MM-dd to the daily report call. It parses the JSON array into
 * ReportValue items and gives the same list to both the chart view and the list adapter.
 */
package com.zennelio.app.menu;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennelio.app.R;
import com.zennelio.app.ReportingView;
import com.zennelio.app.adapter.ReportingDailyAdapter;
import com.zennelio.app.data.ReportValue;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class ReportingDailyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root=inflater.inflate(R.layout.fragment_reporting_daily, null);
		
		root.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Close goes back to the previous screen by popping the back stack entry that the
				// reporting menu added when it opened this screen.
				getFragmentManager().popBackStack();
			}
		});
		final Calendar calendar=Calendar.getInstance();
		final TextView textCalendar=(TextView)root.findViewById(R.id.textCalendar);
		root.findViewById(R.id.calendar).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker datePicker,
										  int year, int month, int day) {
						// The picker's month is zero-based, like Calendar.MONTH, so it can be set
						// directly; the time of day stays as it was when the Calendar was created.
						calendar.set(year,month,day);
						String filter=DateFormat.format("yyyy-MM-dd",calendar).toString();
						textCalendar.setText(filter);
						// Each pick sends a new request, and its callback replaces the chart items
						// and the list adapter instead of adding to them.
						loadReport(root, calendar);
					}}, 
					calendar.get(Calendar.YEAR), 
					calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		String filter=DateFormat.format("yyyy-MM-dd",calendar).toString();
		textCalendar.setText(filter);
		
		loadReport(root, calendar);
		
		return root;
	}
	
	private void loadReport(final View root, Calendar calendar){

		final ReportingView viewReport=(ReportingView)root.findViewById(R.id.reportingView1);
		final ListView listReport=(ListView)root.findViewById(R.id.listReport);
		
		// true selects the blocking wait dialog. GETREPORTDAILY is declared with shouldFinish
		// false, so pressing Abort after a failed load leaves the activity open.
		new AsyncAPI(getActivity(),AsyncAPI.Method.GETREPORTDAILY,true,new AsyncAPI.ResultListener(){
			@Override
			public void OnResult(String result) {
				try {
			        // A parse failure is only printed, and the chart and list keep whatever they
			        // showed before.
			        List<ReportValue> reports = new ObjectMapper().readValue(result, new TypeReference<List<ReportValue>>(){});
			        viewReport.setReportItems(reports);
			        ReportingDailyAdapter adapter=new ReportingDailyAdapter(getActivity(),reports);
			        listReport.setAdapter(adapter);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}).execute(AppSettings.parseUser(getActivity()).id,DateFormat.format("yyyy-MM-dd",calendar).toString());
	}
}
