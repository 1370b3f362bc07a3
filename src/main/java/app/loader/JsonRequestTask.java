package app.loader;

import java.net.UnknownHostException;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonRequestTask extends JsonRequestBase implements Runnable {
    /**
     * JsonRequestTask constructor
     *
     * @param url The URL to make the request to
     * @param data The data to send
     * @param headers The headers to send
     * @param callbackContext Used when calling back into JavaScript
     */
    public JsonRequestTask(String url, JSONObject data, HashMap headers, CallbackContext callbackContext) {
        super(url, data, headers, callbackContext);
    }

    /**
     * Sends the JSON data and reports the status and body to the callback
     */
    public final void run() {
        try {
            TransferContext request = TransferContext.post(this.url);
            setupSecurity(request);
            request.headers(this.headers);
            // Opens the connection now so the Accept header can be set on it directly.
            if (request.connection == null) {
                request.connection = request.createConnection();
            }
            request.connection.setRequestProperty("Accept", "application/json");
            // Headers must be set before send, because a connection takes no new request
            // properties once the body is written.
            request.contentType("application/json", null);
            request.send(this.data.toString());
            int status = request.code();
            String body = request.body("UTF-8");
            JSONObject response = new JSONObject();
            response.put("status", status);
            // Any status outside 200-299 goes to the error callback, with the body under "error"
            // instead of "data".
            if (status < 200 || status >= 300) {
                response.put("error", body);
                this.callbackContext.error(response);
                return;
            }
            response.put("data", body);
            this.callbackContext.success(response);
        } catch (JSONException e) {
            respondWithError("There was an error generating the response");
        } catch (TransferContext.TransferException e) {
            // Only an unresolvable host reports a status, 0. The other transfer failures report
            // just a message.
            if (e.getCause() instanceof UnknownHostException) {
                respondWithStatusError(0, "The host could not be resolved");
            } else if (e.getCause() instanceof SSLHandshakeException) {
                respondWithError("SSL handshake failed");
            } else {
                respondWithError("There was an error with the request");
            }
        }
    }
}
