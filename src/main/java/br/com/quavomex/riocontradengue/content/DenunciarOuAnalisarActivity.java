/*
 * Collects a report form and posts it as URL-encoded form data from a background task: contact
 * fields, an optional photo, and either a typed address or a one-shot GPS fix. onCreate reads the
 * "reportType" extra and wires the listeners. The radio group listener sets locationOption to "1"
 * for a typed address or "2" for GPS. For GPS it also blocks sending until singleLocationListener
 * stores lat and lng. onActivityResult decodes the chosen picture into choosedPhoto, which
 * sendReport later shrinks and Base64-encodes; on an HTTP 200 reply the task opens MainActivity
 * and finishes this screen.
 */
package br.com.quavomex.riocontradengue.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.quavomex.riocontradengue.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class DenunciarOuAnalisarActivity extends Activity {

	/**
	 * Request code passed to startActivityForResult and checked in onActivityResult to recognise
	 * the picture chooser's result.
	 */
	private static final int SELECT_PICTURE = 1;
	EditText nameEditText;
	EditText emailEditText;
	EditText telephoneEditText;
	EditText addressEditText;
	ImageView previewPhotoImageView;
	Button sendButton;
	TextView locatingStatusTextView;
	Location lastLocation;
	RadioGroup locationRadioGroup;
	/**
	 * Stays null until a picture is picked; while it is null, sendReport posts an empty "picture"
	 * field.
	 */
	Bitmap choosedPhoto = null;
	/**
	 * Starts at "1", so the send check requires the address field until the GPS option is chosen.
	 */
	String locationOption = "1";
	/**
	 * Stay "0" until a GPS fix arrives. Choosing the address option does not reset them, so a
	 * later report still posts the last fix.
	 */
	String lat = "0";
	String lng = "0";
	String reportType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_denunciar_analisar);

		// The same string is posted as the "reportType" field, and any value other than "1" takes
		// the report branch below.
		reportType = getIntent().getExtras().getString("reportType");

		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		TextView descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);

		if (reportType.equals("1")) {
			titleTextView.setText(getResources().getString(
					R.string.request_analysis));
			descriptionTextView.setText(getResources().getString(
					R.string.request_analysis_message));
		} else {
			titleTextView.setText(getResources().getString(
					R.string.report_focus));
			descriptionTextView.setText(getResources().getString(
					R.string.report_focus_message));
		}

		Button selectPictureButton = (Button) findViewById(R.id.selectPictureButton);
		sendButton = (Button) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(sendButtonListener);
		selectPictureButton.setOnClickListener(selectPictureButtonListener);
		previewPhotoImageView = (ImageView) findViewById(R.id.previewPhotoImageView);
		locationRadioGroup = (RadioGroup) findViewById(R.id.locationRadioGroup);
		locationRadioGroup.setOnCheckedChangeListener(locationRadioGroupListener);
		nameEditText = (EditText) findViewById(R.id.nameEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		telephoneEditText = (EditText) findViewById(R.id.telephoneEditText);
		addressEditText = (EditText) findViewById(R.id.addressEditText);
		locatingStatusTextView = (TextView) findViewById(R.id.locatingStatusTextView);

		LinearLayout formLinearLayout = (LinearLayout) findViewById(R.id.formLinearLayout);
		formLinearLayout.requestFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LocationManager) getSystemService(LOCATION_SERVICE))
				.removeUpdates(singleLocationListener);
	}

	public boolean checkGpsStatus() {
		// Checks only the GPS provider, the same provider the listener below requests.
		boolean status = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return status;
	}

	RadioGroup.OnCheckedChangeListener locationRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.myLocationRadioButton:
				// When GPS is off, the code shows the alert and checks the address button, which
				// calls this listener again through the address case and resets the state there.
				if (checkGpsStatus()) {
					locationOption = "2";
					addressEditText.setVisibility(View.GONE);
					// Sending stays disabled until onLocationChanged receives a fix for this
					// request and enables the button again.
					sendButton.setEnabled(false);
					locatingStatusTextView.setText(getResources().getString(
							R.string.wait_locating));
					LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
					// Delivers at most one fix; the null Looper makes the callback run on the
					// calling thread's looper, here the main thread.
					lm.requestSingleUpdate(LocationManager.GPS_PROVIDER,
							singleLocationListener, null);
				} else {
					showGpsErrorAlert();
					group.check(R.id.infoAddressRadioButton);
				}
				break;
			case R.id.infoAddressRadioButton:
				addressEditText.setVisibility(View.VISIBLE);
				((LocationManager) getSystemService(LOCATION_SERVICE))
						.removeUpdates(singleLocationListener);
				locatingStatusTextView.setText("");
				sendButton.setEnabled(true);
				locationOption = "1";
				break;
			}
		}
	};

	LocationListener singleLocationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onLocationChanged(Location location) {
			// Runs on the main thread because the request was made there, so it can update the
			// views directly.
			lastLocation = location;
			lat = String.valueOf(lastLocation.getLatitude());
			lng = String.valueOf(lastLocation.getLongitude());
			locatingStatusTextView.setText(getResources().getString(
					R.string.located));
			sendButton.setEnabled(true);
		}
	};

	public void showGpsErrorAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(getResources().getDrawable(
				android.R.drawable.ic_dialog_alert));
		builder.setTitle(getResources().getString(
				R.string.error_gps_disabled_title));
		builder.setMessage(getResources().getString(
				R.string.error_gps_disabled_message));
		builder.setPositiveButton(
				getResources().getString(R.string.error_gps_disabled_positive),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// Opens the system location settings. The radio group has already been
						// switched back to the address option, so the user must choose GPS again
						// after returning.
						startActivity(intent);
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.back), null);
		// The dialog cannot be cancelled, so it closes only through one of its two buttons.
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
	}

	View.OnClickListener sendButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Rejects the form when all three contact fields are empty, or when the address option
			// is active and the address is empty. Example: only the email filled and GPS chosen
			// passes the check.
			if ((String.valueOf(nameEditText.getText()).isEmpty() && String
					.valueOf(emailEditText.getText()).isEmpty() && String
						.valueOf(telephoneEditText.getText()).isEmpty())
					|| (locationOption.equals("1") && String.valueOf(
							addressEditText.getText()).isEmpty())) {
				Toast.makeText(
						DenunciarOuAnalisarActivity.this,
						getResources().getString(R.string.error_fill_whole_form),
						Toast.LENGTH_LONG).show();
			} else {
				// Creates a new task on each click, because an AsyncTask instance can be executed
				// only once.
				new sendReport(DenunciarOuAnalisarActivity.this).execute();
			}
		}

	};

	View.OnClickListener selectPictureButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent pickIntent = new Intent();
			pickIntent.setType("image/*");
			pickIntent.setAction(Intent.ACTION_GET_CONTENT);

			Intent takePhotoIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			String pickTitle = getResources().getString(
					R.string.select_picture);
			Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);

			// Adds camera capture as an extra entry next to the gallery pickers, so both sources
			// return under the same request code.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					new Intent[] { takePhotoIntent });

			startActivityForResult(chooserIntent, SELECT_PICTURE);
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null) {
			// A camera capture started without an output URI returns no data URI, only a small
			// thumbnail bitmap in the "data" extra; a gallery pick returns a content URI instead.
			if (data.getData() == null) {
				choosedPhoto = (Bitmap) data.getExtras().get("data");
			} else {
				Uri _uri = data.getData();

				// Resolves the content URI to a file path through the MediaStore DATA column, then
				// decodes the full file.
				Cursor cursor = getContentResolver().query(_uri,
						new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
						null, null, null);
				cursor.moveToFirst();
				String imageFilePath = cursor.getString(0);
				cursor.close();
				choosedPhoto = BitmapFactory.decodeFile(imageFilePath);
			}
			// The preview is an 80x80 copy, while choosedPhoto keeps the full bitmap for sending;
			// a failed decode leaves both null.
			Bitmap PreviewPhoto = choosedPhoto == null ? null : Bitmap.createScaledBitmap(choosedPhoto, 80,
					80, false);
			previewPhotoImageView.setImageBitmap(PreviewPhoto);
		}
	}

	/**
	 * doInBackground runs on a worker thread and reads the activity's fields and views directly.
	 * onPreExecute and onPostExecute run on the main thread before and after it.
	 */
	class sendReport extends AsyncTask<Void, Void, JSONArray> {

		private String encodedPicture = "";
		private ProgressDialog loadingDialog;
		private Context ctx;
		/**
		 * Set only when the reply status is 200; it controls both reading the body and which toast
		 * onPostExecute shows.
		 */
		private boolean successful = false;

		public sendReport(Context context) {
			this.ctx = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = ProgressDialog
					.show(ctx, ctx
							.getResources()
							.getString(R.string.loadingDialog_title), ctx
							.getResources().getString(
									R.string.loadingDialog_message), true);
		}

		/**
		 * Takes height before width and scales each axis by target over source through a Matrix;
		 * for example, 1600x1200 to 800x600 gives 0.5 on both axes.
		 */
		public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
			int width = bm.getWidth();
			int height = bm.getHeight();
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			Matrix matrix = new Matrix();

			matrix.postScale(scaleWidth, scaleHeight);

			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, false);

			return resizedBitmap;
		}

		public String encodeTobase64(Bitmap image) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Compresses to JPEG at quality 60. DEFAULT Base64 flags insert line breaks, which the
			// form entity then URL-encodes.
			image.compress(Bitmap.CompressFormat.JPEG, 60, bos);

			byte[] encodedImage = Base64.encode(bos.toByteArray(),
					android.util.Base64.DEFAULT);
			return new String(encodedImage);
		}

		@Override
		protected JSONArray doInBackground(Void... params) {

			String response = null;
			if (choosedPhoto != null) {
				int w = choosedPhoto.getWidth();
				int h = choosedPhoto.getHeight();

				// Halves both sides together until neither is over 800, which keeps the aspect
				// ratio up to integer rounding. Example: 3264x2448 becomes 1632x1224, then
				// 816x612, then 408x306.
				if (w > 800 || h > 800) {
					while (w > 800 || h > 800) {
						h = h / 2;
						w = w / 2;
					}
					// Passes h first to match getResizedBitmap's height-then-width parameter
					// order.
					choosedPhoto = getResizedBitmap(choosedPhoto, h, w);
				}

				encodedPicture = encodeTobase64(choosedPhoto);
				Log.e("LOOK", encodedPicture);
			}

			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			String deviceId = telephonyManager.getDeviceId();

			String url = "https://reports.example/riocontradengue/webservice.php?method=addReport";
			InputStream is = null;

			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				// Adds each field as a form pair; lat and lng stay "0" unless a GPS fix arrived.
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("name", String
						.valueOf(nameEditText.getText())));
				nameValuePairs.add(new BasicNameValuePair("email", String
						.valueOf(emailEditText.getText())));
				nameValuePairs.add(new BasicNameValuePair("telephone", String
						.valueOf(telephoneEditText.getText())));
				nameValuePairs
						.add(new BasicNameValuePair("picture", encodedPicture));
				nameValuePairs.add(new BasicNameValuePair("locationOption",
						locationOption));
				nameValuePairs.add(new BasicNameValuePair("address", String
						.valueOf(addressEditText.getText())));
				nameValuePairs.add(new BasicNameValuePair("lat", lat));
				nameValuePairs.add(new BasicNameValuePair("lng", lng));
				nameValuePairs.add(new BasicNameValuePair("imei", deviceId));
				nameValuePairs
						.add(new BasicNameValuePair("reportType", reportType));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response1 = httpclient.execute(httppost);
				HttpEntity entity = response1.getEntity();
				is = entity.getContent();

				// If execute throws, successful stays false, so the body read below is skipped and
				// onPostExecute shows the error toast; a status other than 200 has the same
				// effect.
				successful = response1.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
			} catch (Exception e) {
				Log.e("log_tag", "Erro http " + e.toString());
			}

			if (successful) {
				try {
					// Reads the body as ISO-8859-1, one line at a time, and appends a newline
					// after each line.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;

					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					response = sb.toString();
				} catch (Exception e) {
					Log.e("log_tag", "Erro convers\u00e3o " + e.toString());
				}
			}
			// The result is always null; onPostExecute decides what to show only from the
			// successful field.
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// Closes the dialog opened in onPreExecute, whatever the outcome.
			loadingDialog.dismiss();
			if (!successful) {
				Toast.makeText(ctx, getResources().getString(R.string.error_send),
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(
					ctx,
					getResources().getString(R.string.sent_successful),
					Toast.LENGTH_LONG).show();
			// ctx is this activity, as passed by the send listener, so the cast below holds and
			// finish closes the form screen.
			Intent intent = new Intent(ctx, MainActivity.class);
			ctx.startActivity(intent);
			((Activity) ctx).finish();
		}
	}
}
