/*
 * Runs as a Cordova plugin that answers two actions from the web layer and always reports back
 * through the CallbackContext passed to execute. One action returns a string stored in the default
 * shared preferences. The other, launchApp, takes a package name and a URI. URIs with the custom
 * scheme prefix are parsed as a method name plus query parameters and served in-process: saving a
 * Base64 image to the gallery, turning a local image or a remote URL into Base64 (downscaled if
 * large), opening the SMS composer, or rendering a QR code. Other URIs open an installed app, view
 * the URI, or open the store page. Every path uses the context stored by initialize, so initialize
 * must run before execute.
 */
package net.velberio.plugins.AppLauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import net.iharder.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;

public class AppLauncher extends CordovaPlugin
{

	/**
	 * Preference key whose stored text getQueryStringLaunchingParamsFromUrlSchema returns
	 * unchanged.
	 */
	public static final String SP_QUERY_STRING_APP_SCHEMA = "queryStringAppSchema";
	
	/**
	 * Application context set in initialize and used for startActivity, the package manager and
	 * preferences; it is null until initialize has run.
	 */
	Context ctx;
	
	
	@Override
	public void initialize( CordovaInterface cordova, CordovaWebView webView )
	{
		super.initialize( cordova, webView );
		// Because this is not an Activity context, every startActivity through it below adds
		// FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
		// non-Activity context.
		ctx = cordova.getActivity().getApplicationContext();
	}
	

