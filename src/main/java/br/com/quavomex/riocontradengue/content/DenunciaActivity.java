/*
 * Shows a screen with two image buttons, and each one opens DenunciarOuAnalisarActivity with a
 * "reportType" extra. The analysis image passes "1" and the report image passes "2". The opened
 * screen uses that value to pick its title and text, and it posts the same value with the form.
 */
package br.com.quavomex.riocontradengue.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import br.com.quavomex.riocontradengue.R;

public class DenunciaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_denuncia);
		
		ImageView analisarImageView = (ImageView) findViewById(R.id.analiseImageView);		
		ImageView denunciarImageView = (ImageView) findViewById(R.id.denunciaImageView);
		
		analisarImageView.setOnClickListener(analisarImageViewListener);
		denunciarImageView.setOnClickListener(denunciarImageViewListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu resource, so the options menu has no items.
		return true;
	}	
	
	View.OnClickListener analisarImageViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(DenunciaActivity.this, DenunciarOuAnalisarActivity.class);
			// The "1" here is the only value the opened screen treats as an analysis request; it
			// treats any other value as a report.
			i.putExtra("reportType","1");
			startActivity(i);			
		}
	};
	
	View.OnClickListener denunciarImageViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(DenunciaActivity.this, DenunciarOuAnalisarActivity.class);
			i.putExtra("reportType","2");
			startActivity(i);
		}
	};

}
