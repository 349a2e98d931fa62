/*
 * Walks a fresh vendor's profile through its details and referral code, the share action, a new
 * photo from two kinds of picker result, and the edit form's checks before a saved change. The
 * photo cases feed results straight into the activity through Robolectric's shadow and then read
 * the pixels of the image shown, which is why native graphics mode is on. Saved edits are
 * confirmed against the server through TestSupport.call before the success dialog is closed and
 * the profile screen is left.
 */
package com.zennelio.app;

import static com.zennelio.app.TestSupport.call;
import static com.zennelio.app.TestSupport.current;
import static com.zennelio.app.TestSupport.dialogMessage;
import static com.zennelio.app.TestSupport.openAccount;
import static com.zennelio.app.TestSupport.type;
import static com.zennelio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennelio.app.menu.MyProfileEditFragment;
import com.zennelio.app.menu.MyProfileFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

	@Test
	public void profileShowsSharesTakesAPhotoAndSavesEdits() throws Exception {
		// The new vendor's referral code is what the profile and the share text must show.
		JSONObject vendor = TestSupport.newVendor("404040");
		MyAccountActivity activity = openAccount(vendor);
		TestSupport.openMenuRow(activity, 1);
		waitFor(() -> current(activity) instanceof MyProfileFragment
				&& ((TextView) activity.findViewById(R.id.textFirstName)).getText().toString().equals("Test"));
		assertEquals(vendor.getString("referral_code"), ((TextView) activity.findViewById(R.id.textReferral)).getText().toString());

		activity.findViewById(R.id.buttonShare).performClick();
		// The share click starts a chooser, and the real share intent sits inside it as
		// EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.share_message, vendor.getString("referral_code")), share.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.imageProfileIcon).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// A 100 by 100 solid red bitmap comes back in the "data" extra of a successful result.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageProfileIcon)).getDrawable()).getBitmap();
		// The corner pixel is transparent while the centre keeps the red, so the shown image is
		// masked at its corners rather than drawn as given.
		assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
		assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		// The new photo is also written as profile.png in the app's files directory.
		assertTrue(new File(activity.getFilesDir(), "profile.png").exists());

		// a picked image given by its address, with other extras
		photo.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The shadow content resolver serves the PNG bytes for this Uri, so the app must read the
		// image through its address; the "scale" extra rides along with it.
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked).putExtra("scale", true));
		shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageProfileIcon)).getDrawable()).getBitmap();
		assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

		activity.findViewById(R.id.buttonProceed).performClick();
		waitFor(() -> current(activity) instanceof MyProfileEditFragment
				&& ((TextView) activity.findViewById(R.id.editEmail)).getText().length() > 0);
		View edit = activity.findViewById(R.id.main);
		// A single space counts as empty and is refused with the fill-all-fields message.
		type(edit, R.id.editEmail, " ");
		edit.findViewById(R.id.buttonProceed).performClick();
		assertEquals(activity.getString(R.string.please_fill_all_fields), dialogMessage());
		type(edit, R.id.editEmail, "vendor.example.com");
		edit.findViewById(R.id.buttonProceed).performClick();
		assertEquals(activity.getString(R.string.email_field_have_incorrect_format_), dialogMessage());
		type(edit, R.id.editEmail, "vendor@example.com");
		// A nine-digit mobile is refused by toast, not by dialog.
		type(edit, R.id.editMobileNo, "712345678");
		edit.findViewById(R.id.buttonProceed).performClick();
		assertEquals(activity.getString(R.string.phone_field_have_incorrect_format_), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.editMobileNo, vendor.getString("mobile_no"));
		edit.findViewById(R.id.buttonProceed).performClick();
		waitFor(() -> activity.getString(R.string.profile_has_been_updated_).equals(dialogMessage()));
		// The server's profile row must now hold the new email.
		assertEquals("vendor@example.com", new JSONArray(call("profile", vendor.getString("id"))).getJSONObject(0).getString("email_address"));

		// The success dialog's OK returns to the profile screen, and the close button then leaves
		// it.
		TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Idling the main looper runs the pending fragment change before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current(activity) instanceof MyProfileFragment);
		activity.findViewById(R.id.main).findViewById(R.id.buttonClose).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(current(activity) instanceof MyProfileFragment);
	}
}
