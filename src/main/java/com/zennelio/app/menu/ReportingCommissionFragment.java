/*
 * Lists commission report rows grouped by service, each group under a generated header row.
 * loadReport first shows whatever rows are stored in the local database. It then requests
 * GETREPORTCOMMISSION, writes each received row back to the database and rebuilds the list from
 * the response alone. Close swaps MyAccountFragment into the main container without using the back
 * stack.
 */
package com.zennelio.app.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennelio.app.R;
import com.zennelio.app.adapter.ReportingCommissionAdapter;
import com.zennelio.app.data.ReportingCommissionValue;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.db.DatabaseHelper;
import com.zennelio.app.fragment.MyAccountFragment;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportingCommissionFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_reporting_commission, null);
		setHasOptionsMenu(true);
		
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.my_commissions);
		
		root.findViewById(R.id.buttonClose).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Because this replace is not added to the back stack, pressing Back does
						// not return to this report.
						getFragmentManager().beginTransaction()
						        .replace(R.id.main, new MyAccountFragment()).commit();
					}
				});
		
		loadReport(root);

		return root;
	}

	private void loadReport(final View root) {
		final ListView listReport = (ListView) root.findViewById(R.id.listReport);
		
        // cached stays null if the query throws, and the request below treats that the same as an
        // empty cache.
        List<ReportingCommissionValue> cached = null;
        try {
			cached = DatabaseHelper.getInstance(getActivity()).getDao(ReportingCommissionValue.class).queryForAll();
        	HashMap<String, List<ReportingCommissionValue>> byService = new HashMap<String, List<ReportingCommissionValue>>();
        	// Grouping keeps the order of rows within each service. For rows A and C of service X
        	// and row B of service Y, X gets [A, C] and Y gets [B].
        	for (ReportingCommissionValue value : cached) {
        		if (!byService.containsKey(value.service)) {
        			byService.put(value.service, new ArrayList<ReportingCommissionValue>());
        		}
        		byService.get(value.service).add(value);
        	}
        	
        	List<ReportingCommissionValue> all = new ArrayList<ReportingCommissionValue>();
        	// Groups come out in the HashMap's iteration order, which need not match the order
        	// rows were stored or received. Each group emits a header row, named after the service
        	// and with an empty commission, followed by its rows. The example above yields header
        	// X, A, C, header Y, B, with the two groups in either order.
        	for (int i = 0; i < byService.keySet().size(); i++) {
        		String name = (String) byService.keySet().toArray()[i];
        		ReportingCommissionValue header = new ReportingCommissionValue();
        		header.header = true;
        		header.commission = "";
        		header.name = name;
        		all.add(header);
        		for (ReportingCommissionValue serviceValue : byService.get(name)) {
        			all.add(serviceValue);
        		}
        	}
			ReportingCommissionAdapter adapter = new ReportingCommissionAdapter(getActivity(), all);
			listReport.setAdapter(adapter);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
        
        // The third constructor argument is true only when nothing could be shown from the
        // database.
        new AsyncAPI(getActivity(), AsyncAPI.Method.GETREPORTCOMMISSION, cached == null || cached.size() == 0, new AsyncAPI.ResultListener() {

            @Override
            public void OnResult(String result) {
            	try {
                    List<ReportingCommissionValue> values = new ObjectMapper().readValue(result, new TypeReference<List<ReportingCommissionValue>>() { });
                    
                	HashMap<String, List<ReportingCommissionValue>> byService = new HashMap<String, List<ReportingCommissionValue>>();
                	for (ReportingCommissionValue value : values) {
                		if (!byService.containsKey(value.service)) {
                			byService.put(value.service, new ArrayList<ReportingCommissionValue>());
                		}
                		
                		try {
							// Each row is written as it is grouped, so the next visit can show it
							// from the cache. A failed write is printed and the row is still
							// shown.
							DatabaseHelper.getInstance(getActivity()).getDao(ReportingCommissionValue.class).createOrUpdate(value);
						} catch (SQLException e) {
							e.printStackTrace();
						}
                		byService.get(value.service).add(value);
                	}
                	
                	List<ReportingCommissionValue> all = new ArrayList<ReportingCommissionValue>();
                	for (int i = 0; i < byService.keySet().size(); i++) {
                		String name = (String) byService.keySet().toArray()[i];
                		ReportingCommissionValue header = new ReportingCommissionValue();
                		header.header = true;
                		header.commission = "";
                		header.name = name;
                		all.add(header);
                		for (ReportingCommissionValue serviceValue : byService.get(name)) {
                			all.add(serviceValue);
                		}
                	}
                	
        			// The new adapter replaces the cached one, so the list shows only rows from
        			// this response. A parse failure leaves the cached list on screen.
        			ReportingCommissionAdapter adapter = new ReportingCommissionAdapter(getActivity(), all);
        			listReport.setAdapter(adapter);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }).execute(new String[] {AppSettings.parseUser(getActivity()).id});
	}

}
