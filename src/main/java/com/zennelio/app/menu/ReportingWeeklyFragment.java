/*
 * Shows a list of recent weeks and a seven-day chart for the selected week. onCreateView fetches
 * the weeks from the recent-weeks call, fills the list, and draws the first week's chart right
 * away; tapping a row redraws the chart for that week. loadWeekGraph moves one shared Calendar
 * into the chosen week and fetches that week's daily values. It then builds exactly seven entries,
 * Sunday to Saturday, and gives a sum of "0" to any day the server did not return.
 */
package com.zennelio.app.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennelio.app.R;
import com.zennelio.app.WeeklyReportingView;
import com.zennelio.app.adapter.ReportingWeeksAdapter;
import com.zennelio.app.data.ReportValue;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReportingWeeklyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root=inflater.inflate(R.layout.fragment_reporting_weekly, null);
		
		root.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		final Calendar calendar=Calendar.getInstance();
		// With Sunday as the first day of the week, setting DAY_OF_WEEK from 1 to 7 in
		// loadWeekGraph walks from Sunday through Saturday of the chosen week.
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);

		final ListView listReport=(ListView)root.findViewById(R.id.listReport);
		new AsyncAPI(getActivity(),AsyncAPI.Method.GETREPORTWEEKS,true,new AsyncAPI.ResultListener(){
			@Override
			public void OnResult(String result) {
				try {
			        List<ReportValue> reports = new ObjectMapper().readValue(result, new TypeReference<List<ReportValue>>(){});
			        final ReportingWeeksAdapter adapter=new ReportingWeeksAdapter(getActivity(),reports);
			        listReport.setAdapter(adapter);
			        listReport.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Every tap reuses the same Calendar, so each one moves it to another
							// week while the year stays unchanged.
							loadWeekGraph(root, calendar, adapter.getItem(position).week_of_year);
						}
			        });
			        // If the list is empty, no chart request is made and the chart stays empty.
			        if (adapter.getCount()>0){
			        	loadWeekGraph(root, calendar, adapter.getItem(0).week_of_year);
			        }
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}).execute(AppSettings.parseUser(getActivity()).id,"20");

		return root;
	}
	
	private void loadWeekGraph(final View root, final Calendar calendar, String week_of_year){
		// week_of_year must be a decimal integer string; otherwise parseInt throws
		// NumberFormatException here, before any request is sent. Only the week changes; the year
		// and time of day stay as they are in the Calendar.
		calendar.set(Calendar.WEEK_OF_YEAR,Integer.parseInt(week_of_year));
		
		new AsyncAPI(getActivity(),AsyncAPI.Method.GETREPORTWEEKLY,true,new AsyncAPI.ResultListener(){
			@Override
			public void OnResult(String result) {
				try {
					List<ReportValue> reports = new ObjectMapper().readValue(result, new TypeReference<List<ReportValue>>(){});

					List<ReportValue> report=new ArrayList<ReportValue>();
					SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
					// For i=1 (Sunday) the Calendar moves to that week's Sunday, which is
					// formatted as yyyy-MM-dd. The first ReportValue whose date equals that string
					// is used; if none matches, a zero entry is made. This way the chart always
					// gets seven items in day order.
					for(int i=1;i<=7;i++){
						calendar.set(Calendar.DAY_OF_WEEK, i);
						boolean found=false;
						for(ReportValue rep:reports){
							// Dates are matched as exact strings, so a server date in any other
							// format never matches and that day shows zero.
							if (format.format(calendar.getTime()).equals(rep.date)){
								report.add(rep);
								found=true;
								break;
							} 
						}
						if (!found){
							ReportValue rep=new ReportValue();
							rep.date=format.format(calendar.getTime());
							rep.sum="0";
							report.add(rep);
						}	
					}
					
					// The chart view is looked up from root when the result arrives.
					WeeklyReportingView viewReport=(WeeklyReportingView)root.findViewById(R.id.reportingView1);
					viewReport.setReportItems(report);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}).execute(AppSettings.parseUser(getActivity()).id,week_of_year);
	}
}
