/*
 * Lists the user's favourites, first from the local ORMLite table and then from the server's
 * GETFAVOURITES response, which is saved to that table and replaces the list. The caller gets the
 * chosen favourite back in the "favourite" extra with RESULT_OK, while the new-favourite button
 * passes the "transaction" extra on to NewFavouriteActivity and closes this dialog.
 */
package com.zennelio.app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennelio.app.R;
import com.zennelio.app.adapter.FavouritesAdapter;
import com.zennelio.app.data.FavouriteItem;
import com.zennelio.app.db.DatabaseHelper;
import com.zennelio.app.network.AsyncAPI;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class FavouritesDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_favourites);
		
		final ListView listFavourites = (ListView) findViewById(R.id.listFavourites);

		// Starts true and turns false only when cached favourites are already on screen; it
		// becomes AsyncAPI's third argument.
		boolean loadfav = true;
		try{
			List<FavouriteItem> fav = DatabaseHelper.getInstance(this).getDao(FavouriteItem.class).queryForAll();
			if(fav != null && fav.size() > 0){
				listFavourites.setAdapter(new FavouritesAdapter(this, fav));
				loadfav = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		AsyncAPI api = new AsyncAPI(this, AsyncAPI.Method.GETFAVOURITES, loadfav, new AsyncAPI.ResultListener() {
			
			@Override
			public void OnResult(String result) {
				try{
					ObjectMapper om = new ObjectMapper();
					List<FavouriteItem> fav = om.readValue(result, new TypeReference<List<FavouriteItem>>(){});
					for(FavouriteItem f : fav){
						try {
							// createOrUpdate inserts or updates each item by its id; stored rows
							// missing from the response are not deleted, so they can appear again
							// the next time the cached list is shown.
							DatabaseHelper.getInstance(FavouritesDialog.this).getDao(FavouriteItem.class).createOrUpdate(f);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					
					// The server list replaces whatever the cache showed.
					listFavourites.setAdapter(new FavouritesAdapter(FavouritesDialog.this, fav));
				}
				catch(JsonParseException e){
					e.printStackTrace();
				}
				catch(JsonMappingException e){
					e.printStackTrace();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		});
		api.execute();
		
		findViewById(R.id.buttonNewFavourite).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FavouritesDialog.this, NewFavouriteActivity.class);
				intent.putExtra("transaction", getIntent().getSerializableExtra("transaction"));
				startActivity(intent);
				// No result is set here, so the caller sees RESULT_CANCELED.
				finish();
			}
		});
		
		findViewById(R.id.buttonSelect).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FavouritesAdapter fav = (FavouritesAdapter) listFavourites.getAdapter();
				// With no adapter or a negative selected index, no result is set, so finish leaves
				// the caller with RESULT_CANCELED.
				if(fav != null && fav.getSelectedItem() >= 0){
					Intent intent = new Intent();
					intent.putExtra("favourite", fav.getItem(fav.getSelectedItem()));
					setResult(RESULT_OK, intent);
				}
				
				finish();
			}
		});
	}
}
