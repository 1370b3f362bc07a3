package app.loader;

import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * What a JSON request holds, and how it answers its callback with an error.
 */
abstract class JsonRequestBase {
    protected String url;
    protected JSONObject data;
    protected HashMap headers;
    protected CallbackContext callbackContext;

    JsonRequestBase(String url, JSONObject data, HashMap headers, CallbackContext callbackContext) {
        this.url = url;
        this.data = data;
        this.headers = headers;
        this.callbackContext = callbackContext;
    }

    /** An HTTPS request checks the server's host name through AllowAllHostnameVerifier */
    protected void setupSecurity(TransferContext request) {
        // getConnection opens the connection on first use. Only an HTTPS connection takes a host
        // name verifier; a plain HTTP one is left as it is.
        if (request.getConnection() instanceof HttpsURLConnection) {
            ((HttpsURLConnection) request.getConnection()).setHostnameVerifier(new AllowAllHostnameVerifier());
        }
    }

    /** Sends {"error": message} */
    protected void respondWithError(String message) {
        LinkedHashMap<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("error", message);
        this.callbackContext.error(new JSONObject(response));
    }

    /** Sends {"status": status, "error": message} */
    protected void respondWithStatusError(int status, String message) {
        // The status comes first in the map, so {"status": 404, "error": "missing"} keeps that
        // order. JsonRequestTaskTest also expects status 0 when the host could not be resolved.
        LinkedHashMap<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("status", status);
        response.put("error", message);
        this.callbackContext.error(new JSONObject(response));
    }
}
