/*
 * Runs JavaScript calls on Cordova's thread pool and handles four kinds of action: storing or
 * reading named keys in an Android account through the DataProtectionKeyProvider key store,
 * encrypting and decrypting text with the data security key through EncryptionProvider, and SHA-1
 * hashing a string. The first argument is always the key type, or the text to hash. Each action
 * sets a string result and may also build a JSON object and an error code. A final block turns
 * these into one OK or ERROR PluginResult, and any thrown exception becomes an ERROR that carries
 * its message. initialize must run before execute, since it sets mContext and encProvider.
 */
package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Log;

import net.velberio.plugins.DeviceInformation.AeSimpleSHA1;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class KeyKeeper extends CordovaPlugin {
	private static final String TAG = "KeyKeeper";
	private Context mContext;
    private EncryptionProvider encProvider;
	
	/**
	 * Markers written into result and later compared by their text, so a stored key or plaintext
	 * equal to "ERROR" or "DONE" is routed the same way as the marker.
	 */
	private enum RESULT {
		DONE,
		ERROR
	} 
	
	/**
	 * The first argument is matched against these names case-sensitively, so "DataKey" maps to
	 * unknown. Both spellings of migration are accepted.
	 */
	private enum KEY_TYPE {
		unknown, crckey, datakey,

		Migration, migration;
		
		/**
		 * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		 * null, and both fall back to unknown instead of failing the call.
		 */
		public static KEY_TYPE fromString(String actionName) {
			try {
				return valueOf(actionName);
			}
			catch (IllegalArgumentException iae) {
				Log.e(TAG,"Unsupported action \"" + actionName + "\" (" + iae.getMessage() + ")");
				return unknown;
			}
			catch (NullPointerException npe) {
				// No args
				Log.e(TAG,"Invalid enum name for action \"" + actionName + "\" (" + npe.getMessage() + ")");
				return unknown;
			}
		}
	}
	
	/**
	 * Each action is listed in two spellings so callers may use either. A name not listed becomes
	 * unknown, and its result and obj both stay null, which ends in the "empty return" error.
	 */
	private enum ACTION {
		unknown, getKey, getkey, setKey, setkey, encode, decode, hash;
		
		public static ACTION fromString(String actionName) {
			try {
				return valueOf(actionName);
			}
			catch (IllegalArgumentException iae) {
				Log.e(TAG,"Unsupported action \"" + actionName + "\" (" + iae.getMessage() + ")");
				return unknown;
			}
			catch (NullPointerException npe) {
				// No args
				Log.e(TAG,"Invalid enum name for action \"" + actionName + "\" (" + npe.getMessage() + ")");
				return unknown;
			}
		}
	}

	@Override
	public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
		super.initialize(cordova, webView);
		mContext = cordova.getActivity().getApplicationContext();
        encProvider = new EncryptionProvider(mContext,cordova,webView);
	}
	
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
		// execute returns true at once, and the reply is sent later from this Runnable, so every
		// branch below must send through callbackContext.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					// With an empty args array, getString throws a JSONException, which the outer
					// catch sends back as an ERROR.
					String secret = args.getString(0);
					String result = null, errorCode = null;
					
					// Because the literal "null" is also rejected, a JavaScript null that arrives
					// as the text "null" is refused here.
					if (isNullOrEmptyString(secret)) {
						Log.d(TAG, "Sending INVALID_ACTION result");
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "KeyKeeper always requires at least 1st argument"));
						return;	
					}

				    // Initialize result object (to send JSON responses)
                    JSONObject obj = null;
					
					ACTION actionType = ACTION.fromString(action);
					
					switch (actionType) {
						case setKey:
						case setkey:;
							// Any name except crckey and datakey is stored, including names that
							// map to unknown. For example, setKey("token","abc") stores "abc"
							// under "token" and replies OK with "DONE".
							KEY_TYPE keyType = KEY_TYPE.fromString(secret);
							switch (keyType) {
								case crckey:
								case datakey:
									// Cannot store these
									throw new Exception(secret + " key cannot be set");
								
								default:
									if (args.length() < 2) {
										throw new Exception("Key value missing");
									}
									String keyValue = args.getString(1);
									
									if (isNullOrEmptyString(keyValue)) {
										throw new Exception("Key value is null");
									}
									
								// This eventually throws exceptions, will capture them in main catch clause
									GetKeyProvider().GetOrInitKeyStore(mContext).StoreKeyInOrCreateAccount(secret, keyValue);
									result = RESULT.DONE.toString();
									break;
							}
							break;
					
						case getKey:
						case getkey:
							// keyType reuses the variable declared in the setKey case, since all
							// cases share one switch scope.
							keyType = KEY_TYPE.fromString(secret);
							switch (keyType) {
								case crckey:
									Log.d(TAG, secret + " Key requested");
									result = GetCrcKey();
									break;
								case datakey:
									// Cannot be read
									throw new Exception("Data Security Key cannot be read");
								case Migration:
								case migration:
									Log.d(TAG, secret + " Key requested");
									// A missing account, or a missing, empty or "null" value,
									// becomes ERROR. Here obj and errorCode stay null, so the
									// error reply carries a null message.
									result = GetKeyProvider().GetOrInitKeyStore(mContext).GetKeyFromAccount(secret);
									if (isNullOrEmptyString(result)){
										result = RESULT.ERROR.toString();
									}
									break;
								default:
									throw new Exception("Cannot get unsupported key type " + secret);
							}
							break;
						case encode:
							Log.d(TAG, "Requested string encoding with Key Type " + secret);
							
							if (args.length() < 2) {
								throw new Exception("Key value missing");
							}
							
							keyType = KEY_TYPE.fromString(secret);
							switch (keyType) {
								case datakey:
									String clearText = args.getString(1);
									if (isNullOrEmptyString(clearText)) {
										throw new Exception("Clear text is null");
									}
                                    // The provider is asked for the data security key, with true
                                    // as the second argument, before encrypting. The returned
                                    // value is not kept.
                                    GetKeyProvider().GetDataSecurityKey(mContext, true);
                                    String cypherText = encProvider.encrypt(clearText);
									// The hash covers the ciphertext, not the clear text, and is
									// then encrypted itself. decode recomputes SHA-1 over the
									// ciphertext it receives and compares it with the decrypted
									// hash.
									String hash = AeSimpleSHA1.SHA1(cypherText);
                                    String cypherHash = encProvider.encrypt(hash);
									// The fingerprint travels with the data so decode can refuse
									// ciphertext made under a different data security key.
									String fingerprint = GetKeyProvider().GetDataSecurityKeyFingerprint(mContext);
									
									obj = new JSONObject();
									obj.put("data", cypherText);
									obj.put("hash",  cypherHash);
									obj.put("fingerprint", fingerprint);
									// DONE together with a non-null obj replies OK with {data,
									// hash, fingerprint} rather than the text "DONE".
									result = RESULT.DONE.toString();
									break;
								
								default:
									throw new Exception("Cannot encode data with key type " + secret);
							}
							break;
							
						// The arguments are expected as [keyType, data, hash, fingerprint], in the
						// same order as the fields encode returns.
						case decode:
							Log.d(TAG, "Requested string decoding with Key Type " + secret);
							
							if (args.length() < 2) {
								throw new Exception("Text to decode missing");
							}
							
							keyType = KEY_TYPE.fromString(secret);
							switch (keyType) {
								case datakey:
									// With fewer than four arguments, nothing is decrypted and the
									// reply is an ERROR carrying the JSON code InvalidDecodeCall.
									if (args.length() < 4) {
											Log.d(TAG,"Error in plugin call: missing hash or fingerprint");
											result = RESULT.ERROR.toString();
											errorCode = "InvalidDecodeCall";
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("code", "InvalidDecodeCall");
                                            jsonObject.put("message", "Invalid decode call");
                                            obj = jsonObject;
									}
									else {
										String cypherText = args.getString(1);
										String fingerprint = args.getString(3);
										
										// Empty ciphertext replies OK with an empty string, since
										// "" is neither null nor a marker. This break leaves only
										// the inner switch.
										if (isNullOrEmptyString(cypherText)) {
											result = "";
											break;
										}
										
										boolean fingerprintOK = false;
										String localFingerprint = GetKeyProvider().GetDataSecurityKeyFingerprint(mContext);
										
										// Validate fingerprint if present
										if (!isNullOrEmptyString(fingerprint)) {
											if (localFingerprint == null) {
												Log.d(TAG,"Fingerprint not found");
												result = RESULT.ERROR.toString();
												errorCode = "FingerprintNotFound";
												JSONObject jsonObject = new JSONObject();
												jsonObject.put("code", "FingerprintNotFound");
												jsonObject.put("message", "Fingerprint not found; data length: " + cypherText.length() + "" + fingerprint);
												obj = jsonObject;
											}
											else if (!localFingerprint.equals(fingerprint)) {
												Log.d(TAG,"Fingerprint mismatch");
												result = RESULT.ERROR.toString();
												errorCode = "FingerprintMismatch";
												JSONObject jsonObject = new JSONObject();
												jsonObject.put("code", "FingerprintMismatch");
												jsonObject.put("message", "Fingerprint mismatch; data length: " + cypherText.length() + "" + fingerprint);
                                                obj = jsonObject;
                                            } else {
												fingerprintOK = true;
											}
										}
										
										// Reached when no fingerprint was given or it matched.
										// After a mismatch, obj already holds the error and the
										// hash check is skipped.
										if (isNullOrEmptyString(fingerprint)
											|| fingerprintOK) {
											Log.d(TAG,"Fingerprint is OK");
											
											// Verify cyphertext hash
                                            String cypherHash = args.getString(2);
                                            String hash = encProvider.decrypt(cypherHash);
											String hashCheck = AeSimpleSHA1.SHA1(cypherText);
											Log.d(TAG,"cypherHash: " + cypherHash);
											Log.d(TAG,"hash: " + hash);
											Log.d(TAG,"hashCheck: " + hashCheck);
											
											// A hash that will not decrypt is reported as
											// InvalidHash, before any comparison.
											if (cypherHash != null && hash == null) {
												Log.d(TAG,"Invalid Hash");
												result = RESULT.ERROR.toString();
												errorCode = "InvalidHash";
												JSONObject jsonObject = new JSONObject();
												jsonObject.put("code", "InvalidHash");
												jsonObject.put("message", "Invalid hash; data length: " + cypherText.length());
                                                obj = jsonObject;
                                            } else if (!hash.equals(hashCheck)) {
												Log.d(TAG,"Hash mismatch");
												result = RESULT.ERROR.toString();
												errorCode = "HashMismatch";
												JSONObject jsonObject = new JSONObject();
												jsonObject.put("code", "HashMismatch");
												jsonObject.put("message", "Hash mismatch; data length: " + cypherText.length());
                                                obj = jsonObject;
                                            } else {
												// Here, we are on the happy path: let's decrypt!
                                                result = encProvider.decrypt(cypherText);
												if (result == null) {
													Log.d(TAG,"Can't decrypt cypher text");
													result = RESULT.ERROR.toString();
													errorCode = "InvalidData";
													JSONObject jsonObject = new JSONObject();
													jsonObject.put("code", "InvalidData");
													jsonObject.put("message", "Invalid data; data length: " + cypherText.length());
                                                    obj = jsonObject;
                                                }
											}
										}
									}
									break;
								
								default:
									throw new Exception("Cannot decode data with key type " + secret);
							}
							break;
						
						case hash:
							Log.d(TAG, "Requested string hashing");
							// The action hashes the first argument itself. No key is involved.
							result = AeSimpleSHA1.SHA1(secret);
							break;
						
						default:
							Log.d(TAG, "Ignoring unsupported action \"" + action + "\"");
					}
					
					// A null result with an obj is OK JSON. A null result with no obj is only
					// reached by an unsupported action and gives the "empty return" error.
					if (result == null) {
						if (obj != null) {
							Log.d(TAG,"Sending OK response with JSON result");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));							
						}
						else {
							Log.d(TAG,"Sending ERROR result");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "empty return"));
						}
					}
					else if(result.equals(RESULT.ERROR.toString())) {
						Log.d(TAG, "Sending ERROR due to error result");
						if (obj != null) {
							Log.d(TAG,"Sending ERROR response with JSON result");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, obj));
						}
						else {
							Log.d(TAG,"Sending ERROR response with errorMessage");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorCode));
						}
					}
					else if(result.equals(RESULT.DONE.toString())) {
						if (obj != null) {
							Log.d(TAG,"Sending OK response with JSON result");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));
						}
						else {
							Log.d(TAG,"Sending OK response");
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
						}
					}
					else {
						Log.d(TAG,"Sending OK response");
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
					}
						
					
				} catch (Exception x) {
					Log.d(TAG, "Sending ERROR result due to internal exception" + x.getMessage());
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, x.getMessage()));
				}
			}
		});
		
		return true;
	}
	
	/**
	 * The provider is fetched again on each call. An InstantiationException reaches execute's
	 * generic catch.
	 */
	private DataProtectionKeyProvider GetKeyProvider() throws InstantiationException {
		return DataProtectionKeyProvider.GetInstance(cordova, webView);
	}
	
	private boolean isNullOrEmptyString(String s) {
		// The literal "null" counts as empty too
		return ((s == null) || (s.isEmpty()) || (s.equals("null")));
	}
	
	private String GetCrcKey() {
		byte[] keyOutput = {};

		return transform(keyOutput);
	}
	
	/**
	 * Any exception from CiceroEvaluator.get yields "", which the crckey path still sends as an OK
	 * result. The bytes are decoded with the platform default charset.
	 */
	private String transform(byte[] keyOutput){
		try {
			byte[] emptyKey = {};
			byte[] output = CiceroEvaluator.get(keyOutput, emptyKey);
			return new String(output);
		} catch (Exception ex) {
			return "";                    
		}
	}
	
}