	/**
	 * Picks a branch by action name and sends exactly one result on most paths; it returns false
	 * after argument errors and caught exceptions, and true otherwise, including after ERROR
	 * results from the image handlers.
	 */
	@Override
	public boolean execute( String action, JSONArray data, CallbackContext callbackContext )
	{
		try
		{
			// Evaluates to 11, the number of characters cut off the front of a custom-scheme URI
			// to reach the method name.
			int prefixLength = "mycicero://".length();
			
			if( action.contentEquals( "getQueryStringLaunchingParamsFromUrlSchema" ) == true )
			{
				callbackContext.sendPluginResult( getQueryStringLaunchingParamsFromUrlSchema() );
			}
	
			else if( action.equals( "launchApp" ) == true )
			{
				String appNamespace;
				String appSchema;
				try
				{
					// Index 0 is the package name and index 1 is the URI; a missing index throws
					// JSONException, which the catch below turns into INVALID_ACTION.
					appNamespace = data.getString( 0 );
					appSchema = data.getString( 1 );
				}
				catch( Exception e )
				{
					Log.d( "AppLauncher", "Chiamata a launchApp: AppNamespace o AppSchema mancanti nell'elenco degli argomenti" );
					callbackContext.sendPluginResult( new PluginResult( Status.INVALID_ACTION, "Missing argument exception NAMESPACE/APPSCHEMA" ));
					return false;
				}				

				// Custom-scheme URIs never start another app through this branch, and appNamespace
				// is ignored here.
				if( appSchema.startsWith( "mycicero://" ))
				{
					// Controllo parametri schema
					int paramIndex = appSchema.indexOf( "?" );
					String methodName;
					String[] paramsArray;
					String[] argsArray;
					if( paramIndex == -1 )
					{
						// With no '?', the whole remainder is the method name, used only in the
						// error message.
						String methodName2 = appSchema.substring( prefixLength );
						Log.d( "mycicero://", "Parametri assenti nell'elenco degli argomenti" );
						callbackContext.sendPluginResult( new PluginResult( Status.INVALID_ACTION, "No parameters found in mycicero://" + methodName2 + " uri scheme and no methods currently accepts 0 parameters" ));
						return false;
					}				
					else
					{
						methodName = appSchema.substring( prefixLength, paramIndex ).toLowerCase();							
						
						String paramsStr = appSchema.substring( paramIndex + 1 );
						
						// Values stay percent-encoded until a handler decodes them, so an encoded
						// '&' or '=' inside a value survives this split.
						String[] paramsStrArray = paramsStr.split( "\\&" );
						paramsArray = new String[ paramsStrArray.length ];
						argsArray = new String[ paramsStrArray.length ];

						for( int i = 0; i < paramsStrArray.length; i++ )
						{
							// forza i nomi dei parametri della queryString in lowercase
							String[] tmp = paramsStrArray[ i ].split( "\\=", 2 );
							paramsArray[ i ] = tmp[ 0 ].toLowerCase();
							// The split limit of 2 keeps later '=' in the value ("code=a=b" gives
							// "a=b"), and a name with no '=' gets an empty value.
							argsArray[ i ] = tmp.length > 1 ? tmp[ 1 ] : "";
						}							
						
						// savePhoto
						if( methodName.equals( "savephoto" ))
						{
							// Starting at the array length marks "not found"; on duplicate names
							// the first occurrence wins because of the break.
							int base64Index = paramsArray.length;
							for( int i=0; i<paramsArray.length; i++)
							{
								if( paramsArray[i].equals( "base64" ))
								{
									base64Index = i;
									break;
								}
							}
							if( base64Index == paramsArray.length )
							{
								Log.d( "mycicero://", "savephoto: parametro 'base64' assente" );
								callbackContext.sendPluginResult( new PluginResult( Status.INVALID_ACTION, "Missing 'base64' parameter in mycicero://savephoto. Expected format: mycicero://savephoto?base64=xxxxx" ));
								return false;
							}
							
							// URLDecoder turns '+' into a space, and Base64 text can contain '+',
							// so callers must send it as %2B or the decoded data changes.
							callbackContext.sendPluginResult( savePhoto( URLDecoder.decode( argsArray[ base64Index ], "UTF-8") ));							
							return true;
						}
						
						// pictureToBase64
						if( methodName.equals( "picturetobase64" ))
						{
							int imagePathIndex = paramsArray.length;
							for( int i=0; i<paramsArray.length; i++)
							{
								if( paramsArray[i].equals( "imagepath" ))
								{
									imagePathIndex = i;
									break;
								}
							}
							if( imagePathIndex == paramsArray.length )
							{
								Log.d( "mycicero://", "picturetobase64: parametro 'imagepath' assente" );
							    callbackContext.sendPluginResult( new PluginResult( Status.INVALID_ACTION, "Missing 'imagepath' parameter in mycicero://picturetobase64. Expected format: mycicero://picturetobase64?imagepath=xxxxx (es. /mnt/sdcard/download/..." ));
							    return false;
							}
							
							// Default and upper bound of the longer side in pixels; a targetsize
							// that is not an integer in 1..1280 is silently ignored.
							float targetSize = 1280;
							int targetSizeIndex = 0;
							while( targetSizeIndex < paramsArray.length  && !paramsArray[ targetSizeIndex ].equals( "targetsize" ))
							{
								targetSizeIndex++;
							}
							if( targetSizeIndex < paramsArray.length )
							{
								try
								{
									int t = Integer.parseInt( argsArray[ targetSizeIndex ]);
									if( t > 0 && t <= 1280 ) {targetSize = t;}
								}
								catch( Exception e ){}
							}
							
							try
							{
								// recupero il path della foto da convertire effettuando il decode
								String decodedUri = URLDecoder.decode( argsArray[ imagePathIndex ], "UTF-8");
								Uri p = Uri.parse( decodedUri );
								Context cx = cordova.getActivity().getApplicationContext();
								
								// KitkatMediaManager.getPath maps the decoded Uri to a file path;
								// if the file cannot be decoded, decodeFile gives null, getWidth
								// then throws, and the catch below sends ERROR.
								String pathUri = KitkatMediaManager.getPath(cx, p );
								Bitmap bitmap = BitmapFactory.decodeFile( pathUri );
								float newWidth = bitmap.getWidth();
								float newHeight = bitmap.getHeight();
								String results;
								

								// Images are only shrunk, never enlarged; the longer side becomes
								// targetSize and the other keeps the ratio, so 4000x3000 with 1280
								// gives 1280x960.
								if( newWidth > targetSize || newHeight > targetSize )
								{
									// ridimensioniamo
									if( newWidth >= newHeight)
									{
										newWidth = targetSize;
										newHeight = (newHeight / bitmap.getWidth()) * newWidth;
									}
									else
									{
										newHeight = targetSize;
										// Portrait case: 1000x2000 with targetsize 500 gives
										// height 500 and width 1000/2000*500 = 250.
										newWidth = (newWidth / bitmap.getHeight()) * newHeight;									
									}
									
									Bitmap scaledBitmap = Bitmap.createScaledBitmap( bitmap, Math.round( newWidth ), Math.round( newHeight ), true );
									
									ByteArrayOutputStream bOut = new ByteArrayOutputStream();
									// A scaled image is re-encoded as JPEG at quality 100.
									scaledBitmap.compress( Bitmap.CompressFormat.JPEG, 100, bOut );
								
									results = Base64.encodeBytes( bOut.toByteArray());
								}
								else
								{
									// non ridimensioniamo
									results = Base64.encodeFromFile( pathUri );
								}
									Log.d( "AppLauncher", "picturetobase64 OK" );
									callbackContext.sendPluginResult( new PluginResult( Status.OK, results ));
							}
							catch( Exception e )
							{
								Log.d( "AppLauncher", "Errore in picturetobase64: " + e.getMessage() );
								callbackContext.sendPluginResult( new PluginResult( Status.ERROR, "picturetobase64 error: " + e.getMessage() ));
							}
							// Returns true even after an ERROR result, since that result was
							// already sent.
							return true;
						}
						
						// urlToBase64
						if( methodName.equals( "urltobase64" ))
						{
							// "mycicero://urlToBase64?url=xxxxx"
							int urlIndex = paramsArray.length;
							for( int i=0; i<paramsArray.length; i++)
							{
								if( paramsArray[ i ].equals( "url" ))
								{
									urlIndex = i;
									break;
								}
							}
							if( urlIndex == paramsArray.length )
							{
								Log.d( "mycicero://", "urltobase64: parametro url" );
								callbackContext.sendPluginResult( new PluginResult( Status.INVALID_ACTION, "Missing 'url' parameter in mycicero://picturetobase64. Expected format: 'mycicero://urltobase64?url=xxxxx'" ));
								return false;
							}					

							float targetSize = 1280;
							int targetSizeIndex = 0;
							while( targetSizeIndex < paramsArray.length && !paramsArray[targetSizeIndex].equalsIgnoreCase( "targetsize" ))
							{
								targetSizeIndex++;
							}
							if( targetSizeIndex < paramsArray.length )
							{
								try
								{
									int t = Integer.parseInt( argsArray[targetSizeIndex] );
									if( t > 0 && t <= 1280 ) targetSize = t;
								}
								catch( Exception e ){}
							}

							try
							{
								// Decoding, connecting, reading or a null bitmap from an
								// unreadable stream all end in the catch below with an ERROR
								// result.
								String decodedUrl = URLDecoder.decode( argsArray[ urlIndex ], "UTF-8" );
								URL newurl = new URL( decodedUrl );
								InputStream input = newurl.openConnection().getInputStream();
								Bitmap b = BitmapFactory.decodeStream( input );
								input.close();
								
								float newWidth = b.getWidth();
								float newHeight = b.getHeight();
								// Same downscale rule as above: 2000x500 with targetsize 1000
								// becomes 1000x250.
								if( newWidth > targetSize || newHeight > targetSize )
								{
									// calcolo nuova dimensione
									if( newWidth >= newHeight)
									{
										newWidth = targetSize; 
										newHeight = (newHeight / b.getWidth()) * newWidth;
									}
									else
									{
										newHeight = targetSize;
										newWidth = (newWidth / b.getHeight()) * newHeight;
									}
									
									// crea la bitmap
									b = Bitmap.createScaledBitmap( b, Math.round( newWidth ), Math.round( newHeight ), true );
								}
								
								ByteArrayOutputStream bOut = new ByteArrayOutputStream();
								// Always re-encoded as PNG, scaled or not, unlike the file-based
								// handler.
								b.compress( Bitmap.CompressFormat.PNG, 100, bOut );
								String b64Results = Base64.encodeBytes( bOut.toByteArray() );

								Log.d( "AppLauncher", "urltobase64 OK" );
								callbackContext.sendPluginResult( new PluginResult( Status.OK, b64Results ));
							}
							catch( Exception e )
							{
								Log.d( "AppLauncher", "Errore in urltobase64: " + e.getMessage() );
								callbackContext.sendPluginResult( new PluginResult( Status.ERROR, "picturetobase64 error: " + e.getMessage() ));
							}
							return true;
						}					
				
						// sendSms
						if( methodName.equals( "sendsms" ))
						{
							int numIndex = paramsArray.length;
							
							for( int i=0; i<paramsArray.length; i++)
							{
								if( paramsArray[ i ].equals( "phonenumber" ))
								{
									numIndex = i;
									break;
								}
							}
							if( numIndex == paramsArray.length )
							{
								Log.d( "mycicero://", "sendsms: parametro 'phonenumber' assente" );
								callbackContext.sendPluginResult( new PluginResult( Status.INVALID_ACTION, "Missing 'phonenumber' parameter in mycicero://sendsms. Expected format: mycicero://sendsms?phonenumber=xxxxx&text=yyyyy" ));
								return false;
							}
							
							int textIndex = paramsArray.length;
							for( int i=0; i<paramsArray.length; i++)
							{
								if( paramsArray[ i ].equals( "text" ))
								{
									textIndex = i;
									break;
								}
							}
							if( textIndex == paramsArray.length )
							{
								Log.d( "mycicero://", "sendsms: parametro 'text' assente" );
								callbackContext.sendPluginResult( new PluginResult( Status.INVALID_ACTION, "Missing 'text' parameter in mycicero://sendsms. Expected format: mycicero://sendsms?phonenumber=xxxxx&text=yyyyy" ));
								return false;
							}
	
							// Both parameters must be present, but either may be empty; each is
							// URL-decoded before the composer opens.
							callbackContext.sendPluginResult( sendSms( URLDecoder.decode( argsArray[ numIndex ], "UTF-8"), URLDecoder.decode( argsArray[ textIndex ], "UTF-8")));
							return true;
						}
						
						
						// generateQr
						if( methodName.equals( "generateqr" ))
						{
							int codeIndex = paramsArray.length;
							for( int i=0; i<paramsArray.length; i++)
							{
								if( paramsArray[ i ].equals( "code" ))
								{
									codeIndex = i;
									break;
								}
							}
							
							if( codeIndex == paramsArray.length )
							{
								Log.d( "mycicero://", "generateqr: parametro 'code' assente" );
							    callbackContext.sendPluginResult( new PluginResult( Status.INVALID_ACTION, "Missing 'code' parameter in mycicero://generateqr. Expected format: mycicero://generateqr?code=xxxxx" ));
							    return false;
							}
							
							// GenerateQrCode signals failure with an empty string, which is mapped
							// to ERROR here.
							String qrCode = GenerateQrCode( URLDecoder.decode( argsArray[ codeIndex ], "UTF-8" ));
					    	callbackContext.sendPluginResult( qrCode.isEmpty() ? new PluginResult( Status.ERROR, "generateqr error!" ) : new PluginResult( Status.OK, qrCode ));
					    	return true;
						}
						
						// Reached only by method names that none of the handlers above matched.
						Log.d( "mycicero://", "Metodo " + methodName + " non supportato" );
	                	callbackContext.sendPluginResult( new PluginResult( Status.INVALID_ACTION, "Method " + methodName +" not supported" ));
					}
				}
				else
				{
					// The text "null" and the empty string are both treated as an absent package
					// name; the same rule applies to appSchema.
					if(( appNamespace.equals( "null" )) || ( appNamespace.equals( "" )))
					{
						if(( appSchema.equals( "null" )) || ( appSchema.equals( "" )))
						{
							Log.d( "AppLauncher", "Chiamata a launchApp: AppNamespace e AppSchema non possono essere contemporaneamente nulli o vuoti" );
							callbackContext.sendPluginResult( new PluginResult( Status.INVALID_ACTION, "Null argument exception NAMESPACE and APPSCHEMA" ));
							return false;
						}

						// apri appSchema
						Intent s = new Intent( android.content.Intent.ACTION_VIEW );
						// Any app that handles the URI may open it; no package is targeted.
						s.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						s.setData( Uri.parse( appSchema ));
						ctx.startActivity( s );
					}
					else
					{
						// get appNamespace dal PackageManager, per verificare l'esistenza dell'app installata
						// E per informarsi se questa è installata
						PackageManager packageManager = ctx.getPackageManager();
						// Returns null when the package is not installed or has no launcher
						// activity, which sends control to the store branch.
						Intent appLaunchIntent = packageManager.getLaunchIntentForPackage( appNamespace );
						if( appLaunchIntent != null )
						{
							if(( appSchema.equals( "null" )) || ( appSchema.equals( "" )))
							{
								// Apri la MainActivity
								appLaunchIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
								ctx.startActivity( appLaunchIntent );
							}
							else
							{
								// Apri appSchema
								Intent v = new Intent( android.content.Intent.ACTION_VIEW );
								v.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
								// The package only gates this branch; the URI itself goes to
								// whichever app handles it, not necessarily that package.
								v.setData( Uri.parse( appSchema ));
								ctx.startActivity( v );
							}
						}
						else
						{
							// se l'app non c'è, vai su Play Store
							Intent marketIntent = new Intent( Intent.ACTION_VIEW );
							marketIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
							
							// If nothing handles the market URI, startActivity throws
							// ActivityNotFoundException and the outer catch sends ERROR.
							Uri u = Uri.parse( "market://details?id=" + appNamespace );
							marketIntent.setData( u );
							ctx.startActivity( marketIntent );
						}
					}
				}
				
				// OK means only that startActivity returned, not that the target app finished
				// opening.
				Log.d( "AppLauncher", "AppLauncher OK" );
              	callbackContext.sendPluginResult( new PluginResult( Status.OK, "" ));
			}
			else
			{
				// tutte le altre azioni non supportate, al momento
				Log.d( "AppLauncher", "Action " + action + " non supportata!" );
				callbackContext.sendPluginResult( new PluginResult( Status.INVALID_ACTION, "Action " + action +" not supported" ));
			}
		}
		catch( Exception e )
		{
			// Catches exceptions not handled inside a branch, such as a failed intent dispatch or
			// an unsupported decoding charset.
			Log.e( "AppLauncher", e.getMessage() );
			callbackContext.sendPluginResult( new PluginResult( Status.ERROR, "AppLauncher error!" ));
			return false;
		}
		
				
		return true;
	}
	

