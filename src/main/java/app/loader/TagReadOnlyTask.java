/*
 * Runnable that tries to make an NFC tag read only and reports the outcome to a Cordova callback:
 * success when makeReadOnly returns true, otherwise an error with a message.
 */
package app.loader;

import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.util.Log;

import com.chariotsolutions.nfc.plugin.NfcPlugin;

import java.io.IOException;

import org.apache.cordova.CallbackContext;

public final class TagReadOnlyTask
  implements Runnable
{
  private CallbackContext callbackContext;
  private NfcPlugin plugin;
  private Tag tag;
  
  public TagReadOnlyTask(NfcPlugin nfcPlugin, Tag nfcTag, CallbackContext context)
  {
    plugin = nfcPlugin;
    tag = nfcTag;
    callbackContext = context;
  }
  
  @Override
  public final void run()
  {
    // The default message stands when makeReadOnly returns false; each other failure path replaces
    // it.
    String message = "Could not make tag read only";
    boolean success = false;
    Ndef ndef = Ndef.get(tag);
    if (ndef != null)
    {
      try
      {
        ndef.connect();
        if (!ndef.isWritable())
        {
          message = "Tag is not writable";
        }
        else if (ndef.canMakeReadOnly())
        {
          success = ndef.makeReadOnly();
        }
        else
        {
          message = "Tag can not be made read only";
        }
      }
      catch (IOException e)
      {
        Log.e("NfcPlugin", "Failed to make tag read only", e);
        // Uses the exception's message, or its string form when that is null.
        message = e.getMessage() != null ? e.getMessage() : e.toString();
      }
      finally
      {
        try
        {
          // Close failures are ignored, so they never change the reported result.
          ndef.close();
        }
        catch (IOException e) {}
      }
    }
    else
    {
      message = "Tag is not NDEF";
    }
    if (success)
    {
      callbackContext.success();
      return;
    }
    callbackContext.error(message);
  }
}
