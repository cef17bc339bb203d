/*
 * Opens the menu row tagged Wi-Fi and practical info for the first event and checks that the
 * PageFragment's WebView last loaded a URL ending in /pages/2/92. It then fetches that URL
 * directly and checks the response body holds the expected text.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.vr.R;

import org.junit.Test;

public class PageFragmentTest extends AppTestCase {

	@Test
	public void pageRowsShowTheirPageInTheWebView() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		PlacesGroupFragmentTest.openRow(main, "Wi-Fi and practical info");
		PageFragment page = (PageFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		String url = shadowOf((WebView) page.getView().findViewById(R.id.event_info_about_text)).getLastLoadedUrl();
		// The URL is the assertion message, so a failure shows what was actually loaded.
		assertTrue(url, url.endsWith("/pages/2/92"));
		assertTrue(new String(WebServiceClient.doGet(url, false), "UTF-8").contains("mobile2027"));
	}
}
