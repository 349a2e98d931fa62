/*
 * Shows the user's profile read-only, with a round profile picture the user can replace and a
 * button that shares the referral code. The cached profile fills the views at once, and a
 * GETPROFILE request refreshes both the cache and the views. Tapping the picture launches an image
 * pick with crop extras under request code 107. onActivityResult masks the returned image into a
 * circle, saves it as profile.png in the app's files directory and shows it, and onCreateView
 * loads that same file on later visits. Proceed opens MyProfileEditFragment on the back stack.
 */
package com.zennelio.app.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennelio.app.R;
import com.zennelio.app.data.ProfileItem;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.network.AsyncAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class MyProfileFragment extends Fragment {

	/**
	 * Handles only request code 107, the picture pick started from the profile image. Every
	 * result, handled or not, is still passed on to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == 107) {
			if (resultCode == Activity.RESULT_OK) {
				 Bitmap photo = null;
				 Bundle extras = data.getExtras();
				 // A crop that honours return-data puts a small bitmap in the "data" extra.
				 // Otherwise the picked image is decoded in full from the returned content URI,
				 // and a failed read leaves photo null.
				 if(extras != null && extras.getParcelable("data") != null){
					 photo = extras.getParcelable("data");
				 } else {
					 Uri selectedImage = data.getData();
					 try {
						InputStream in = getActivity().getContentResolver().openInputStream(selectedImage);
						photo = BitmapFactory.decodeStream(in);
						in.close();
					} catch (IOException e) {
					}
				 }
				 // Nothing could be read from the pick: the picture stays as it was.
				 if (photo == null) return;
				 // The mask resource sets the output size and shape, so the saved picture has the
				 // mask's dimensions whatever the size of the picked image.
				 Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mask);
				 Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), mask.getConfig());
				 Canvas canvas = new Canvas(result);
				 Paint paint = new Paint();
				 paint.setAntiAlias(true);
				 // The mask is drawn inset by 2 pixels on each side, leaving a transparent border
				 // around the shape.
				 canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new Rect(2, 2, mask.getWidth() - 2, mask.getHeight() - 2), paint);
				 // With SRC_IN, the photo is stretched to the full mask size and shows only where
				 // the mask already left opaque pixels, so it takes the mask's shape. Its aspect
				 // ratio is not kept.
				 paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				 canvas.drawBitmap(photo, new Rect(0, 0, photo.getWidth(), photo.getHeight()), new Rect(0, 0, mask.getWidth(), mask.getHeight()), paint);
				 
				 Paint p = new Paint();
				 p.setStyle(Paint.Style.STROKE);
				 p.setStrokeWidth(5f);
				 p.setColor(Color.WHITE);
				 p.setAntiAlias(true);
				 // A stroke is centred on its path, so insetting the oval by 2.5 puts the outer
				 // edge of the 5-pixel white ring at the bitmap's edge. On a 100-pixel mask the
				 // ring spans 0 to 5 and 95 to 100.
				 canvas.drawOval(new RectF(2.5f, 2.5f, mask.getWidth() - 2.5f, mask.getHeight() - 2.5f), p);
				 
				 // profile.png is overwritten on each successful pick. A write failure is ignored,
				 // so the new picture shows now but not on the next visit.
				 File file = new File(getActivity().getFilesDir(), "profile.png");
				 try {
					FileOutputStream out = new FileOutputStream(file);
					result.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (IOException e) {
					
				}
				
				// The view is found through the activity rather than this fragment's root, since
				// onActivityResult holds no reference to the root.
				ImageView img = (ImageView) getActivity().findViewById(R.id.imageProfileIcon);
				img.setImageBitmap(result);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_myprofile, null);
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.my_profile);
		
		final TextView textFirstName = (TextView) root.findViewById(R.id.textFirstName);
		final TextView textLastName = (TextView) root.findViewById(R.id.textLastName);
		final TextView textLocation = (TextView) root.findViewById(R.id.textLocation);
		final TextView textReferral = (TextView) root.findViewById(R.id.textReferral);
		final EditText editEmail = (EditText) root.findViewById(R.id.editEmail);
		final EditText editNationalID = (EditText) root.findViewById(R.id.editNationalID);
		final EditText editMobileNo = (EditText) root.findViewById(R.id.editMobileNo);
		
		ProfileItem item = AppSettings.parseProfile(getActivity());
		if (item != null) {
			textFirstName.setText(item.first_name);
			textLastName.setText(item.surname);
			textLocation.setText(item.name);
			textReferral.setText(item.referral_code);
			editEmail.setText(item.email_address);
			editNationalID.setText(item.national_id_no);
			editMobileNo.setText(item.mobile_no);
		}
		
		root.findViewById(R.id.buttonClose).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getFragmentManager().popBackStack();
					}
				});
		
        // Loads the picture saved by onActivityResult, if there is one; otherwise the layout's
        // default image stays.
        File file = new File(getActivity().getFilesDir(), "profile.png");
        if (file.exists()) {
        	Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        	ImageView imageProfile = (ImageView) root.findViewById(R.id.imageProfileIcon);
    		imageProfile.setImageBitmap(bmp);
        }
		
        root.findViewById(R.id.imageProfileIcon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setAction below replaces the crop action. The intent is therefore an ACTION_PICK
				// for any image type, carrying crop extras that ask for a square 72 by 72 result
				// returned inline as data.
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
		         cropIntent.setType("image/*");
		         
		         cropIntent.setAction(Intent.ACTION_PICK);
		         cropIntent.putExtra("crop", "true");
		         cropIntent.putExtra("aspectX", 1);
		         cropIntent.putExtra("aspectY", 1);
		         cropIntent.putExtra("scale", true);
		         cropIntent.putExtra("outputX", 72);
		         cropIntent.putExtra("outputY", 72);

		         cropIntent.putExtra("return-data", true);
		         
		         // 107 must match the request code tested in onActivityResult.
		         startActivityForResult(cropIntent, 107);
			}
		});
        
		root.findViewById(R.id.buttonShare).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The share text is the share_message string formatted with the referral
						// code currently shown, so once the refresh has arrived it uses the
						// refreshed value.
						ShareCompat.IntentBuilder.from(getActivity())
						  .setText(getString(R.string.share_message,  textReferral.getText().toString()))
						  .setType("text/plain")
						  .setSubject("Hi")
						  .startChooser();
					}
				});

        new AsyncAPI(getActivity(), AsyncAPI.Method.GETPROFILE, false, new AsyncAPI.ResultListener() {

            @Override
            public void OnResult(String result) {
            	try {
                    // Same refresh as on creation: the first object of the JSON array becomes the
                    // cached profile and is shown. A response that is not such an array leaves the
                    // cached values in place.
                    AppSettings.setProfile(getActivity(), new JSONArray(result).getJSONObject(0).toString());
                    ProfileItem item = AppSettings.parseProfile(getActivity());
                    if (item != null) {
                    	textFirstName.setText(item.first_name);
            			textLastName.setText(item.surname);
            			textLocation.setText(item.name);
            			textReferral.setText(item.referral_code);
            			editEmail.setText(item.email_address);
            			editNationalID.setText(item.national_id_no);
            			editMobileNo.setText(item.mobile_no);
            		}
				} catch (JSONException e) {
				}
            }
        }).execute(new String[] {AppSettings.parseUser(getActivity()).id});
        
		root.findViewById(R.id.buttonProceed).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					    // Adding to the back stack lets the edit screen's popBackStack return
					    // here.
					    getFragmentManager()
				        .beginTransaction()
				        .replace(R.id.main, new MyProfileEditFragment())
				        .addToBackStack(null).commit();
					}
				});

		return root;
	}

}
