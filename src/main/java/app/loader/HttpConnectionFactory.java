/*
 * Default connection factory: opens the URL through the standard URL machinery and casts the
 * result to HttpURLConnection, so a non-HTTP URL fails with ClassCastException.
 */
package app.loader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpConnectionFactory implements TransferContext.ConnectionFactory {
    HttpConnectionFactory() {
    }

    public final HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
