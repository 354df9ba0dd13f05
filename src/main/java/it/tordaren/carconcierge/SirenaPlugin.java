/*
 * Plays one of two alarm sounds from res/raw, vibrates with a matching pattern and can then speak
 * a sentence in Italian. suona() swaps any playing sound for the new one, and the player's
 * completion listener passes the sentence to parla(). parla() creates the TextToSpeech engine only
 * when first needed and holds the sentence until its asynchronous start finishes. dilla() speaks
 * only once the engine is ready and Italian is usable. handleOnDestroy() releases the player and
 * the engine.
 */
package it.tordaren.carconcierge;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

// Plugin richiamabile dal web come Capacitor.Plugins.Sirena.
// Suona un file audio dalla cartella res/raw, fa vibrare il telefono al ritmo e,
// se richiesto, legge una frase con la voce di sistema.
@CapacitorPlugin(name = "Sirena")
public class SirenaPlugin extends Plugin {

    /**
     * Holds the one sound currently playing, or null; ferma() or the completion listener clears
     * it.
     */
    private MediaPlayer lettore;
    private TextToSpeech voce;
    /**
     * Sentence kept while the engine is still starting up; a newer sentence replaces it.
     */
    private String fraseInAttesa;
    private boolean voceInizializzata; // l'engine ha dichiarato SUCCESS
    /**
     * Both flags are reset to false whenever the engine is shut down.
     */
    private boolean voceItaliana;      // la voce italiana è utilizzabile

    @PluginMethod
    public void suona(PluginCall call) {
        // Defaults to "sirena" when the call has no "suono" key.
        String suono = call.getString("suono", "sirena");
        String frase = call.getString("frase");
        // Longer sentences are cut, so a 250-character sentence keeps only its first 200
        // characters.
        if (frase != null && frase.length() > 200) frase = frase.substring(0, 200);

        // Only these two names match the raw resources, so the identifier lookup below always gets
        // a real name.
        if (!"sirena".equals(suono) && !"preavviso".equals(suono)) {
            call.reject("suono sconosciuto");
            return;
        }

        Context ctx = getContext();
        // Turns the name into a resource id, which then builds the android.resource URI given to
        // the player.
        int risorsa = ctx.getResources().getIdentifier(suono, "raw", ctx.getPackageName());

        try {
            // A new call cuts off any sound that is still playing.
            ferma(); // ferma un'eventuale sirena ancora in corso
            MediaPlayer nuovo = new MediaPlayer();
            lettore = nuovo; // so the ferma() in the catch also releases a player that failed to start
            nuovo.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            nuovo.setDataSource(ctx, Uri.parse(
                "android.resource://" + ctx.getPackageName() + "/" + risorsa));
            // A copy is needed because the lambda can only capture an effectively final variable,
            // and frase may be reassigned above.
            String fraseDaDire = frase;
            nuovo.setOnCompletionListener(mp -> {
                mp.release();
                // Clears the field only if it still points to this player, so a newer player stays
                // in place.
                if (lettore == mp) lettore = null;
                if (fraseDaDire != null) parla(fraseDaDire);
            });
            // prepare() is synchronous, and any failure lands in the catch and rejects the call.
            nuovo.prepare();
            nuovo.start();
        } catch (Exception ex) {
            ferma();
            call.reject("sirena non partita: " + ex.getMessage());
            return;
        }

        // Sirena: quattro colpi lunghi. Preavviso: due colpi più brevi.
        vibra("sirena".equals(suono)
            ? new long[]{0, 700, 200, 700, 200, 700, 200, 700}
            : new long[]{0, 400, 150, 400});

        JSObject ok = new JSObject();
        ok.put("suono", suono);
        // Resolves as soon as playback starts, not when it ends.
        call.resolve(ok);
    }

    // ── voce ───────────────────────────────────────────────────────────────
    private void parla(String frase) {
        if (voce == null) {
            fraseInAttesa = frase;
            voce = new TextToSpeech(getContext(), stato -> {
                // The engine may finish starting after handleOnDestroy() has set voce to null, and
                // in that case the callback does nothing.
                if (voce == null) return;
                voceInizializzata = stato == TextToSpeech.SUCCESS;
                if (voceInizializzata) {
                    int lingua = voce.setLanguage(Locale.ITALY);
                    voceItaliana = lingua != TextToSpeech.LANG_MISSING_DATA
                        && lingua != TextToSpeech.LANG_NOT_SUPPORTED;
                    voce.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                }
                // The waiting sentence is taken and cleared before speaking, so it is said at most
                // once.
                String da = fraseInAttesa;
                fraseInAttesa = null;
                if (da != null) dilla(da);
                // The waiting sentence was not spoken here, and dropping the engine lets a later
                // parla() build a new one and try again.
                if (!voceInizializzata || !voceItaliana) {
                    // Senza voce italiana utilizzabile l'engine viene liberato.
                    try {
                        voce.shutdown();
                    } catch (Exception ignorata) {
                    }
                    voce = null;
                    voceInizializzata = false;
                    voceItaliana = false;
                }
            });
        } else if (!voceInizializzata) {
            fraseInAttesa = frase; // l'ultima che arriva è quella che conta
        } else {
            dilla(frase);
        }
    }

    private void dilla(String testo) {
        if (voce != null && voceInizializzata && voceItaliana) {
            // QUEUE_FLUSH stops any speech already in progress before the new sentence starts.
            voce.speak(testo, TextToSpeech.QUEUE_FLUSH, null, "ztl");
        }
    }

    // ── vibrazione ─────────────────────────────────────────────────────────
    private void vibra(long[] modello) {
        Vibrator vib;
        // Android 12 (API 31) and later get the vibrator through VibratorManager, and earlier
        // versions use the old service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager mgr = (VibratorManager) getContext()
                .getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vib = mgr == null ? null : mgr.getDefaultVibrator();
        } else {
            vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        // If the device has no vibrator, only the vibration is skipped and the sound still plays.
        if (vib == null || !vib.hasVibrator()) return;
        // A repeat of -1 plays the pattern once, and its delays alternate off and on, so the siren
        // lasts 0+4×700+3×200 = 3400 ms and the warning 400+150+400 = 950 ms.
        vib.vibrate(VibrationEffect.createWaveform(modello, -1),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
    }

    private void ferma() {
        if (lettore != null) {
            // Errors from release are ignored, and the field is always set back to null.
            try { lettore.release(); } catch (Exception ignorata) {}
            lettore = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Setting voce to null also makes a late engine-start callback return at once.
        ferma();
        if (voce != null) {
            try {
                voce.stop();
                voce.shutdown();
            } catch (Exception ignorata) {
            }
            voce = null;
        }
    }
}
