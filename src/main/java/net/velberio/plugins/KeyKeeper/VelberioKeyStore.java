/*
 * Keeps named string values as user data on one Android account, found by its name and by an
 * account type read from the app's "appschema" string resource. A write creates the account when
 * it is missing, and a read returns null when there is no account. Account creation and its
 * failures are reported to the analytics tracker.
 */
package net.velberio.plugins.KeyKeeper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import app.loader.ReflectionMonitor;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

class VelberioKeyStore  {
	private static String TAG = "VelberioKeyStore";
	private String _accountType;
	private String _accountName;
	private String _accountPassword;
	private AccountManager _am;
    private CordovaInterface cordova;
    private CordovaWebView webView;

	/**
	 * If "appschema" is missing, the zero identifier is reported, and getString(0) then throws
	 * NotFoundException, which is reported again and rethrown to the caller.
	 */
	VelberioKeyStore(Context context, CordovaInterface cordovaInterface, CordovaWebView cordovaWebView, String account, String password) {
        cordova = cordovaInterface;
        webView = cordovaWebView;
		_accountName = account;
		_accountPassword = password;
		_am = AccountManager.get(context);

		// The account type is read from the "appschema" string resource
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        int stringId = resources.getIdentifier("appschema", "string", packageName);
        if (stringId == 0) {
			ReflectionMonitor.identifierNotFound("net.velberio.plugins.KeyKeeper.VelberioKeyStore","appschema","string");
        }
        try {
			_accountType = resources.getString(stringId);
		} catch (Resources.NotFoundException e) {
			ReflectionMonitor.resourceNotFound("net.velberio.plugins.KeyKeeper.VelberioKeyStore",stringId);
			throw e;
		}
	}
	
 	/**
 	 * setUserData replaces any earlier value held under the same keyName.
 	 */
 	void StoreKeyInOrCreateAccount(String keyName, String keyValue) {
		Account account = GetOrCreateAccount();
		_am.setUserData(account, keyName, keyValue);
	}

	String GetKeyFromAccount(String keyName) {
		Account account = GetAccount();
		String result = null;

		if (account != null)
			result = _am.getUserData(account, keyName);
		
		return result;
	}
	
	private Account GetAccount() {
		// Returns the first account of the configured type whose name equals _accountName exactly,
		// or null when there is none.
		Account[] accounts = _am.getAccountsByType(_accountType);
		Account account = null;
		
		for (int i = 0; i < accounts.length; i++) {
			if (_accountName.equals(accounts[i].name)) {
				account = accounts[i];
				break;
			}
		}
		
		return account;
	}
	
	private Account CreateNewAccount() {
		try {
			Account newAccount = new Account(_accountName, _accountType);

			// addAccountExplicitly returns false when the account cannot be added, and then null
			// is returned. The creation event below is still tracked.
			boolean success = _am.addAccountExplicitly(newAccount, _accountPassword, null);
			if (!success) {
				newAccount = null;
			}

            TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.NATIVE,
            		AnalyticsTracker.ACTION.KEYKEEPER_ACCOUNT_CREATE,
                    "");
			
			return newAccount;
		} catch (Exception x) {
			String msg = x.getMessage();			
			Log.e(TAG,"Exception in CreateNewAccount(): " + msg);
            TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.ERROR,
                     AnalyticsTracker.ACTION.KEYKEEPER_ACCOUNT_CREATE_ERROR,
                     msg);
			return null;
		}
	}
	
    private Account GetOrCreateAccount() {
		Account account = GetAccount();
		
		if (account == null) {
			account = CreateNewAccount();
		}
		
		return account;
	}

    /**
     * Tracker failures are logged and swallowed, so analytics can never break an account
     * operation.
     */
    private void TrackEventOnGoogleAnalytics(String category, String action, String label) {
        try {
            AnalyticsTracker.GetInstance(cordova, webView)
                    .TrackEventOnGoogleAnalytics(category, action, label);
        } catch (Exception ex) {
            Log.e(TAG, "Exception in trackEventOnGoogleAnalytics(): " + ex.getMessage());
        }
    }
}