	/**
	 * Decodes Base64 image data, writes it as a JPEG through the Bitmap overload, asks the media
	 * scanner to index it, and returns the absolute file path on success.
	 */
	private PluginResult savePhoto( String imageDataString )
	{
		try
		{
			if( imageDataString.equals( "" ))
			{
				return new PluginResult( PluginResult.Status.ERROR, "Missing base64 string" );
			}
		
			Log.d( "Canvas2ImagePlugin", imageDataString );			
			// The whole input is logged above at debug level before decoding.
			byte[] decodedString = Base64.decode( imageDataString );
			if( null == decodedString ) Log.d( "Canvas2ImagePlugin", "decodedString == null" );
			
			// A null bitmap means the bytes decoded from Base64 are not an image Android can read.
			Bitmap bitmap = BitmapFactory.decodeByteArray( decodedString, 0, decodedString.length );
			if( null == bitmap )
			{
				Log.d( "Canvas2ImagePlugin", "bitmap == null" );
				return new PluginResult( PluginResult.Status.ERROR, "The image could not be decoded" );
			}
		
			// The Bitmap overload signals any write failure with null rather than throwing.
			File file = savePhoto( bitmap );
			if( null == file )
			{
				return new PluginResult( PluginResult.Status.ERROR, "Error while saving image" );
			}
			
			// Scanning happens only after the file is fully written and closed.
			scanPhoto( file );
			Log.d( "AppLauncher", "AppLauncher OK" );
			return new PluginResult( PluginResult.Status.OK, file.toString() );
		} 
		catch( Exception exception )
		{
			Log.d( "savePhoto", exception.getMessage() );
			return new PluginResult( PluginResult.Status.ERROR, "savePhoto error!" );
		}
	}
	

	
	/**
	 * Opens the system SMS composer with the number and body filled in; OK here means the composer
	 * was started, not that a message was sent.
	 */
	private PluginResult sendSms( String number, String text ) 
	{
		try
		{
			Intent smsIntent = new Intent( Intent.ACTION_VIEW );
			// This MIME type plus the "address" and "sms_body" extras fill in the recipient and
			// text in the messaging app.
			smsIntent.setType( "vnd.android-dir/mms-sms" );
			smsIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			smsIntent.putExtra( "address", number );
			smsIntent.putExtra( "sms_body", text );		
			ctx.startActivity( smsIntent );
			Log.d( "sendSms", "sendSms OK" );
			
			return new PluginResult( PluginResult.Status.OK, "Sms sent" );

		} 
		catch( Exception exception )
		{
			Log.d( "SendSms", exception.getMessage() );
			return new PluginResult( PluginResult.Status.ERROR, "SendSms error!" );
		}
	}
	
	
	/**
	 * Writes the bitmap as a JPEG at quality 100 into the pictures or storage directory and
	 * returns the file, or null if anything throws.
	 */
	@SuppressLint("NewApi") private File savePhoto( Bitmap bitmap )
	{
		File imagePath = null;
		
	    try
	    {
	    	Calendar c = Calendar.getInstance();
	        // Produces 14 digits in day, month, year, hour, minute, second order; two saves within
	        // the same second produce the same name, and FileOutputStream overwrites the earlier
	        // file.
	        String date = String.format( Locale.ROOT, "%1$td%1$tm%1$tY%1$tH%1$tM%1$tS", c );

		    String version = android.os.Build.VERSION.RELEASE;
		    Log.i( "Canvas2ImagePlugin", "Android version " + version );
		
		    File sdcard;
		    // Above API 10 the public Pictures directory is used; older releases fall back to the
		    // external storage root.
		    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			    sdcard =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			} else {
			    sdcard = Environment.getExternalStorageDirectory();
			}
	    
			File imageFile = new File( sdcard, "Amfi_" + date.toString() + ".jpg" );

	        FileOutputStream fout = new FileOutputStream( imageFile );
	        bitmap.compress( Bitmap.CompressFormat.JPEG, 100, fout );
	        fout.flush();
	        fout.close();   
	        imagePath = imageFile;
	    } 
	    catch( Exception e )
	    {
	    	Log.e( "Canvas2ImagePlugin", "An exception occured while saving image: " + e.toString() );
	    }
	    
