/*
 * Runs the Capacitor bridge activity with the Sirena and Sito plugins registered, so the web page
 * can call both of them.
 */
package it.tordaren.carconcierge;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registra i plugin custom PRIMA di super.onCreate,
        // altrimenti il WebView non li vede.
        registerPlugin(SirenaPlugin.class);
        registerPlugin(SitoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
