/*
 * Shows a help page in a WebView, picking a bundled HTML file by the device's default language,
 * and closes the screen when its button is pressed.
 */
package com.zenrira.MMI.ContactShare;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.zenrira.MMI.R;

import java.util.Locale;

public class HelpPageActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactshare_help_screen);
		
		    // Get the device's current language
		    String currentLanguage = Locale.getDefault().getLanguage();
		
			// This lookup must follow setContentView, because findViewById searches only the
			// inflated layout.
			WebView webview = (WebView) findViewById(R.id.webview);
			WebSettings settings = webview.getSettings();
			settings.setJavaScriptEnabled(true);
			// Codes are matched exactly, so "fr" loads the French page, and any unmatched code
			// such as "de" falls through to English.
			if(currentLanguage.contentEquals("en")){
				webview.loadUrl("file:///android_asset/Help_English.html");
			}
			else if(currentLanguage.contentEquals("fr")){
				
				webview.loadUrl("file:///android_asset/Help_Fr.html");
			}
			else if(currentLanguage.contentEquals("es")){
				webview.loadUrl("file:///android_asset/Help_Spanish.html");
			}
			else{
				webview.loadUrl("file:///android_asset/Help_English.html");
			}
		
		
	((Button) findViewById(R.id.help_button_go_main)).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Finishing ends this activity, so Back-stack navigation returns to the previous
    			// screen.
    			HelpPageActivity.this.finish();
    		}
    	});
	}
}
