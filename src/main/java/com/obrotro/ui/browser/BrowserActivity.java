/*
 * Shows a web page named by the "url" intent extra in a WebView with JavaScript on, under a
 * navigation bar whose title and back label come from intent extras. A page-load listener switches
 * the refresh button between a stop icon and a refresh icon while a page loads. The refresh button
 * reloads the page, and the action button shows a dialog titled with the URL. The hardware back
 * key steps back through the WebView history and closes the activity only when there is no history
 * left. The navigation bar's back button closes it at once.
 */
package com.obrotro.ui.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.obrotro.R;
import com.obrotro.data.model.language.L;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.base.TCActivity;
import com.obrotro.ui.navbar.api.NavigationBarButtonHandler;
import com.obrotro.ui.navbar.api.NavigationUnit;
import com.obrotro.ui.utilities.ActionStackHelper;

public class BrowserActivity extends TCActivity implements
		NavigationBarButtonHandler {
	
	private final static int BROWSER = 0;
	private final static int EMAIL = 1;
	

	/**
	 * Read once from the "url" intent extra in onCreate; it is both the page that is loaded and
	 * the title of the action dialog.
	 */
	String url;
	WebView webView;
	NavigationUnit navBar;
	ImageButton actionButton;
	ImageButton refreshButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		
		((RelativeLayout)findViewById(R.id.bottom_bar)).setBackgroundColor(Color.parseColor( KeyValueStorage.getInstance().getCompanyColors().dark ));
		
		navBar = (NavigationUnit) findViewById(R.id.browser_nav);
		navBar.setButtonHandler(this);

		String title = getIntent().getStringExtra("title");
		String backButtonTitle = getIntent().getStringExtra("backButtonTitle");

		navBar.setTitle(title);
		navBar.setBackButtonTitle(backButtonTitle);

		url = getIntent().getStringExtra("url");
		log(url);
		
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// The load starts before the client is set. Its callbacks still run later on the main
		// thread, after onCreate has assigned refreshButton, so they find it set.
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// Shows the stop icon while a page is loading; the button's click action stays
				// reload either way.
				refreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop));
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				refreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh));
			}
		});
		
		refreshButton = (ImageButton) findViewById(R.id.refresh_button);
		refreshButton.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		
		actionButton = (ImageButton) findViewById(R.id.action_button);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
				builder.setTitle(url);
			    builder.setItems(new CharSequence[] { L.get("tcl_open_in_browser"), L.get("tcl_mail_link"), L.get("tcl_cancel") }, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        }
			    });
			    builder.create().show();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Closes this screen when the shared action stack asks for a return to the main menu, so
		// the screen does not stay open on the way back.
		if (ActionStackHelper.getInstance().shouldGoBackToMainMenu()) {
			finish();
		}
	}

	@Override
	public void navigationBarBackButtonClicked() {
		finish();
	}

	@Override
	public void navigationBarNextButtonClicked() {
	}

	@Override
	public void navigationBarExtraButtonClicked() {
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView's history. For example, after following two links it takes
		// two presses to reach the first page and a third to close. Returning true stops the
		// default back handling.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
		{
			if (webView.canGoBack())
			{
				webView.goBack();
			}
			else
			{
				finish();	
			}
			
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
