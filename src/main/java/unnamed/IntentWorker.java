/*
 * Runs one of three background jobs, chosen by which constructor built the worker and recorded in
 * variant. The jobs are: refreshing sync state to decide a chat checkbox for AskActivity, signing
 * in a WebActivity and fetching a cookie, and handling a broadcast for generation or sync. The
 * constructors pack their differently typed inputs into the same owner, argument, value and
 * payload fields. run() casts those fields back according to variant. Results go back to the UI
 * thread through runOnUiThread, except for the broadcast job, which finishes its PendingResult
 * instead.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import java.io.IOException;

import me.love765.goodmorning.AskActivity;
import me.love765.goodmorning.WebActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class IntentWorker implements Runnable {
    /**
     * Selects the branch in run(): 0 for the AskActivity constructor, 1 for WebActivity and 2 for
     * the broadcast constructor.
     */
    public final byte variant;
    public final Object owner;
    public final Object argument;
    public final String value;
    public final Object payload;

    public IntentWorker(AskActivity askActivity, Context context, String chatId, CheckBox checkBox) {
        this.variant = 0;
        this.owner = askActivity;
        this.argument = context;
        this.value = chatId;
        this.payload = checkBox;
    }

    /**
     * The action string is stored in value and the Intent in owner, so the roles of owner differ
     * by variant.
     */
    public IntentWorker(String action, Context context, Intent intent, BroadcastReceiver.PendingResult pendingResult) {
        this.variant = 2;
        this.value = action;
        this.argument = context;
        this.owner = intent;
        this.payload = pendingResult;
    }

    public IntentWorker(WebActivity webActivity, String token, SharedPreferences sharedPreferences, String url) {
        this.variant = 1;
        this.owner = webActivity;
        this.value = token;
        this.argument = sharedPreferences;
        this.payload = url;
    }

    @Override
    public final void run() {
        String cookieValue = null;
        JSONObject object = null;
        switch (variant) {
            case 1: {
                WebActivity webActivity = (WebActivity) owner;
                String token = value;
                SharedPreferences sharedPreferences = (SharedPreferences) argument;
                String url = (String) payload;
                try {
                    // The request is a POST with an empty JSON body and the app header carrying
                    // the token. The cookie stays null if the request or the parsing fails.
                    cookieValue = ServerApi.request(webActivity, "POST", "/api/app/signin", new JSONObject(), "X-GoodMorning-App", token).getString("cookie");
                    sharedPreferences.edit().putBoolean("verified", true).apply();
                } catch (IOException | JSONException e) {
                    // Server errors and rate limits keep the verified flag
                    if (e instanceof HttpException) {
                        int statusCode = ((HttpException) e).statusCode;
                        // Example: a 401 or 404 clears the verified flag, while 429, 500 or 503
                        // keeps it. A non-HTTP IOException or a JSONException also leaves it
                        // untouched.
                        if (statusCode < 500 && statusCode != 429) {
                            sharedPreferences.edit().remove("verified").apply();
                        }
                    }
                }
                // Runs on the UI thread whether or not sign-in worked. ActivityTask variant 3
                // receives a null cookie on failure and then only loads the page.
                webActivity.runOnUiThread(new ActivityTask(webActivity, cookieValue, url, (byte) 3));
                return;
            }
            case 2: {
                Context context = (Context) argument;
                Intent intent = (Intent) owner;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) payload;
                try {
                    // Any other action falls through to a plain sync.
                    if ("com.example.goodmorning.GENERATE".equals(value)) {
                        Context applicationContext = context.getApplicationContext();
                        String stringExtra = intent.getStringExtra("edition");
                        String token2 = ServerApi.linkToken(applicationContext);
                        // Without a token, no state is set and no sync runs for the GENERATE
                        // action, though the broadcast is still finished.
                        if (token2 != null) {
                            // The edition is marked working before the request, so that a failure
                            // can overwrite it with failed.
                            SyncHelper.setEditionState(applicationContext, stringExtra, "working");
                            try {
                                ServerApi.generate(applicationContext, token2, stringExtra);
                            } catch (IOException | JSONException e3) {
                                SyncHelper.setEditionState(applicationContext, stringExtra, "failed");
                                // This early return still passes through the finally block, so
                                // pendingResult.finish() runs and sync is skipped.
                                return;
                            }
                            SyncHelper.runSync(applicationContext);
                        }
                    } else {
                        SyncHelper.runSync(context.getApplicationContext());
                    }
                } finally {
                    // Finishing in finally guarantees the broadcast is released on every path,
                    // including exceptions from runSync.
                    pendingResult.finish();
                }
                return;
            }
            default: {
                AskActivity activity = (AskActivity) owner;
                String chatId = value;
                Context context = (Context) argument;
                CheckBox checkBox = (CheckBox) payload;
                // The chat object is read only after a successful sync. Otherwise it stays null
                // and the box ends up unchecked.
                if (SyncHelper.runSync(context)) {
                    object = SyncHelper.readState(context).optJSONObject("chat");
                }
                // Checked only when the synced chat's id matches chatId and there is no active chat
                // in the same state.
                boolean checked = object != null && chatId.equals(object.optString("id"))
                        && SyncHelper.activeChat(context, SyncHelper.readState(context)) == null;
                activity.runOnUiThread(new CheckBoxTask(activity, checked, checkBox));
                return;
            }
        }
    }
}
