/*
 * Lists the service providers under one parent id and passes the chosen provider on to product
 * selection. getInstance stores the transaction item and parent id as arguments. onCreateView
 * reads them, shows providers cached in the database, then asks the network for providers of that
 * parent and the current user. The reply replaces both the cache and the list. Tapping a row
 * records the provider in the shared item and opens VendProductFragment, with the provider id as
 * its parent id.
 */
package com.zennelio.app.fragment.vend;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.zennelio.app.R;
import com.zennelio.app.adapter.VendingAdapter;
import com.zennelio.app.data.IdValue;
import com.zennelio.app.data.TransactionItem;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.db.DatabaseHelper;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VendServiceFragment extends DialogFragment {
	public enum VendType {
		PRODUCTS(1), PROVIDERS(0);
		public int intType = 0;

		VendType(int intType) {
			this.intType = intType;
		}
	}

	/**
	 * Read from the arguments in onCreateView. The click handler adds the provider to it and
	 * passes the same object on to the product screen.
	 */
	TransactionItem item;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Rebuilds the adapter and listener on every call, so the list from the reply fully replaces
	 * the cached one shown first.
	 */
	private void fillList(final ListView listView, List<IdValue> list) {

		final VendingAdapter adapter = new VendingAdapter(getActivity(),
				new ArrayList<IdValue>());
		for (int i = 0; i < list.size(); i++)
			adapter.add(list.get(i));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long rowId) {
				item.providerName = adapter.getItem(position).value;
				item.providerId = adapter.getItem(position).id;

				// The provider id becomes the parent id of the product list, which is also the key
				// VendProductFragment caches its products under.
				VendProductFragment frag = VendProductFragment.getInstance(
						item, adapter.getItem(position).id);
				getFragmentManager().beginTransaction()
						.replace(R.id.container, frag).addToBackStack(null)
						.commit();
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((ViewGroup.MarginLayoutParams) layout.getLayoutParams()).setMargins(20, 20, 20, 20);
		Dialog dialog = (new Dialog(getActivity()));
		// Window features must be requested before setContentView, so this order has to stay.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		// The window is sized from the display in pixels: on a 1080 by 1920 screen it becomes 1040
		// by 1820.
		int width = getActivity().getResources().getDisplayMetrics().widthPixels;
		int height = getActivity().getResources().getDisplayMetrics().heightPixels;
		dialog.getWindow()
				.setLayout(width-40, height-100);
		return dialog;
	}

	public static VendServiceFragment getInstance(
			TransactionItem transactionItem, String id) {
		VendServiceFragment fragment = new VendServiceFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("transaction", transactionItem);
		bundle.putString("id", id);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vending_service, null);
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
				R.string.select_service_provider);
		item = (TransactionItem) getArguments().getSerializable("transaction");

		ListView listView = (ListView) view.findViewById(R.id.listVend);
		// The empty view appears while no providers are loaded, for example before the first reply
		// when nothing is cached.
		listView.setEmptyView(view.findViewById(android.R.id.empty));

		final String parentId = getArguments().getString("id");

		try {
			// Providers are cached with TYPE_PROVIDER, the same type used when they are stored below,
			// so cached providers show at once.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("parentId", parentId);
			params.put("idType", IdValue.TYPE_PROVIDER);
			List<IdValue> list = DatabaseHelper.getInstance(getActivity())
					.getDao(IdValue.class).queryForFieldValues(params);
			fillList(listView, list);
		} catch (SQLException e) {
			// A database failure is only logged; the network request below still runs and can fill
			// the list.
			e.printStackTrace();
		}

		// The third argument is true only when the cache produced no providers, so an empty cache
		// gives true.
		AsyncAPI api = new AsyncAPI(getActivity(), AsyncAPI.Method.GETPROVIDERS,
				listView.getCount() == 0, new AsyncAPI.ResultListener() {

					@Override
					public void OnResult(String result) {
						// The screen may have been left before the reply; then nothing is done.
						if (getActivity() == null) return;
						try {
							ObjectMapper mapper = new ObjectMapper();
							List<IdValue> list = mapper.readValue(result,
									new TypeReference<List<IdValue>>() {
									});
							// The fetched providers replace the ones cached for this parent.
							DeleteBuilder<IdValue, ?> cached = DatabaseHelper.getInstance(getActivity()).getDao(IdValue.class).deleteBuilder();
							cached.where().eq("parentId", parentId).and().eq("idType", IdValue.TYPE_PROVIDER);
							// Deleting before inserting keeps only the latest reply: eight cached
							// providers and a reply of two leave two rows.
							cached.delete();
							for (IdValue value : list) {
								// Each row is stamped with the provider type and this parent id,
								// so the cached query above finds it next time.
								value.idType = IdValue.TYPE_PROVIDER;
								value.parentId = parentId;
								DatabaseHelper
										.getInstance(getActivity())
										.getDao(IdValue.class).create(value);
							}
							fillList(listView, list);
						} catch (JsonParseException e) {
							// Parse and database failures are only logged, and the list keeps
							// whatever it already shows.
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});
		// Besides the parent id, the request carries the id of the user stored in AppSettings.
		api.execute(parentId, AppSettings.parseUser(getActivity()).id);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
