/*
 * A mutable note record that converts to and from JSON, with toJson writing the same keys that
 * fromJson reads.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** A note stored as JSON. */
public final class StoredNote {
	public String id, text, link, state, chatId;
	public long created;
	public boolean sent;

	public static StoredNote fromJson(JSONObject obj) {
		StoredNote n = new StoredNote();
		n.id = obj.optString("id");
		n.text = obj.optString("text");
		n.link = obj.optString("link");
		// Missing strings read as empty, state defaults to unsorted, created to 0 and sent to
		// false.
		n.state = obj.optString("state", "unsorted");
		// Both a JSON null and a missing chat key give a null chatId.
		n.chatId = obj.isNull("chat") ? null : obj.optString("chat", null);
		n.created = obj.optLong("created");
		n.sent = obj.optBoolean("sent");
		return n;
	}

	public final JSONObject toJson() throws JSONException {
        String id = chatId;

        return new JSONObject().put("id", this.id)
			.put("text", text).put("link", link).put("state", state)
			.put("chat", id == null ? JSONObject.NULL : id)
			.put("created", created).put("sent", sent);
    }

	/** True when the note is unsent and its link is set and differs from the current server URL. */
	public final boolean needsSync(Context c) {
		String link = this.link;
		// Example: an unsent note whose link equals the current base URL returns false, and so
		// does an empty link.
		return !sent && !link.isEmpty() && !link.equals(ServerApi.serverUrl(c));
	}
}
