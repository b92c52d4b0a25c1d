/*
 * Posting dialog guarded by a four-digit code. On creation it generates a random numeric code and
 * shows it. OK forwards the name and comment to the callback only when the user has typed that
 * exact code into the password field. A wrong code shows a toast and leaves the dialog open, and
 * Cancel dismisses it. The dialog is not dismissed on success either, so the callback decides when
 * to close it.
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
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.RandomStringUtils;

public class SendDialog extends Dialog implements View.OnClickListener {

	private Context con;

	private DialogCallback mCallback = null;

	private Thread thread;

	private ProgressDialog progressDialog;

	private String mPass;
	
	private int mID;

	private String mValue;

	private EditText eName, eComment;
	

	public String getValue() {
		return mValue;
	}

	public SendDialog(Context context, DialogCallback callback, String name) {
		super(context);
		// requestWindowFeature must come before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		con = context;
		setContentView(R.layout.send_dialog);
		mCallback = callback;
		((EditText) findViewById(R.id.eName)).setText(name);
		initDialog();
		initControll();
	}
	public SendDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		con = context;
		setContentView(R.layout.send_dialog);
		initDialog();
		initControll();
	}

	public SendDialog(Context context, int theme) {
		super(context, theme);
		con = context;
		setContentView(R.layout.send_dialog);
		initDialog();
		initControll();
	}

	public SendDialog(Context context) {
		super(context);
		con = context;
		setContentView(R.layout.send_dialog);
		initDialog();
		initControll();
	}

	private void initDialog() {
		setTitle(con.getString(R.string.contribution));

		Window wd = getWindow();
		WindowManager.LayoutParams lp = wd.getAttributes();
		int width = (int) (((WindowManager) con
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth() * 0.8);
		lp.width = width;
		wd.setAttributes(lp);
		
		TextView tPass = (TextView) findViewById(R.id.tPass);
		
		// Four random digits are kept as a string, so leading zeros count: "0427" must be typed
		// with its zero.
		mPass = RandomStringUtils.randomNumeric(4);			
		
		// The leading space is only for display; the comparison uses mPass without it.
		tPass.setText(" " + mPass);

	}


	private void initControll() {
		// ボタンボタンイベントの登録
		setButtonClickListner(R.id.buttonOK);
		setButtonClickListner(R.id.buttonCancel);
	}

	private void setButtonClickListner(int id) {
		Button btn = (Button) findViewById(id);
		// ボタン実行イベント
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonOK: {
			// Passを判定
			TextView ePass = (TextView) findViewById(R.id.ePassword);
			String str = ePass.getText().toString();
			// This is an exact string match, so extra spaces or a missing leading zero fail.
			if(mPass.equals(str)){
				// 名前、コメント
				eName = (EditText) findViewById(R.id.eName);
				eComment = (EditText) findViewById(R.id.eComment);				
				// コールバックを呼ぶ
				mCallback.onDialogOK(eName.getText().toString(), eComment.getText().toString());				
			}else{
				Toast.makeText(con, con.getString(R.string.no_password), Toast.LENGTH_LONG).show();
			}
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
