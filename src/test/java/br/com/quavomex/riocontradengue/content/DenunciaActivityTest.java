/*
 * Robolectric test of the report-choice screen. Each of its two images must start
 * DenunciarOuAnalisarActivity with a reportType extra. That extra, fed back into the form, must
 * pick the form's title and description: "1" selects the analysis request texts and "2" the focus
 * report texts.
 */
package br.com.quavomex.riocontradengue.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.quavomex.riocontradengue.R;

@RunWith(RobolectricTestRunner.class)
public class DenunciaActivityTest {

	@Test
	public void eachChoiceOpensTheFormWithItsReportType() {
		assertChoice(R.id.analiseImageView, "1", R.string.request_analysis, R.string.request_analysis_message);
		assertChoice(R.id.denunciaImageView, "2", R.string.report_focus, R.string.report_focus_message);
	}

	/**
	 * A fresh DenunciaActivity is built for each call, so getNextStartedActivity can only return
	 * the intent from this click. The form is then built from that same intent, which proves the
	 * reportType extra alone decides the texts it shows.
	 */
	private void assertChoice(int choice, String reportType, int title, int message) {
		Activity denuncia = Robolectric.buildActivity(DenunciaActivity.class).setup().get();
		denuncia.findViewById(choice).performClick();

		Intent form = shadowOf(denuncia).getNextStartedActivity();
		assertEquals(DenunciarOuAnalisarActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(reportType, form.getStringExtra("reportType"));

		Activity opened = Robolectric.buildActivity(DenunciarOuAnalisarActivity.class, form).setup().get();
		assertEquals(opened.getString(title), ((TextView) opened.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals(opened.getString(message),
				((TextView) opened.findViewById(R.id.descriptionTextView)).getText().toString());
	}
}
