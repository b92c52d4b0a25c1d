/*
 * Screen that shows a remote gallery page in a WebView with a bottom bar of four buttons. Three
 * buttons call page JavaScript to switch the gallery view. The fourth opens the search dialog,
 * whose result this activity receives through onDialogOK. After each page load a per-install UUID
 * is read from shared preferences, created and registered with the server on first use, and passed
 * to the page. The button pressed last is drawn at top offset 5 while the others sit at 20.
 */
package com.cydedor.kokuban;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;
import java.util.UUID;

public class WebViewActivity extends Activity implements SearchDialogCallback {

	private WebViewActivity mActivity;
	
	private WebView webView2;
	private LinearLayout layout;

	private RelativeLayout mLayout;
	
	private ProgressDialog progressDialog;

	private SearchDialog dlg;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        mActivity = this;
        layout = (LinearLayout) findViewById(R.id.layout2);
        // Switches the shared design space to 960 by 640. This must happen before the sizing calls
        // below, which scale against these values.
        Util.SUPPORTSIZEX = 960;
        Util.SUPPORTSIZEY = 640;
        
        Util.setImageSize(this, R.id.container2, Util.SUPPORTSIZEX, Util.SUPPORTSIZEY);
        webView2 = (WebView) findViewById(R.id.webview2);
        // WebViewクライアントの設定
        webView2.setWebViewClient(new WVClient(this, webView2) {
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);

    			SharedPreferences pref = getSharedPreferences(
    					getPackageName(), Context.MODE_PRIVATE);        		
        			// Runs after every page finish, so the id is re-injected on each navigation.
        			String id = pref.getString("uuid", "");
        			
        				// The UUID is saved before setUser runs, so setUser finds it and sends the
        				// same id instead of making a second one.
        				if(id.equals("")){
    					// UUIDの作成
    					UUID uuid = UUID.randomUUID();
    					id = uuid.toString();
    					SharedPreferences.Editor editor = pref.edit();
    					editor.putString("uuid", id);
    					editor.commit();
    					mActivity.setUser();
    				}
        		// A UUID created by this code holds only hex digits and hyphens, so it needs no
        		// escaping inside the quotes.
        		view.loadUrl("javascript:setUserId('"+id+"');");        			
        	}
		});
        
        
        webView2.setWebChromeClient(new WebChromeClient() {
        	@Override
        	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        		// Page alerts become toasts, and confirming the result at once keeps the page's
        		// JavaScript from waiting on an alert dialog.
        		Toast.makeText(WebViewActivity.this, message, Toast.LENGTH_SHORT).show();
        		result.confirm();
        		return true;
        	}
        });
        // JavaScript must be on for the javascript: calls used throughout this activity.
        webView2.getSettings().setJavaScriptEnabled(true);
        webView2.loadUrl(getString(R.string.mpict_url)+"/galleries/");

		// The bar spans the full 960 design width and is 100 high, placed at y 540, so it fills
		// the bottom of the 640-high space.
		Util.setImageSize(this, mLayout = (RelativeLayout)findViewById(R.id.menu2), Util.SUPPORTSIZEX, 100);
		Util.setPosition(this, mLayout, 0, 540);
		
		Button btn = (Button) findViewById(R.id.all);
		btn.setBackgroundResource(R.drawable.i_wv);
		Util.setImageSize(this, btn, 80, 80);
		Util.setPosition(this, btn, 10, 5);		
		
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
        		webView2.loadUrl("javascript:showGallery();");
        		Toast.makeText(WebViewActivity.this, getString(R.string.webview_all), Toast.LENGTH_SHORT).show();
        		
    			// Marks the pressed button by lifting it to y 5 and putting the other three at 20;
    			// the other handlers repeat this with their own button raised.
    			Button btn = (Button) findViewById(R.id.all);
    			Util.setPosition(mActivity, btn, 10, 5);	

    			btn = (Button) findViewById(R.id.good);
    			Util.setPosition(mActivity, btn, 100, 20);	

    			btn = (Button) findViewById(R.id.pickup);
    			Util.setPosition(mActivity, btn, 190, 20);

    			btn = (Button) findViewById(R.id.search);
    			Util.setPosition(mActivity, btn, 280, 20);
			}
		});
		
		btn = (Button) findViewById(R.id.good);
		btn.setBackgroundResource(R.drawable.i_good);
		Util.setImageSize(this, btn, 80, 80);
		Util.setPosition(this, btn, 100, 20);		
		
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
        		webView2.loadUrl("javascript:goodGallery();");
        		Toast.makeText(WebViewActivity.this, getString(R.string.webview_good), Toast.LENGTH_LONG).show();
        		
    			Button btn = (Button) findViewById(R.id.all);
    			Util.setPosition(mActivity, btn, 10, 20);	

    			btn = (Button) findViewById(R.id.good);
    			Util.setPosition(mActivity, btn, 100, 5);	

    			btn = (Button) findViewById(R.id.pickup);
    			Util.setPosition(mActivity, btn, 190, 20);

    			btn = (Button) findViewById(R.id.search);
    			Util.setPosition(mActivity, btn, 280, 20);
			}
		});
		
		btn = (Button) findViewById(R.id.pickup);
		btn.setBackgroundResource(R.drawable.i_pickup);
		Util.setImageSize(this, btn, 80, 80);
		Util.setPosition(this, btn, 190, 20);		
		
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
        		webView2.loadUrl("javascript:pickupGallery();");
        		Toast.makeText(WebViewActivity.this, getString(R.string.webview_pickup), Toast.LENGTH_LONG).show();
        		
    			Button btn = (Button) findViewById(R.id.all);
    			Util.setPosition(mActivity, btn, 10, 20);	

    			btn = (Button) findViewById(R.id.good);
    			Util.setPosition(mActivity, btn, 100, 20);	

    			btn = (Button) findViewById(R.id.pickup);
    			Util.setPosition(mActivity, btn, 190, 5);

    			btn = (Button) findViewById(R.id.search);
    			Util.setPosition(mActivity, btn, 280, 20);
			}
		});
		
		btn = (Button) findViewById(R.id.search);
		btn.setBackgroundResource(R.drawable.i_search);
		Util.setImageSize(this, btn, 80, 80);
		Util.setPosition(this, btn, 280, 20);	

		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Creates a new dialog per tap; the field keeps it so onDialogOK can dismiss it.
				dlg = new SearchDialog(mActivity,mActivity);
				dlg.show();
			}
		});
	}
	
	  /**
	   * Registers this install with the server by posting the UUID, default locale, device model,
	   * saved name and package name to /Firsts. The response handlers are empty, so success and
	   * failure alike are ignored and nothing is retried.
	   */
	  public void setUser() {

			SharedPreferences pref = getSharedPreferences(
					getPackageName(), Context.MODE_PRIVATE);  
			
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			String id = pref.getString("uuid", "");
			// Also creates the UUID if it is missing, so calling setUser on its own still sends a
			// stable id.
			if(id.equals("")){
				// UUIDの作成
				UUID uuid = UUID.randomUUID();
				id = uuid.toString();
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("uuid", id);
				editor.commit();
			}
			String name = pref.getString("name", "");
			
			Locale l = Locale.getDefault();
			String local = l.toString();

			String model = Build.MODEL;
			
			String packageName = getPackageName();
			
			params.put("uuid",id);
			params.put("local",local);
			params.put("model",model);
			params.put("name",name);
			params.put("packageName",packageName);
			
			client.post(getString(R.string.mpict_url)+"/Firsts", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {		
						}

						@Override
						public void onFailure(Throwable error, String data) {
						}
					});
			
	  }
	@Override
	public void onDialogOK(String name, String keyword) {
		// Clears the field after dismissing; a later search tap creates a fresh dialog.
		dlg.dismiss();
		dlg = null;
		
		// 引用符をエスケープしてJavaScriptに渡す
		String safeKeyword = keyword.replace("\\", "\\\\").replace("'", "\\'");
		String safeName = name.replace("\\", "\\\\").replace("'", "\\'");
		// Passes the keyword as the first argument and the name as the second, the reverse of the
		// order the dialog reports them.
		webView2.loadUrl("javascript:showGallery('" + safeKeyword +"', '"+ safeName +"');");
		Toast.makeText(this, getString(R.string.search), Toast.LENGTH_LONG).show();
		
		Button btn = (Button) findViewById(R.id.all);
		Util.setPosition(mActivity, btn, 10, 20);	

		btn = (Button) findViewById(R.id.good);
		Util.setPosition(mActivity, btn, 100, 20);	

		btn = (Button) findViewById(R.id.pickup);
		Util.setPosition(mActivity, btn, 190, 20);

		btn = (Button) findViewById(R.id.search);
		Util.setPosition(mActivity, btn, 280, 5);
	}
}
