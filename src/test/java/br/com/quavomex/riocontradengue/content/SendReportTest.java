/*
 * Robolectric tests of sending a report to a local ReportsWebService on port 443. That service
 * keeps each posted form as a name-to-value map in reports. A successful send shows a progress
 * dialog, posts once, toasts success, starts MainActivity and finishes the form. A failed post and
 * an incomplete form both leave the form open. Because the post completes off the main thread, the
 * tests poll: they sleep briefly, then idle the main looper so results posted back to it are run.
 */
package br.com.quavomex.riocontradengue.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.quavomex.riocontradengue.R;
import stubs.ReportsWebService;

@RunWith(RobolectricTestRunner.class)
public class SendReportTest {

	private ReportsWebService service;

	/**
	 * A new service is started for each test and stopped after it, so reports only ever holds the
	 * current test's posts.
	 */
	@Before
	public void startService() throws Exception {
		service = new ReportsWebService(443);
	}

	@After
	public void stopService() {
		service.stop();
	}

	private static void type(DenunciarOuAnalisarActivity form, int field, String text) {
		((EditText) form.findViewById(field)).setText(text);
	}

	private Map<String, String> send(DenunciarOuAnalisarActivity form) throws InterruptedException {
		form.findViewById(R.id.sendButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Up to 500 rounds of 20 ms, about 10 seconds, are allowed for the post to finish and the
		// form to finish itself.
		for (int i = 0; i < 500 && !form.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, service.reports.size());
		assertEquals(form.getString(R.string.sent_successful), ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		assertTrue(form.isFinishing());
		return service.reports.get(0);
	}

	@Test
	public void completeReportWithAddressAndLargePhotoReachesTheService() throws Exception {
		DenunciarOuAnalisarActivity form = DenunciarOuAnalisarActivityTest.openForm("2");
		type(form, R.id.nameEditText, "Maria da Silva");
		type(form, R.id.emailEditText, "maria@example.com");
		type(form, R.id.telephoneEditText, "21 99999-0000");
		type(form, R.id.addressEditText, "Rua São Clemente, 100");
		form.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("data",
				Bitmap.createBitmap(1800, 1700, Bitmap.Config.ARGB_8888)));

		Map<String, String> report = send(form);
		assertEquals("Maria da Silva", report.get("name"));
		assertEquals("maria@example.com", report.get("email"));
		assertEquals("21 99999-0000", report.get("telephone"));
		assertEquals("Rua São Clemente, 100", report.get("address"));
		assertEquals("1", report.get("locationOption"));
		// Under the address option, lat and lng are sent as "0".
		assertEquals("0", report.get("lat"));
		assertEquals("0", report.get("lng"));
		assertEquals("2", report.get("reportType"));
		// The first two bytes are the JPEG start-of-image marker, which shows the picture is
		// re-encoded as JPEG and not sent as the raw bitmap.
		byte[] jpeg = Base64.decode(report.get("picture"), Base64.DEFAULT);
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		BufferedImage sent = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(450, sent.getWidth());
		assertEquals(425, sent.getHeight());
	}

	@Test
	public void gpsReportSendsTheFix() throws Exception {
		DenunciarOuAnalisarActivity form = DenunciarOuAnalisarActivityTest.openForm("1");
		type(form, R.id.emailEditText, "maria@example.com");
		DenunciarOuAnalisarActivityTest.setGps(form, true);
		form.findViewById(R.id.myLocationRadioButton).performClick();
		DenunciarOuAnalisarActivityTest.locate(form, -22.95, -43.21);

		Map<String, String> report = send(form);
		assertEquals("2", report.get("locationOption"));
		assertEquals("-22.95", report.get("lat"));
		assertEquals("-43.21", report.get("lng"));
		assertEquals("1", report.get("reportType"));
		assertEquals("", report.get("picture"));
	}

	@Test
	public void failedPostKeepsTheForm() throws Exception {
		// The service is stopped before the form opens, so the post cannot connect. The loop then
		// waits only until the progress dialog is dismissed.
		service.stop();
		DenunciarOuAnalisarActivity form = DenunciarOuAnalisarActivityTest.openForm("2");
		type(form, R.id.nameEditText, "Maria");
		type(form, R.id.addressEditText, "Rua São Clemente, 100");
		form.findViewById(R.id.sendButton).performClick();
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(form.getString(R.string.error_send), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());
		assertFalse(form.isFinishing());
	}

	@Test
	public void incompleteFormIsNotSent() throws Exception {
		// no contact at all; then the address option with an empty address
		for (int filled : new int[] { R.id.addressEditText, R.id.nameEditText }) {
			// The toast shadow is reset on each pass, so the error read after the click comes from
			// this pass's form.
			ShadowToast.reset();
			DenunciarOuAnalisarActivity form = DenunciarOuAnalisarActivityTest.openForm("2");
			type(form, filled, "Maria");
			form.findViewById(R.id.sendButton).performClick();
			assertEquals(form.getString(R.string.error_fill_whole_form), ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
			assertNull(shadowOf(form).getNextStartedActivity());
		}
		// The pause gives any post that wrongly started time to arrive before the check that the
		// service received nothing.
		Thread.sleep(200);
		assertEquals(0, service.reports.size());
	}
}
