package app.loader;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AllowAllHostnameVerifier implements HostnameVerifier {
    /**
     * Checks the host name with the platform's default host name verifier
     *
     * @param hostname The host name to verify
     * @param sslSession SSL session
     * @return Whether the host name matches the session's certificate
     */
    public final boolean verify(String hostname, SSLSession sslSession) {
        // Delegates to the platform default verifier, so a host name passes only when that
        // verifier accepts it.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }
}
