/*
 * An IOException that keeps the HTTP status code and response body, so callers can branch on
 * either.
 */
package unnamed;

import java.io.IOException;

public final class HttpException extends IOException {
	public final int statusCode;
	public final String body;

	public HttpException(int statusCode, String body) {
		super("HTTP " + statusCode);
		this.statusCode = statusCode;
		this.body = body;
	}
}
