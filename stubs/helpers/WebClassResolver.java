/*
 * Stand-in. MainActivity names the web view client that it installs, and that client's helper,
 * only in encoded form, and the sources hold neither. resolve(name) gives the app's class of that
 * name where the app holds one, and otherwise AssetWebViewClient: a Cordova SystemWebViewClient
 * that serves the URLs under the given prefix from the app's assets, so that
 * file://_/www/startPage.html opens.
 */
package helpers;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.net.URLConnection;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public final class WebClassResolver {

    public static Class<?> resolve(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return AssetWebViewClient.class;
        }
    }

    public static class AssetWebViewClient extends SystemWebViewClient {
        private final AssetManager assets;
        private final String prefix;

        public AssetWebViewClient() {
            this(null, null, null, null);
        }

        public AssetWebViewClient(SystemWebViewEngine engine, AssetManager assets, String prefix, AssetWebViewClient helper) {
            super(engine);
            this.assets = assets;
            this.prefix = prefix;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (prefix != null && url.startsWith(prefix)) {
                String path = url.substring(prefix.length());
                try {
                    return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", assets.open(path));
                } catch (IOException e) {
                    // not an asset: the web view loads it itself
                    return null;
                }
            }
            return super.shouldInterceptRequest(view, url);
        }
    }
}
