/*
 * Runnable that dispatches the NFC intent held by an NfcPlugin to the plugin's event methods. It
 * reads the tag and NDEF message extras once, then chooses which events to fire by the intent's
 * action.
 */
package app.loader;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;
import android.util.Log;

import com.chariotsolutions.nfc.plugin.NfcPlugin;

/**
 * Handles the plugin's current intent according to its NFC action, then resets that intent to an
 * empty one.
 */
public final class NfcIntentRunnable
  implements Runnable
{
  private NfcPlugin plugin;
  
  public NfcIntentRunnable(NfcPlugin nfcPlugin)
  {
    plugin = nfcPlugin;
  }
  
  @Override
  public final void run()
  {
    Log.d("NfcPlugin", "parseMessage " + NfcPlugin.getIntent(plugin));
    Intent intent = NfcPlugin.getIntent(plugin);
    String action = intent.getAction();
    Log.d("NfcPlugin", "action " + action);
    // An intent with no action returns early, so the plugin's intent is left in place and not
    // reset.
    if (action == null) {
      return;
    }
    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
    if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED))
    {
      Ndef ndef = Ndef.get(tag);
      NfcPlugin.fireNdefEvent(plugin, "ndef-mime", ndef, messages);
    }
    else if (action.equals(NfcAdapter.ACTION_TECH_DISCOVERED))
    {
      // Each tech in the tag's list is checked, so a tag listing both NdefFormatable and Ndef
      // fires both events.
      for (String tech : tag.getTechList())
      {
        Log.d("NfcPlugin", tech);
        if (tech.equals(NdefFormatable.class.getName())) {
          NfcPlugin.fireNdefFormatableEvent(plugin, tag);
        } else if (tech.equals(Ndef.class.getName())) {
          Ndef ndef = Ndef.get(tag);
          NfcPlugin.fireNdefEvent(plugin, "ndef", ndef, messages);
        }
      }
    }
    // This is checked apart from the branches above; a tag-discovered action fires only the tag
    // event.
    if (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
      NfcPlugin.fireTagEvent(plugin, tag);
    }
    // reset the plugin's intent once it has been handled
    NfcPlugin.setIntent(plugin, new Intent());
  }
}
