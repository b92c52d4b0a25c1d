/*
 * Handles the OK button of the collaboration dialog by opening a market details page in an
 * ACTION_VIEW intent, started from the activity that the parent click listener holds.
 */
package com.cydedor.kokuban;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class CollaborationDialogListener implements DialogInterface.OnClickListener{
	final CollaborationClickListener parent;
	
	CollaborationDialogListener(CollaborationClickListener para){
		parent=para;
	}
	public void onClick(DialogInterface dialog, int which) {
		// 「OK」ボタンを押した後の処理を記述

		// 「マーケットで"WebBrowser"のページを開く」という命令を作成
		Uri uri = Uri.parse("market://details?id=info.mocashamo.webbrowser");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		parent.activity.startActivity(intent);
	}
}
