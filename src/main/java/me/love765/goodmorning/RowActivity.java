/*
 * Runs no UI of its own. An intent with an "id" extra goes to a DeferredAction on a background
 * thread, and any other intent forwards its data URI to Launcher in a new task. The activity
 * finishes at once either way.
 */
package me.love765.goodmorning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.DeferredAction;

public class RowActivity extends Activity {
	@Override public final void onCreate(Bundle i_args) {
		super.onCreate(i_args);
		Intent it    = getIntent();
		boolean applicable = it.hasExtra("id");
		Context context = this;
		if (applicable) {

			Context c_app = getApplicationContext();
			// Uses the application context because this activity may be gone before the thread
			// ends.
			Thread t = new Thread(new DeferredAction(c_app, it, (byte) 2));
			t.start();
		} else {
			Intent launch = new Intent(context, Launcher.class).setData(it.getData());
	    	launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(launch);
		}
		finish();
	} // public final void onCreate(Bundle i_args)
}
