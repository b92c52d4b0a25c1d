/*
 * Shows a dialog with the collaboration text when the registered view is tapped; its OK button
 * goes to CollaborationDialogListener, which reaches the activity through this listener's field.
 */
package com.cydedor.kokuban;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.view.View;

class CollaborationClickListener implements View.OnClickListener{
	
	MainActivity activity;
	
	CollaborationClickListener(MainActivity a){
		activity=a;
	}
	
	public void onClick(View view) {
		Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.collaboration));
		builder.setPositiveButton("OK", new CollaborationDialogListener(this));
		builder.create();
		builder.show();
	}
}
