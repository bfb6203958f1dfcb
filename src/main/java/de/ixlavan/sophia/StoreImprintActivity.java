package de.ixlavan.sophia;

import android.os.Bundle;

import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.widget.NavigationBar;

/**
 * This activity displays an imprint from an html file.
 * <br/>
 * Intent Extras:
 * <ul>
 * <li>{@link #HTML_URI} The URI of the html file</li>
 * </ul>
 */

public class StoreImprintActivity extends VolumeControlledActivity {

	/**
	 * The Intent extra key for the html file.
	 */
	public static final String HTML_URI = "StoreImprintActivity.htmlURI";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_with_content);

		NavigationBar navigation = (NavigationBar) findViewById(R.id.navigation_bar);
		navigation.getLeftButton().setContentDescription(
				getString(R.string.describe_button_back_to_the_app_settings));
		navigation.setTitle(getString("imprint.nav.title"));

		// On recreation the fragment manager restores the fragment itself; adding it again would
		// add a second copy.
		if (savedInstanceState == null) {
			HTMLFragment htmlFragment = new HTMLFragment();
			Bundle arguments = new Bundle();
			// TODO check for required arguments
			arguments.putString("HTMLFragment.htmlURI",
					getIntent().getStringExtra(HTML_URI));
			htmlFragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_container, htmlFragment).commit();
		}
	}

}
