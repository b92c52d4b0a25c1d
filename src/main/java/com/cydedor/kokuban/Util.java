/*
 * Static helpers that lay out views in a fixed design space scaled to the real screen, convert
 * between pixels and dp, look up resources by name and release views. Positions and sizes are
 * given in units of SUPPORTSIZEX by SUPPORTSIZEY and multiplied by the display-to-design ratio.
 * Those two fields must therefore be set before any sizing call.
 */
package com.cydedor.kokuban;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class Util {

	// ContentSize
	public static int SUPPORTSIZEX = 640;
	/**
	 * These are non-final and shared by every caller, so changing them alters every later scaling
	 * result.
	 */
	public static int SUPPORTSIZEY = 960;

	// View
	public static void cleanView(View view) {
		view.setBackgroundDrawable(null);
	}

	public static void cleanImageView(ImageView image) {
		image.setImageDrawable(null);
		Util.cleanView(image);
	}

	public static void cleanWebView(WebView wv) {
		wv.stopLoading();
		wv.setWebChromeClient(null);
		wv.setWebViewClient(null);
		wv.clearCache(true);
		wv.destroy();
		Util.cleanView(wv);
	}

	/**
	 * Cleans only direct children; grandchildren inside nested groups are left untouched.
	 */
	public static void cleanViewGroup(ViewGroup vg) {
		int num = vg.getChildCount();
		View target;
		for (int i = 0; i < num; i++) {
			target = vg.getChildAt(i);
			if (target instanceof ImageView) {
				Util.cleanImageView((ImageView) target);
			} else if (target instanceof WebView) {
				Util.cleanWebView((WebView) target);
			} else {
				Util.cleanView(target);
			}
		}
		Util.cleanView(vg);
	}

	static public int getDisplayX(Context context, int x) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		// Scales by the width ratio: a 1920 px wide display with SUPPORTSIZEX 960 turns x=80 into
		// 160. The result is truncated toward zero.
		return (int) (x * ((float) disp.getWidth() / (float) SUPPORTSIZEX));
	}

	static public int getDisplayY(Context context, int y) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		return (int) (y * ((float) disp.getHeight() / (float) SUPPORTSIZEY));
	}

	static public int getDispalayWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		return disp.getWidth();
	}

	static public int getDispalayHeight(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		return disp.getHeight();
	}

	static public void setImageSize(Activity activity, int id, int x, int y) {
		setImageSize(activity, activity.findViewById(id), x, y);
	}

	/**
	 * Passing -1 for x or y leaves that dimension as it is; any other value is scaled, so
	 * MATCH_PARENT (-1) cannot be set through this method.
	 */
	static public void setImageSize(Activity activity, View view, int x, int y) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (x != -1) {
			lp.width = getDisplayX(activity, x);
		}
		if (y != -1) {
			lp.height = getDisplayY(activity, y);
		}
		view.setLayoutParams(lp);
	}

	static public void setPosition(Activity activity, int id, int x, int y) {
		setPosition(activity, activity.findViewById(id), x, y);
	}

	/**
	 * The view's parent must be a RelativeLayout, or the cast of its layout params throws
	 * ClassCastException. x and y become scaled left and top margins.
	 */
	static public void setPosition(Activity activity, View view, int x, int y) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		lp.leftMargin = getDisplayX(activity, x);
		lp.topMargin = getDisplayY(activity, y);
		view.setLayoutParams(lp);
	}

	static public int pixelToDp(Context context, int pixel) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Truncates, so 75 px at density 2.0 gives 37 dp.
		return (int) (pixel / metrics.density);
	}

	static public int dpToPixel(Context context, int dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (int) (dp * metrics.density);
	}

	// PAR ex[drawable,raw ...]
	static public int getId(Context context, String val, String par) {
		// Resources.getIdentifier returns 0 when no resource of that name and type exists, so
		// callers must check for 0.
		return context.getResources().getIdentifier(val, par,
				context.getPackageName());
	}

	static public int getDrawableId(Context context, String val) {
		return getId(context, val, "drawable");
	}

	static public int getRawId(Context context, String val) {
		return getId(context, val, "raw");
	}

	static public String toMoneyFormat(int value) {
		// Groups thousands in the default locale, so 1234567 becomes 1,234,567 in English locales.
		return String.format("%,d", value);
	}

	public static float getDispScaleX(Context context) {
		//ここでスケール率を求める（割る数は共通スペースの大きさ）
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		
		// This is the same width ratio getDisplayX multiplies by, returned unrounded.
		float x_scale = (float)disp.getWidth()/(float)Util.SUPPORTSIZEX;
		return x_scale;
	}

	public static void setupWebView(Activity activity,int x,int y) {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Double dy = (double) getDisplayX(activity, y) / 320.0;
		dy *= 100;
	}
	public static void setupWebView64(Activity activity,int x,int y) {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Double dy = (double) getDisplayX(activity, y) / 64.0;
		dy *= 100;
	}
}
