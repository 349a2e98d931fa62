/*
 * Fetches the user's notifications with GETNOTIFICATIONS and lists those whose status is "1" or
 * "2". The number of status "1" entries is published through the static
 * NavigationDrawerAdapter.notifyCount. Tapping an entry offers to mark it read or delete it.
 * Either choice updates the adapter at once, then sends READNOTIFICATION or DELETENOTIFICATION
 * without checking the reply.
 */
package com.zennelio.app.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.zennelio.app.adapter.NavigationDrawerAdapter;
import com.zennelio.app.adapter.NotificationsAdapter;
import com.zennelio.app.data.NotificationItem;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.fragment_notifications, null);

        new AsyncAPI(getActivity(), AsyncAPI.Method.GETNOTIFICATIONS, true, new AsyncAPI.ResultListener() {

            @Override
            public void OnResult(String result) {
            	try {
                    ListView listNotifications = (ListView) root.findViewById(R.id.listLiveChat);
                    ArrayList<NotificationItem> items = new ArrayList<NotificationItem>();
                    
                    // Status "1" counts as unread and "2" as read; entries with any other status
                    // are left out of the list. For statuses 1, 2, 1 and 3, the list shows three
                    // entries and the count becomes 2.
                    List<NotificationItem> notifs = new ObjectMapper().readValue(result, new TypeReference<List<NotificationItem>>() { });
                    int count = 0;
                    for (final NotificationItem notification : notifs) {
                    	if (notification.status.equals("1") || notification.status.equals("2")) {
                    		items.add(notification);
                    	}
                    	
                    	if (notification.status.equals("1")) {
                    		count++;
                    	}
                    }
                    
                    // The count is stored as a string and replaces the previous value on each load
                    // rather than adding to it.
                    NavigationDrawerAdapter.notifyCount = String.valueOf(count); 

                    final NotificationsAdapter adapter = new NotificationsAdapter(getActivity(), items);
                    listNotifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, final int position, long id) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
							dialog.setItems(new String[] { "Mark as read", "Delete"}, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Reading or deleting an unread notification leaves one fewer unread.
									if (adapter.getItem(position).status.equals("1")) NavigationDrawerAdapter.notifyCount = String.valueOf(Integer.parseInt(NavigationDrawerAdapter.notifyCount) - 1);
									if (which == 0) {
										// Marking read changes only the local copy to status "2";
										// the entry stays in the list.
										final String notificationID = adapter.getItem(position).id;
										adapter.getItem(position).status = "2";
										adapter.notifyDataSetChanged();

										new AsyncAPI(getActivity(), AsyncAPI.Method.READNOTIFICATION, false, new AsyncAPI.ResultListener() {

								            @Override
								            public void OnResult(String result) {
								            }
								        }).execute(new String[] {notificationID});
									} else if (which == 1) {
										// The id is read before the entry is removed, because
										// after removal position refers to the next entry or to
										// nothing.
										final String notificationID = adapter.getItem(position).id;
										adapter.getItems().remove(position);
										adapter.notifyDataSetChanged();

										new AsyncAPI(getActivity(), AsyncAPI.Method.DELETENOTIFICATION, false, new AsyncAPI.ResultListener() {

								            @Override
								            public void OnResult(String result) {
								            }
								        }).execute(new String[] {notificationID});
									}
								}
							}).show();
						}
					});
                    // The adapter is set only after a successful parse. On a parse or read failure
                    // the exception is printed and the list gets no adapter.
                    listNotifications.setAdapter(adapter);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }).execute(new String[] {AppSettings.parseUser(getActivity()).id});
        
		root.findViewById(R.id.buttonClose).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getFragmentManager().popBackStack();
					}
				});

		return root;
	}

}
