/*
 * Lists FAQ entries and opens a detail screen for the tapped one. The list is filled in stages:
 * first from rows cached in the database, or from a JSON string resource when the table is empty,
 * and then from whatever the GETFAQ request returns, which replaces it. Both the JSON seed and the
 * network result are written back on a background thread inside one transaction, so later visits
 * start from the cache. The adapter is the state shared by the item click listener and the network
 * callback.
 */
package com.zennelio.app.fragment.help;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.misc.TransactionManager;
import com.zennelio.app.R;
import com.zennelio.app.data.FaqItem;
import com.zennelio.app.db.DatabaseHelper;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class FaqFragment extends Fragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.faq_s);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_faq, null);
        ListView listView = (ListView) root.findViewById(R.id.listFaq);
        // Each row shows the FaqItem's toString() in the text1 view of item_faq.
        final ArrayAdapter<FaqItem> adapter = new ArrayAdapter<FaqItem>(getActivity(), R.layout.item_faq, android.R.id.text1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads the adapter's current contents, so after the network refresh a
                // position maps into the refreshed list. The back stack entry lets the detail
                // screen's close button return here.
                getFragmentManager().beginTransaction().replace(R.id.main, FaqDetailsFragment.getInstance(adapter.getItem(position))).addToBackStack(null).commit();
            }
        });
        // This stays null if the DAO query throws, and then only the network result can fill the
        // adapter.
        List<FaqItem> listFaq = null;
        try {
            listFaq = DatabaseHelper.getInstance(getActivity()).getDao(FaqItem.class).queryForAll();
            if(listFaq.size() == 0) {
                //parse FAQ from json and store it into DB
                try {
                    // The TypeReference keeps the element type, so Jackson builds FaqItem objects
                    // rather than maps.
                    final List<FaqItem> list = new ObjectMapper().readValue(getActivity().getString(R.string.faqs_json), new TypeReference<List<FaqItem>>() {
                    });
                    // The parsed list is shown at once, without waiting for the background insert
                    // to finish.
                    listFaq = list;
                    // The insert runs off the UI thread. callInTransaction wraps every
                    // createOrUpdate, so a failure part way rolls back the whole batch.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TransactionManager.callInTransaction(DatabaseHelper.getInstance(getActivity()).getConnectionSource(), new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        for (FaqItem faq : list) {
                                            // createOrUpdate updates a row whose id already exists
                                            // instead of inserting it again.
                                            DatabaseHelper.getInstance(getActivity()).getDao(FaqItem.class).createOrUpdate(faq);
                                        }
                                        return null;
                                    }
                                });
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // This one check covers both a null list from a failed query and an empty JSON parse.
        if(listFaq != null && listFaq.size() > 0) {
            for(FaqItem f : listFaq) {
                adapter.add(f);
            }
            adapter.notifyDataSetChanged();
        }
        // The request is made on every view creation, even when cached entries are already shown,
        // so those cached entries are only a placeholder until the server answers.
        new AsyncAPI(getActivity(), AsyncAPI.Method.GETFAQ, false, new AsyncAPI.ResultListener() {
            @Override
            public void OnResult(String result) {
                try {
                    // Parsing happens before the adapter is touched, so a response that fails to
                    // parse leaves the displayed list as it was.
                    final List<FaqItem> list = new ObjectMapper().readValue(result, new TypeReference<List<FaqItem>>(){});
                    // Clearing first makes the server list replace the cached or seeded entries
                    // rather than append to them.
                    if(adapter.getCount() > 0) {
                        adapter.clear();
                    }
                    for(FaqItem f : list) {
                        adapter.add(f);
                    }
                    adapter.notifyDataSetChanged();
                    // The save uses the same transactional pattern as the seed. Only
                    // createOrUpdate is called, so cached rows that are absent from the server
                    // list stay in the table.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TransactionManager.callInTransaction(DatabaseHelper.getInstance(getActivity()).getConnectionSource(), new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        for(FaqItem faq : list) {
                                            DatabaseHelper.getInstance(getActivity()).getDao(FaqItem.class).createOrUpdate(faq);
                                        }
                                        return null;
                                    }
                                });
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } catch (JsonParseException e) {
                } catch (IOException e) {
                }
            }
        }).execute();
        return root;
    }
}
