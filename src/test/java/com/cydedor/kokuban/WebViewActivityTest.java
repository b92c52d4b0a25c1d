/*
 * Starts MainActivity, clicks its gallery button, and builds WebViewActivity from the very intent
 * that click started. The test then drives the activity's WebViewClient and WebChromeClient by
 * hand and reads the last URL loaded into the shadow WebView. Menu buttons and the search dialog
 * are checked through the javascript: URLs they load and the top margins of the four menu buttons.
 * The registration request sent when a page finishes goes to RecordingServer, and
 * RecordingServer.await pumps the main looper until it arrives.
 */
package com.cydedor.kokuban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gallery screen's jobs, on WebViewActivity as the drawing screen's gallery button starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land-xhdpi")
public class WebViewActivityTest {
	WebViewActivity activity;
	WebView web;
	WebViewClient client;

	@Before
	public void open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.wv).performClick();
		Intent gallery = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), gallery.getComponent().getClassName());
		// The drawing screen's storage permission request is the host's to answer.
		shadowOf(main).clearNextStartedActivities();
		// Building from the started intent keeps whatever extras MainActivity put into it.
		activity = Robolectric.buildActivity(WebViewActivity.class, gallery).setup().get();
		web = activity.findViewById(R.id.webview2);
		client = shadowOf(web).getWebViewClient();
	}

	String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	int top(int id) {
		return ((RelativeLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).topMargin;
	}

	/** The chosen button is raised to y 5, the others stay at y 20. */
	void assertRaised(int chosen) {
		for (int id : new int[] { R.id.all, R.id.good, R.id.pickup, R.id.search }) {
			// Both margins go through Util.getDisplayY, just as the activity converts them.
			assertEquals(Util.getDisplayY(activity, id == chosen ? 5 : 20), top(id));
		}
	}

	@Test
	public void pageLoadRegistersTheUserOnceAndPassesTheId() throws Exception {
		String galleries = activity.getString(R.string.mpict_url) + "/galleries/";
		assertEquals(galleries, loaded());
		try (RecordingServer server = new RecordingServer(activity, 200)) {
			// The first finished load posts a /Firsts registration with the stored uuid, package,
			// model and locale, then passes that uuid to the page through setUserId.
			client.onPageFinished(web, galleries);
			RecordingServer.await(() -> server.requests.size() == 1);
			String uuid = activity.getSharedPreferences(activity.getPackageName(), 0).getString("uuid", "");
			assertEquals("javascript:setUserId('" + uuid + "');", loaded());
			String first = server.requests.get(0);
			assertTrue(first.startsWith("/Firsts ") && first.contains("uuid=" + uuid));
			assertTrue(first.contains("packageName=com.cydedor.kokuban") && first.contains("model=") && first.contains("local="));
			// A second finished load sends nothing new; the 500 ms pause gives any stray request
			// time to reach the server.
			client.onPageFinished(web, galleries);
			Thread.sleep(500);
			assertEquals(1, server.requests.size());
			assertEquals("javascript:setUserId('" + uuid + "');", loaded());
		}
	}

	@Test
	public void menuButtonsCallThePageAndRaiseTheChoice() {
		// Each button loads its page function and raises itself; the good and all buttons also
		// show a toast.
		activity.findViewById(R.id.good).performClick();
		assertEquals("javascript:goodGallery();", loaded());
		assertEquals(activity.getString(R.string.webview_good), ShadowToast.getTextOfLatestToast());
		assertRaised(R.id.good);
		activity.findViewById(R.id.pickup).performClick();
		assertEquals("javascript:pickupGallery();", loaded());
		assertRaised(R.id.pickup);
		activity.findViewById(R.id.all).performClick();
		assertEquals("javascript:showGallery();", loaded());
		assertEquals(activity.getString(R.string.webview_all), ShadowToast.getTextOfLatestToast());
		assertRaised(R.id.all);
	}

	@Test
	public void searchEscapesQuotesAndCancelCloses() {
		activity.findViewById(R.id.search).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.eKeyName)).setText("O'Neil");
		((EditText) search.findViewById(R.id.eKeyword)).setText("a\\b");
		search.findViewById(R.id.buttonOK).performClick();
		// The keyword comes first and the name second; the backslash is doubled and the quote
		// escaped so both stay inside the JavaScript string literals.
		assertEquals("javascript:showGallery('a\\\\b', 'O\\'Neil');", loaded());
		assertFalse(search.isShowing());
		assertRaised(R.id.search);

		activity.findViewById(R.id.search).performClick();
		search = ShadowDialog.getLatestDialog();
		search.findViewById(R.id.buttonCancel).performClick();
		assertFalse(search.isShowing());
	}

	@Test
	public void linksStayOpenTheStoreOrAskToDelete() {
		// Returning false lets the WebView load http and https links itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://localhost/a"));
		assertFalse(client.shouldOverrideUrlLoading(web, "https://localhost/a"));

		// The host's clock: a device has been up for more than the one second that drops taps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
		assertEquals(Uri.parse("market://details?id=x"), shadowOf(activity).getNextStartedActivity().getData());
		// A second tap at the same moment on the clock starts nothing.
		client.shouldOverrideUrlLoading(web, "market://details?id=x");
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A batu link whose id is not numeric shows no alert; a numeric id asks delete_q, and the
		// positive button loads deleteGallery with that id.
		client.shouldOverrideUrlLoading(web, "batu://abc");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(client.shouldOverrideUrlLoading(web, "batu://12"));
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.delete_q), shadowOf(delete).getTitle().toString());
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:deleteGallery('12');", loaded());
	}

	@Test
	public void progressShowsWhileLoadingAndErrorsAndAlertsToast() {
		// Starting a page shows the progress dialog; finishing hides it, and an error hides it too
		// and toasts "err!".
		client.onPageStarted(web, "http://localhost/", null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		client.onPageFinished(web, "http://localhost/");
		assertFalse(progress.isShowing());

		client.onPageStarted(web, "http://localhost/", null);
		progress = ShadowDialog.getLatestDialog();
		client.onReceivedError(web, -2, "failed", "http://localhost/");
		assertFalse(progress.isShowing());
		assertEquals("err!", ShadowToast.getTextOfLatestToast());

		boolean[] confirmed = { false };
		// The receiver records the confirmation, proving onJsAlert both shows the message as a
		// toast and confirms the result.
		JsResult result = new JsResult(done -> confirmed[0] = true);
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "http://localhost/", "Deleted", result));
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(confirmed[0]);
	}
}
