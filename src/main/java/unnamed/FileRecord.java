/*
 * Holds a file's URI, name, byte size, id and upload flag, and converts it to and from JSON. It
 * also builds random ids and file names fit for storage. toJson and fromJson use the same five
 * keys, so a record survives the round trip. Only uploaded can change after construction.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileRecord {
    public final String id;
    public final String name;
    public final String uri;
    public boolean uploaded;
    public final long size;

    public FileRecord(String uri, String name, long size, String id, boolean uploaded) {
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.id = id;
        this.uploaded = uploaded;
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", this.uri).put("name", this.name).put("size", this.size).put("id", this.id).put("uploaded", this.uploaded);
    }

    public static FileRecord fromJson(JSONObject json) {
        // Missing keys do not throw; they give "" for strings, 0 for size and false for uploaded.
        return new FileRecord(json.optString("uri"), json.optString("name"), json.optLong("size"), json.optString("id"), json.optBoolean("uploaded"));
    }

    public static String randomId() {
        // A random UUID with its four dashes removed, so 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Replaces control characters and path separators with '_', falls back to "file" for
     * empty or dot-only names, and shortens the base name until the whole name fits in
     * 240 UTF-8 bytes, keeping a short extension.
     */
    public static String sanitizeFileName(String str) {
        StringBuilder sb = new StringBuilder();
        if (str == null) {
            str = "";
        }
        // Trimming runs before replacement, so control characters at the ends are dropped while
        // inner ones become '_'.
        String trimmed = str.trim();
        int i = 0;
        while (i < trimmed.length()) {
            int codePointAt = trimmed.codePointAt(i);
            i += Character.charCount(codePointAt);
            if (codePointAt < 32 || codePointAt == 127 || codePointAt == '/' || codePointAt == '\\') {
                codePointAt = '_';
            }
            sb.appendCodePoint(codePointAt);
        }
        String cleaned = sb.toString();
        if (cleaned.isEmpty() || cleaned.equals(".") || cleaned.equals("..")) {
            cleaned = "file";
        }
        int lastIndexOf = cleaned.lastIndexOf('.');
        // A dot at index 0 is no extension, so ".bashrc" has none. A dot-part over 16 characters
        // stays in the base. "report.pdf" keeps ".pdf".
        String extension = (lastIndexOf <= 0 || cleaned.length() - lastIndexOf > 16) ? "" : cleaned.substring(lastIndexOf);
        String base = cleaned.substring(0, cleaned.length() - extension.length());
        while (true) {
            if ((base + extension).getBytes(StandardCharsets.UTF_8).length <= 240) {
                return base + extension;
            }
            // Drops one whole code point from the end of the base. The extension is at most 16
            // characters, so it always fits and the loop ends before the base runs out.
            base = base.substring(0, base.offsetByCodePoints(base.length(), -1));
        }
    }
}
