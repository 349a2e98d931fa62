/*
 * Lists the products under one parent id and carries the chosen product into the next vending
 * step. getInstance stores the transaction item and parent id as arguments. onCreateView reads
 * them back, fills the list from rows cached in the database, then requests products from the
 * network. The reply replaces both the cached rows and the list. fillList's click handler writes
 * the tapped product into the shared item field and opens a screen picked by the product type.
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
import com.zennelio.app.db.DatabaseHelper;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VendProductFragment extends DialogFragment {
	public enum VendType {
		PRODUCTS(1), PROVIDERS(0);
		public int intType = 0;

		VendType(int intType) {
			this.intType = intType;
		}
	}

	/**
	 * Set from the arguments in onCreateView before any list is filled. The click handler writes
	 * the chosen product into this same object and hands it on, so fields set on earlier screens
	 * travel with it.
	 */
	TransactionItem item;

	/**
	 * Each call installs a new adapter and listener, so the network refill fully replaces whatever
	 * the cache showed. The click handler reads rows from this adapter, not from the passed list.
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
				item.productName = adapter.getItem(position).value2;
				item.productId = adapter.getItem(position).id;
				item.type = adapter.getItem(position).getProductType();
				item.trans_amount = adapter.getItem(position).amount;
				DialogFragment frag;
				// Routing by product type: "directRechargeData" opens VendDirectRechargeFragment,
				// "buyElectricity" opens VendElectricityFragment, and every other type opens
				// NewSaleFragment with the product id.
				if (item.type.equals("directRechargeData"))
					frag = VendDirectRechargeFragment.getInstance(item);
				else if(item.type.equals("buyElectricity")) 
					frag = VendElectricityFragment.getInstance(item);
				else
					frag = NewSaleFragment.getInstance(item,
						adapter.getItem(position).id, null);
				// Added to the back stack, so Back returns to this product list.
				getFragmentManager().beginTransaction()
						.replace(R.id.container, frag).addToBackStack(null)
						.commit();
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		RelativeLayout layout = new RelativeLayout(getActivity());

		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Dialog dialog = (new Dialog(getActivity()));
		// Android requires window features to be requested before setContentView, so this call has
		// to come first.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return dialog;
	}

	public static VendProductFragment getInstance(TransactionItem item,
			String id) {
		VendProductFragment fragment = new VendProductFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("transaction", item);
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
		View view = inflater.inflate(R.layout.fragment_vending_product, null);
		item = (TransactionItem) getArguments().getSerializable("transaction");

		ListView listView = (ListView) view.findViewById(R.id.listVend);
		// The empty view shows while the adapter has no rows, for example when nothing is cached
		// and the reply has not arrived yet.
		listView.setEmptyView(view.findViewById(android.R.id.empty));

		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
				R.string.select_required_product);

		final String parentId = getArguments().getString("id");
		try {
			// Products are cached with TYPE_PRODUCT, the same type used when they are stored below.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("parentId", parentId);
			params.put("idType", IdValue.TYPE_PRODUCT);
			List<IdValue> list = DatabaseHelper.getInstance(getActivity())
					.getDao(IdValue.class).queryForFieldValues(params);
			fillList(listView, list);
		} catch (SQLException e) {
			// A database failure is only logged; the list stays empty and the network reply can
			// still fill it.
			e.printStackTrace();
		}

		// The third argument is true only when the cache produced no rows; zero cached products
		// for this parent gives true.
		AsyncAPI api = new AsyncAPI(getActivity(), AsyncAPI.Method.GETPRODUCTS,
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
							// The response rows replace the ones cached for this parent.
							DeleteBuilder<IdValue, ?> cached = DatabaseHelper.getInstance(getActivity()).getDao(IdValue.class).deleteBuilder();
							cached.where().eq("parentId", parentId).and().eq("idType", IdValue.TYPE_PRODUCT);
							// Deleting first makes the cache match the latest reply: if the parent
							// had five cached products and the reply has three, only those three
							// remain.
							cached.delete();
							// Stamping parentId on every row is what lets the next visit with this
							// parent find them in the cache.
							for (IdValue value : list) {
								value.idType = IdValue.TYPE_PRODUCT;
								value.parentId = parentId;
								DatabaseHelper
										.getInstance(getActivity())
										.getDao(IdValue.class).create(value);
							}
							fillList(listView, list);
						} catch (JsonParseException e) {
							// Parse and database failures are only logged, and the list keeps
							// showing what it showed before.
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
		api.execute(parentId);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
