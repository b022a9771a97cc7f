/*
 * Sends the user to the right chat page. When the stored state has a chat id but
 * SyncHelper.activeChat returns none, it hands off to a background ActivityTask and stays open;
 * otherwise it opens the active chat, or the secretary page when there is none.
 */
package me.love765.goodmorning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import unnamed.ActivityTask;
import unnamed.ServerApi;
import unnamed.SyncHelper;

public class ConversationActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        JSONObject chat = SyncHelper.readState(context).optJSONObject("chat");
        JSONObject launch = SyncHelper.activeChat(context, SyncHelper.readState(context));
        if (launch == null && chat != null && !chat.optString("id").isEmpty()) {
            new Thread(new ActivityTask(this, context, chat, (byte) 1)).start();
            return;
        }
        openChat(launch);
    }

    /**
     * Builds the server chat URL, such as /chat?id=abc or /chat?mode=secretary, and hands it to
     * Launcher, which forwards the path as its next parameter.
     */
    public final void openChat(JSONObject chat) {
        startActivity(new Intent(this, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(Uri.parse(ServerApi.serverUrl(this) + (chat == null ? "/chat?mode=secretary"
                        : "/chat?id=" + chat.optString("id")))));
        finish();
    }
}