	    // Still null if any step above threw, which the caller maps to an ERROR result.
	    return imagePath;
	}
	
	
	/**
	 * Returns the stored string under SP_QUERY_STRING_APP_SCHEMA as an OK result.
	 */
	private PluginResult getQueryStringLaunchingParamsFromUrlSchema()
	{
		try
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( ctx );
			// Yields null when the key was never written, so the OK result then carries a null
			// message.
			String queryStringLaunchingParams = preferences.getString( SP_QUERY_STRING_APP_SCHEMA, null );
			
			Log.d( "getQueryStringLaunchingParamsFromUrlSchema", "getQueryStringLaunchingParamsFromUrlSchema OK" );
			
			return new PluginResult( Status.OK, queryStringLaunchingParams );
		}
		catch( Exception e )
		{
			Log.d( "getQueryStringLaunchingParamsFromUrlSchema", e.getMessage() );
			return new PluginResult( Status.ERROR, "getQueryStringLaunchingParamsFromUrlSchema error!" );
		}
	}


	/**
	 * Invoke the system's media scanner to add your photo to the Media Provider's database,
	 * making it available in the Android Gallery application and to other apps.
	 */
	private void scanPhoto( File imageFile )
	{
	   Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
	   Uri contentUri = Uri.fromFile( imageFile );
	   mediaScanIntent.setData( contentUri );
	   this.cordova.getActivity().sendBroadcast( mediaScanIntent );
	}
	
	
	/**
	 * Encodes the text as a 240x240 black-and-white QR image, compresses it as PNG and returns it
	 * as Base64, or an empty string on any failure.
	 */
	@Deprecated
	private String GenerateQrCode( String qrcodeText )	
	{
		Log.d( "AppLauncher", "Generating QRCODE" );
		Writer qrCodeWriter = new MultiFormatWriter();
		Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
		// Level L is the lowest QR error-correction level, recovering about 7% of damaged
		// codewords in exchange for the most data capacity.
		hintMap.put( EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L );
		String b64Results;
		try
		{
			// ZXing scales the code to fill the requested 240x240 size, so the matrix and the
			// bitmap share the same dimensions.
			BitMatrix bm = qrCodeWriter.encode( qrcodeText, BarcodeFormat.QR_CODE, 240, 240, hintMap );
		    int width = 240;
		    int height = 240;

		    Bitmap bitmap = Bitmap.createBitmap( width, height, Config.ARGB_8888 );
		    int[] pixels = new int[width * height];
		    for( int y = 0; y < height; y++ )
		    {
		        int offset = y * width;
		        for( int x = 0; x < width; x++ )
		        {
		            // Pixels are stored row by row, so (x=3, y=2) lands at index 2*240+3 = 483;
		            // set modules become opaque black, others opaque white.
		            pixels[offset + x] = bm.get( x, y ) ? 0xFF000000 : 0xFFFFFFFF;
		        }
		    }

		    bitmap.setPixels( pixels, 0, width, 0, 0, width, height );
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, bOut );
			
			b64Results = Base64.encodeBytes( bOut.toByteArray());
		}
		catch (Exception e)
		{
			Log.e( "AppLauncher", "ERROR Generating QRCODE" );
			e.printStackTrace();
			// An empty string is the failure signal that execute turns into an ERROR result.
			return "";
		}
		
		return b64Results;
	}
}
