/*
 * Shows one bare View as its content, with no layout resource and no logic.
 */
package com.elvorio.sqms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

// empty content of the main screen's last menu tab (menuIdx 0); selecting that tab shows the tab bar again
public class BlankActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new View(this));
	}
}
