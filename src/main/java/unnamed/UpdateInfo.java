/*
 * A build the server offers: its version code, version name and the APK's address.
 */
package unnamed;

public final class UpdateInfo {
    public final int code;
    public final String version, url;

    public UpdateInfo(int code, String version, String url) {
        this.code = code;
        this.version = version;
        this.url = url;
    }
}
