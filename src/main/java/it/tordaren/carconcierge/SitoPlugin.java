/*
 * Exposes a single Capacitor call that starts SitoActivity with the path given by the page.
 * SitoActivity then checks that path.
 */
package it.tordaren.carconcierge;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin Capacitor che apre SitoActivity sul percorso indicato.
 *
 * JS>
 *   import { registerPlugin } from '@capacitor/core';
 *   const Sito = registerPlugin('Sito');
 *   await Sito.apri({ percorso: '/b/abc123' });
 */
@CapacitorPlugin(name = "Sito")
public class SitoPlugin extends Plugin {

  @PluginMethod
  public void apri(PluginCall call) {
    Intent intent = new Intent(getActivity(), SitoActivity.class);
    // A missing percorso defaults to "/", the site root.
    intent.putExtra(SitoActivity.EXTRA_PERCORSO, call.getString("percorso", "/"));
    getActivity().startActivity(intent);
    // Resolves as soon as the activity is started, without waiting for it to close.
    call.resolve();
  }
}
