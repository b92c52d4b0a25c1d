/*
 * Search dialog, sized to 80% of the screen width, that collects a name and a keyword. Pressing OK
 * reads both fields and passes them to the callback without closing the dialog, so the callback
 * must dismiss it. Cancel simply dismisses.
 */
package com.cydedor.kokuban;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class SearchDialog extends Dialog implements View.OnClickListener {

	private Context con;

	private SearchDialogCallback mCallback = null;

	private ProgressDialog progressDialog;

	private int mID;

	private String mValue;

	private EditText eKeyword;
	private EditText eKeyName;

	public String getValue() {
		return mValue;
	}

	/**
	 * Uses the search_dialog layout and keeps the callback that OK reports to.
	 */
	public SearchDialog(Context context, SearchDialogCallback callback) {
		super(context);
		con = context;
		setContentView(R.layout.search_dialog);
		mCallback = callback;
		initDialog();
		initControll();
	}

	public SearchDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		con = context;
		setContentView(R.layout.send_dialog);
		initDialog();
		initControll();
	}

	public SearchDialog(Context context, int theme) {
		super(context, theme);
		con = context;
		setContentView(R.layout.send_dialog);
		initDialog();
		initControll();
	}

	public SearchDialog(Context context) {
		super(context);
		con = context;
		setContentView(R.layout.send_dialog);
		initDialog();
		initControll();
	}

	/**
	 * Width is 80% of the default display width, truncated, so a 1080 px display gives 864 px; the
	 * height is left unchanged.
	 */
	private void initDialog() {
		setTitle(con.getString(R.string.search));

		Window wd = getWindow();
		WindowManager.LayoutParams lp = wd.getAttributes();
		int width = (int) (((WindowManager) con
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth() * 0.8);
		lp.width = width;
		wd.setAttributes(lp);
	}

	private void initControll() {
		// ボタンボタンイベントの登録
		setButtonClickListner(R.id.buttonOK);
		setButtonClickListner(R.id.buttonCancel);
	}

	/**
	 * The id must exist in the inflated layout, since findViewById returns null otherwise and
	 * setOnClickListener would then throw.
	 */
	private void setButtonClickListner(int id) {
		Button btn = (Button) findViewById(id);
		// ボタン実行イベント
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonOK: {
			// 名前、キーワード
			eKeyName = (EditText) findViewById(R.id.eKeyName);
			eKeyword = (EditText) findViewById(R.id.eKeyword);
			
			// コールバックを呼ぶ
			mCallback.onDialogOK(eKeyName.getText().toString(), eKeyword.getText().toString());
			break;
		}
		case R.id.buttonCancel: {
			dismiss();
			break;
		}
		default:
			break;
		}
	}
}
