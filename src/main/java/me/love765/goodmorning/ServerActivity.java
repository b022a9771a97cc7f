/*
 * Reads a server address, reduces it to a bare https origin, and starts a connection check on a
 * background thread while the button is disabled.
 */
package me.love765.goodmorning;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import unnamed.DeferredAction;
import unnamed.ServerApi;
import unnamed.ServerEditorListener;
import unnamed.ViewClickListener;

/**
 * サーバのアドレスを検証し、接続を確認する。
 */

public class ServerActivity extends Activity {
	public TextView statusView;
	public Button   nextButton;
	public EditText addressField;

	@Override public final void onCreate(Bundle i_args) {
    	super.onCreate(i_args);
    	setContentView(R.layout.server);

    	addressField = findViewById(R.id.address);
    	statusView = findViewById(R.id.status);
    	nextButton = findViewById(R.id.next);

    	// Only on first creation; after recreation the field keeps the text the user had typed.
    	if (null == i_args) {
			String origin   = ServerApi.serverUrl(this);
			String address  = (null != origin)? origin: "https://server.example";
			addressField.setText(address);
    	}

    	nextButton.setOnClickListener(new ViewClickListener(this, (byte) 1));
		addressField.setOnEditorActionListener(new ServerEditorListener(this));
	} // public final void onCreate(Bundle i_args)

	public final void checkAddress() {
		String i_serverSet = addressField.getText().toString();
		String address     = i_serverSet.trim();
		String scheme = "https://";
		if (!address.contains("://")) {address = scheme + address;}
    
		String purged = null;
    
		try {
			URI uri  = new URI(address);
			String path = uri.getRawPath();
			if (null == path) {path = "";}
    
			boolean conform = scheme.equalsIgnoreCase(uri.getScheme()+"://") && (null != uri.getHost()) && (null == uri.getRawUserInfo()) && path.replace("/", "").isEmpty() && (null == uri.getRawQuery()) && (null == uri.getRawFragment());
			if (conform) {
				int port = uri.getPort();
				String portSuffix = (-1 != port)? ":" + port: "";
				purged = scheme + uri.getHost().toLowerCase(Locale.ROOT) + portSuffix;
			}
		} catch (URISyntaxException e) {}
		if (null == purged) {
			showStatus(R.string.server_error_address, true);
			return;
		}
		// Disabled so a second check cannot start while this one runs.
		nextButton.setEnabled(false);
		showStatus(R.string.server_checking, false);

		Thread t = new Thread(new DeferredAction(this, purged, (byte) 4));
		t.start();
	} // public final void checkAddress()

	public final void showStatus(int id, boolean isError) {
		statusView.setText(id);
		// Errors use the error color and progress messages use the ink color.
		statusView.setTextColor(getColor((isError)? R.color.error: R.color.ink));
	}
}
