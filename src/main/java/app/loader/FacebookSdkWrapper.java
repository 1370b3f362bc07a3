/*
 * Drives an optional Facebook SDK through reflection, so the app runs whether or not the library
 * is present. getFacebookAppId loads the two SDK classes into static fields and reads the
 * facebook_app_id string resource. initialize, activate and deactivate each call it first, and
 * they invoke an SDK static method only when it returns an ID and the needed class field is set.
 * Failures are logged and swallowed rather than passed to the caller, and failed lookups are also
 * reported to ReflectionMonitor.
 */
package app.loader;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Method;

import net.velberio.marino.MainActivity;

public class FacebookSdkWrapper {
    /**
     * Both fields are set on each getFacebookAppId call and reset to null when either class is
     * missing. The public methods read them right after that call.
     */
    private static Class facebookSdkClass = null;
    private static Class appEventsLoggerClass = null;

    /**
     * Ricava l'App ID di Facebook dalle risorse della app.
     * La risorsa letta è la R.string.facebook_app_id
     *
     * @param appContext Context della applicazione corrente
     * @return L'App ID
     */
    private static String getFacebookAppId(MainActivity appContext){
        // The outer catch turns any exception, including the lookups rethrown below, into a null
        // result.
        try {
            try {
                try {
                    facebookSdkClass = Class.forName("com.facebook.FacebookSdk");
                } catch (ClassNotFoundException e) {
                    ReflectionMonitor.classNotFound("app.loader.FacebookSdkWrapper", "com.facebook.FacebookSdk");
                    // Rethrown so that the catch below clears both class fields and returns null.
                    throw e;
                }
                try {
                    appEventsLoggerClass = Class.forName("com.facebook.appevents.AppEventsLogger");
                } catch (ClassNotFoundException e) {
                    ReflectionMonitor.classNotFound("app.loader.FacebookSdkWrapper", "com.facebook.appevents.AppEventsLogger");
                    throw e;
                }
            }
            catch(ClassNotFoundException ex) {
                Log.i("FbWrapper", "Libreria Facebook non trovata");
                facebookSdkClass = null;
                appEventsLoggerClass = null;
                return null;
            }

            // getIdentifier returns 0 when the resource does not exist. The code goes on anyway;
            // getString(0) then throws, and that ends in the outer catch.
            int id = appContext.getResources().getIdentifier("facebook_app_id", "string", appContext.getPackageName());
            if (id == 0) {
                ReflectionMonitor.identifierNotFound("app.loader.FacebookSdkWrapper", "facebook_app_id", "string");
            }

            String app_id;
            try {
                app_id = appContext.getResources().getString(id);
            } catch (Resources.NotFoundException e) {
                ReflectionMonitor.resourceNotFound("app.loader.FacebookSdkWrapper", id);
                throw e;
            }

            Log.i("FbWrapper", "Recuperato APP ID: " + app_id);

            // A value of "0" counts as unset, just like a missing resource, so callers get null in
            // both cases.
            if(!"0".equals(app_id)){
                return app_id;
            }

            return null;
        }
        catch(Exception ex) {
            Log.i("FbWrapper", "Eccezione nel recupero del facebook id...non è un problema");
            return null;
        }
    }

    /**
     * Inizializza l'SDK di facebook cercando l'app id nelle risorse della app.
     * Se l'app id non dovesse essere trovato, o la classe non esiste, la funzione non fa nulla.
     *
     * @param appContext Context della applicazione corrente
     */
    public static void initialize(MainActivity appContext) {
        Log.i("FbWrapper", "Tento inizializzazione di facebook");
        // This call also refreshes facebookSdkClass, so the null check below sees the result of
        // this lookup.
        if(getFacebookAppId(appContext) != null) {
            try {
                Log.i("FbWrapper", "App ID Facebook trovato...avvio inizializzazione...");
                if(facebookSdkClass != null) {
                    Class[] params = new Class[]{Context.class};
                    Method initializeMethod;
                    try {
                        // Looks up the static sdkInitialize(Context) and invokes it with a null
                        // receiver. It passes the application context, not the activity.
                        initializeMethod = facebookSdkClass.getMethod("sdkInitialize", params);
                    } catch (NoSuchMethodException e) {
                        ReflectionMonitor.methodNotFound("app.loader.FacebookSdkWrapper", facebookSdkClass, "sdkInitialize", params);
                        throw e;
                    }
                    initializeMethod.invoke(null, appContext.getApplicationContext());
                }
            }
            catch(Exception ex) {
                Log.i("FbWrapper", "Eccezione in initializeIfPresent");
                ex.printStackTrace();
            }
        }
        else {
            Log.i("FbWrapper", "App ID Facebook NON presente");
        }
    }

    /**
     * Attiva l'SDK di facebook
     *
     * @param appContext Context della applicazione corrente
     */
    public static void activate(MainActivity appContext) {
        if(getFacebookAppId(appContext) != null) {
            Log.i("FbWrapper", "Attivo libreria facebook");
            try {
                Log.i("FbWrapper", "App ID Facebook trovato...avvio inizializzazione...");
                // Same pattern as initialize, using AppEventsLogger.activateApp(Context).
                if (appEventsLoggerClass != null) {
                    Class[] params = new Class[]{Context.class};
                    Method activateMethod;
                    try {
                        activateMethod = appEventsLoggerClass.getMethod("activateApp", params);
                    } catch (NoSuchMethodException e) {
                        ReflectionMonitor.methodNotFound("app.loader.FacebookSdkWrapper", appEventsLoggerClass, "activateApp", params);
                        throw e;
                    }
                    activateMethod.invoke(null, appContext.getApplicationContext());
                }
            } catch (Exception ex) {
                Log.i("FbWrapper", "Eccezione in activateIfPresent");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Disattiva l'SDK di facebook
     *
     * @param appContext Context della applicazione corrente
     */
    public static void deactivate(MainActivity appContext) {
        // Does nothing when no app ID is found. Any error after that point is logged and
        // swallowed.
        if(getFacebookAppId(appContext) != null) {
            Log.i("FbWrapper", "Disattivo libreria facebook");
            try {
                Log.i("FbWrapper", "App ID Facebook trovato...avvio inizializzazione...");
                if (appEventsLoggerClass != null) {
                    Class[] params = new Class[]{Context.class};
                    Method deactivateMethod;
                    try {
                        deactivateMethod = appEventsLoggerClass.getMethod("activateApp", params);
                    } catch (NoSuchMethodException e) {
                        ReflectionMonitor.methodNotFound("app.loader.FacebookSdkWrapper", appEventsLoggerClass, "activateApp", params);
                        throw e;
                    }
                    deactivateMethod.invoke(null, appContext.getApplicationContext());
                }
            } catch (Exception ex) {
                Log.i("FbWrapper", "Eccezione in deactivateIfPresent");
                ex.printStackTrace();
            }
        }
    }
}
