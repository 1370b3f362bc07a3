/*
 * Builds and performs one HTTP request with a fixed URL and method. The HttpURLConnection is
 * opened lazily on first use and then shared by the header, content type, body and response calls.
 * Callers set headers and content type, then send, then read code and body, because
 * HttpURLConnection refuses request properties once it has connected. The response is read from
 * the input stream below status 400 and from the error stream otherwise, and is copied through
 * StreamCopyTask.
 */
package app.loader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection. Every IOException reaches the caller as a
 * TransferException.
 */
final class TransferContext {
    /**
     * Shared by every instance; each createConnection call opens a fresh connection through it.
     */
    private static final ConnectionFactory CONNECTION_FACTORY = new HttpConnectionFactory();

    HttpURLConnection connection;
    /**
     * Buffer size of the BufferedInputStream wrapped around the response stream in receive.
     */
    int bufferSize = 8192;
    long bytesCopied;
    /**
     * Set from getContentLength, which is -1 when the server gives no length.
     */
    long totalSize;
    CallbackAdapter callback = new CallbackAdapter();

    private final URL url;
    private final String requestMethod;

    private TransferContext(String url, String requestMethod) {
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it surfaces as
            // TransferException when the instance is built.
            this.url = new URL(url);
        } catch (IOException e) {
            throw new TransferException(e);
        }
        this.requestMethod = requestMethod;
    }

    static TransferContext post(String url) {
        return new TransferContext(url, "POST");
    }

    HttpURLConnection createConnection() {
        try {
            HttpURLConnection connection = CONNECTION_FACTORY.openConnection(url);
            // An unsupported method name throws ProtocolException, an IOException, which is
            // rethrown as TransferException.
            connection.setRequestMethod(requestMethod);
            return connection;
        } catch (IOException e) {
            throw new TransferException(e);
        }
    }

    HttpURLConnection getConnection() {
        // The connection is created once and then reused, so every setter and reader acts on the
        // same connection; createConnection itself always opens another one.
        if (connection == null) {
            connection = createConnection();
        }
        return connection;
    }

    TransferContext headers(Map<?, ?> headers) {
        for (Map.Entry<?, ?> header : headers.entrySet()) {
            // Keys and values go through toString, so a null key or value throws
            // NullPointerException. A repeated key replaces the earlier value.
            getConnection().setRequestProperty(header.getKey().toString(), header.getValue().toString());
        }
        return this;
    }

    TransferContext contentType(String type, String charset) {
        // Example: ("application/json", "UTF-8") sets "application/json; charset=UTF-8". A null or
        // empty charset leaves the type unchanged.
        if (charset != null && charset.length() > 0) {
            type = type + "; charset=" + charset;
        }
        getConnection().setRequestProperty("Content-Type", type);
        return this;
    }

    TransferContext send(String body) {
        try {
            // Output must be enabled before the output stream is requested, and requesting that
            // stream connects, so headers must already be set.
            getConnection().setDoOutput(true);
            OutputStream output = getConnection().getOutputStream();
            try {
                output.write(body.getBytes("UTF-8"));
            } finally {
                // The stream is closed even when the write fails.
                output.close();
            }
            return this;
        } catch (IOException e) {
            throw new TransferException(e);
        }
    }

    int code() {
        try {
            // getResponseCode sends the request if it has not been sent yet.
            return getConnection().getResponseCode();
        } catch (IOException e) {
            throw new TransferException(e);
        }
    }

    /** The response body, or the error body of a failed request, in the given charset */
    String body(String charset) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        receive(output);
        try {
            // An unsupported charset name throws UnsupportedEncodingException, which becomes
            // TransferException.
            return output.toString(charset);
        } catch (IOException e) {
            throw new TransferException(e);
        }
    }

    /** Copies the response body, or the error body of a failed request, into output */
    TransferContext receive(OutputStream output) {
        totalSize = getConnection().getContentLength();
        BufferedInputStream input = new BufferedInputStream(stream(), bufferSize);
        return new StreamCopyTask(this, input, false, input, output).call();
    }

    private InputStream stream() {
        try {
            // Example: 200 or 302 reads getInputStream, and 404 reads getErrorStream. A missing
            // error stream becomes an empty stream, so body returns "".
            if (code() < HttpURLConnection.HTTP_BAD_REQUEST) {
                return getConnection().getInputStream();
            }
            InputStream error = getConnection().getErrorStream();
            return error != null ? error : new ByteArrayInputStream(new byte[0]);
        } catch (IOException e) {
            throw new TransferException(e);
        }
    }

    /** Opens the connection of a URL */
    interface ConnectionFactory {
        HttpURLConnection openConnection(URL url) throws IOException;
    }

    /** Listener of a transfer's progress */
    interface Callback {
    }

    /** An IOException of a transfer, unchecked */
    static final class TransferException extends RuntimeException {
        TransferException(IOException cause) {
            super(cause);
        }
    }

    /**
     * Runs copy() and then closes the closeable; a failure to close is ignored where
     * ignoreCloseFailure is true, or where copy() already failed.
     */
    abstract static class CopyTask<V> {
        private final Closeable closeable;
        private final boolean ignoreCloseFailure;

        protected CopyTask(Closeable closeable, boolean ignoreCloseFailure) {
            this.closeable = closeable;
            this.ignoreCloseFailure = ignoreCloseFailure;
        }

        protected abstract V copy() throws IOException;

        V call() {
            // failed stays true unless copy() returns. So when copy() fails and close() then fails
            // too, the close error is swallowed and the copy's exception propagates.
            boolean failed = true;
            try {
                V result = copy();
                failed = false;
                return result;
            } catch (IOException e) {
                throw new TransferException(e);
            } finally {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // Example: copy succeeds, close throws, and ignoreCloseFailure is false, so a
                    // TransferException is thrown. With ignoreCloseFailure true, the result is
                    // returned instead.
                    if (!failed && !ignoreCloseFailure) {
                        throw new TransferException(e);
                    }
                }
            }
        }
    }
}
