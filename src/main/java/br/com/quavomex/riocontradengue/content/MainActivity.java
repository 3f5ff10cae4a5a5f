/*
 * Main menu screen: it shows the activity_main layout and makes the report image open
 * DenunciaActivity.
 */
package br.com.quavomex.riocontradengue.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import br.com.quavomex.riocontradengue.R;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ImageView menuDenunciaImageView = (ImageView) findViewById(R.id.menuDenunciaImageView);
		menuDenunciaImageView.setOnClickListener(menuDenunciaImageViewListener);
	}

	/**
	 * Instance field initializers run when the activity is constructed, before onCreate, so this
	 * listener already exists when onCreate attaches it. Using MainActivity.this as the intent
	 * context is needed because a plain this would be the anonymous listener.
	 */
	View.OnClickListener menuDenunciaImageViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(MainActivity.this, DenunciaActivity.class));
		}
	};

}
