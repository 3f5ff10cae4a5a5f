/*
 * Robolectric tests of the report form. They cover the two location options and the photo picker.
 * The static helpers openForm, setGps and locate are also used by SendReportTest to prepare a
 * form. The tests read the activity's package-visible fields locationOption, lat, lng and
 * choosedPhoto directly. Across these tests locationOption is "1" for the typed address and "2"
 * for the GPS fix. In every case picture results come back through the chooser intent that the
 * form itself started.
 */
package br.com.quavomex.riocontradengue.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.quavomex.riocontradengue.R;
import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class DenunciarOuAnalisarActivityTest {

	/**
	 * setup() takes the activity through create, start and resume, so its views and listeners are
	 * live when the form is returned.
	 */
	static DenunciarOuAnalisarActivity openForm(String reportType) {
		Intent i = new Intent().putExtra("reportType", reportType);
		return Robolectric.buildActivity(DenunciarOuAnalisarActivity.class, i).setup().get();
	}

	/**
	 * Only the GPS provider of the shadow LocationManager is switched, and that is the provider
	 * the form's enabled check is tested against here.
	 */
	static void setGps(DenunciarOuAnalisarActivity form, boolean enabled) {
		shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
	}

	/**
	 * Sends a GPS fix through the shadow LocationManager. The main looper is then idled so the
	 * form's location callback has run and updated the views before the caller asserts.
	 */
	static void locate(DenunciarOuAnalisarActivity form, double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String status(DenunciarOuAnalisarActivity form) {
		return ((TextView) form.findViewById(R.id.locatingStatusTextView)).getText().toString();
	}

	@Test
	public void gpsOffAlertsAndGoesBackToTheAddress() {
		DenunciarOuAnalisarActivity form = openForm("2");
		setGps(form, false);
		form.findViewById(R.id.myLocationRadioButton).performClick();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(form.getString(R.string.error_gps_disabled_message), shadowOf(alert).getMessage().toString());
		assertEquals(R.id.infoAddressRadioButton, ((RadioGroup) form.findViewById(R.id.locationRadioGroup)).getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, form.findViewById(R.id.addressEditText).getVisibility());
		assertEquals("1", form.locationOption);

		// Alert button clicks reach their listener through a handler message, so the looper is
		// idled before checking that the location settings screen was requested.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());
	}

	@Test
	public void gpsOnWaitsForOneFixThenAddressOptionRestoresTheForm() {
		DenunciarOuAnalisarActivity form = openForm("2");
		setGps(form, true);
		View send = form.findViewById(R.id.sendButton);
		form.findViewById(R.id.myLocationRadioButton).performClick();

		assertEquals(form.getString(R.string.wait_locating), status(form));
		assertFalse(send.isEnabled());
		assertEquals(View.GONE, form.findViewById(R.id.addressEditText).getVisibility());
		assertEquals("2", form.locationOption);

		locate(form, -22.9, -43.2);
		assertEquals(form.getString(R.string.located), status(form));
		assertTrue(send.isEnabled());
		assertEquals("-22.9", form.lat);
		assertEquals("-43.2", form.lng);

		form.findViewById(R.id.infoAddressRadioButton).performClick();
		assertEquals("", status(form));
		assertEquals(View.VISIBLE, form.findViewById(R.id.addressEditText).getVisibility());
		assertEquals("1", form.locationOption);
	}

	private static Intent choosePicture(DenunciarOuAnalisarActivity form) {
		form.findViewById(R.id.selectPictureButton).performClick();
		Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		return chooser;
	}

	/**
	 * The preview has the same 80 by 80 size for a 640 by 480 camera shot and for a 300 by 200
	 * gallery image, so the source size does not carry into the preview.
	 */
	private static void assertPreview(DenunciarOuAnalisarActivity form) {
		Bitmap preview = ((BitmapDrawable) ((ImageView) form.findViewById(R.id.previewPhotoImageView)).getDrawable()).getBitmap();
		assertArrayEquals(new int[] { 80, 80 }, new int[] { preview.getWidth(), preview.getHeight() });
	}

	@Test
	public void photoFromCameraOrGalleryIsKeptAndPreviewed() throws Exception {
		DenunciarOuAnalisarActivity form = openForm("1");
		Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		// A camera result carries its Bitmap in the "data" extra, and the form keeps that very
		// object as choosedPhoto.
		shadowOf(form).receiveResult(choosePicture(form), Activity.RESULT_OK, new Intent().putExtra("data", shot));
		assertEquals(shot, form.choosedPhoto);
		assertPreview(form);

		form = openForm("1");
		// The gallery case needs a real image file. The form resolves the picked URI to a file
		// path through the media provider and decodes that file.
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// MediaStoreProvider is registered under the "media" authority. The insert then returns a
		// content URI whose query gives back the temp file's path in the DATA column.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
		Uri picked = form.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The decoded photo keeps its full 300 by 200 size. Only the preview is scaled.
		shadowOf(form).receiveResult(choosePicture(form), Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new int[] { 300, 200 }, new int[] { form.choosedPhoto.getWidth(), form.choosedPhoto.getHeight() });
		assertPreview(form);

		// a result that holds no image: no photo, no preview
		shadowOf(form).receiveResult(choosePicture(form), Activity.RESULT_OK, new Intent().putExtra("note", ""));
		// A result without a "data" extra or a URI resets choosedPhoto to null. The preview
		// drawable stays in place but now holds a null bitmap.
		assertNull(form.choosedPhoto);
		assertNull(((BitmapDrawable) ((ImageView) form.findViewById(R.id.previewPhotoImageView)).getDrawable()).getBitmap());
	}
}
