/*
 * Shows a title-less screen whose text is a header string joined to a body string, with two
 * buttons that each just close the screen by calling finish(); launchApp opens a URL through an
 * ACTION_VIEW intent and does nothing when no app can handle it.
 */
package llc.auroraappdesign.wotd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class BuyApp extends Activity {

	@Override
	protected void onCreate(Bundle arg) {
		super.onCreate(arg);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buy_app);
		Button purchase = (Button) findViewById(R.id.buy_app_purchase_button);
		purchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button later = (Button) findViewById(R.id.buy_app_later_button);
		later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// set text
		String headerText = getResources().getString(R.string.buy_app_header_text);
		String mainText = getResources().getString(R.string.buy_app_text);
		// Joined with no separator, so any space or line break between header and body must be
		// inside the resources.
		String finalText = headerText + mainText;
		// set text in view
		TextView text = (TextView) findViewById(R.id.buy_app_text_view);
		text.setText(finalText);

	}

	private void launchApp(String url) {
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		try {
			startActivity(i);
		} catch (ActivityNotFoundException anf) {
			;
		}
	}
}
