/*
 * WebView client that lets the WebView load http and https pages itself and hands market links to
 * an external activity. It turns batu links into a delete confirmation and swallows every other
 * scheme. It shows one spinner dialog per page load and removes it when the page finishes or
 * fails. Deleting runs JavaScript in the WebView passed to the two-argument constructor, so that
 * constructor must be used for batu links.
 */
package com.cydedor.kokuban;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WVClient extends WebViewClient {

	private WebViewActivity webViewAct = null;
	private WebView webView = null;
	
	private long mFirstTime;
	
	private String mId;
	
	private ProgressDialog progressDialog = null;

	public WVClient() {
	}

	public WVClient(WebViewActivity webViewAct) {
		this.webViewAct = webViewAct;
	}
	public WVClient(WebViewActivity webViewAct,WebView webViewFull) {
		this.webViewAct = webViewAct;
		this.webView = webViewFull;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http:") || url.startsWith("https:")) {
			return false;
		}
		// GooglePlayへのリンクの場合
		if (url.startsWith("market:")) {
			linkGooglePlay(url);
			return true;
		}
		if (url.startsWith("batu:")) {
			try{
				String str = Uri.parse(url).getHost();
				int post = Integer.parseInt(str);
				checkDelete(Integer.toString(post));
			}catch(Exception e){
				
			};
		}
		return true;
	}
	
	private void disimissDialog(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// The null check keeps repeated page starts from stacking dialogs, so only one is shown
		// until it is dismissed.
		if(progressDialog == null){
			progressDialog = new ProgressDialog(webViewAct);
			progressDialog.setTitle(view.getContext().getString(R.string.communication));
			progressDialog.setMessage(view.getContext().getString(R.string.loading));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		if(progressDialog != null){
			disimissDialog();
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if(progressDialog != null){
			disimissDialog();
		}
			Toast.makeText(view.getContext(), "err!", Toast.LENGTH_LONG).show();
	}
	

	private void linkGooglePlay(String url) {
		long current = SystemClock.elapsedRealtime();
		// One-second debounce with mFirstTime starting at 0. A tap at 5000 ms opens the link, and
		// a tap at 5800 ms is ignored because 6000 is not below 5800.
		if (mFirstTime + 1000 < current) {
			mFirstTime = current;
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			webViewAct.startActivity(intent);
		}
	}
	
	public void checkDelete(String id){
		// Stored in a field so the Yes listener reads it when pressed.
		mId = id;
		// DeleteQ 
		new AlertDialog.Builder(webViewAct)
				.setTitle(webViewAct.getString(R.string.delete_q))
				.setPositiveButton(webViewAct.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								webView.loadUrl("javascript:deleteGallery('"
										+ mId + "');");
							}
						})
				.setNegativeButton(webViewAct.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}
}
