/*
 * Drives the Sirena plugin through the same JSON message path the page uses, with
 * Telefono.chiamaDallaPagina, and then reads Robolectric's shadow MediaPlayer, Vibrator and
 * TextToSpeech to see what the plugin did. Before each test, avvia launches a fresh MainActivity,
 * records every MediaPlayer created into lettori in creation order, and gives both raw sounds a
 * three-second duration. finisciSuono fires the completion listener of the newest player, which is
 * the point where speech is expected to begin. The tests cover the default sound, switching
 * sounds, unknown names, queued speech, truncation and teardown.
 */
package it.tordaren.carconcierge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** Sirena.suona called by the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class SirenaPluginTest {

  private final List<MediaPlayer> lettori = new ArrayList<>();
  private ActivityController<MainActivity> app;
  private Bridge bridge;
  private Context ctx;

  @Before
  public void avvia() {
    Telefono.installaWebView();
    // The listener appends in creation order, so index 0 is the first sound played and index 1 the
    // second; the tests rely on this indexing.
    ShadowMediaPlayer.setCreateListener((lettore, ombra) -> lettori.add(lettore));
    app = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = app.get().getBridge();
    ctx = app.get();
    // ShadowMediaPlayer needs media info registered for each data source, so a player pointed at
    // either raw resource by its android.resource URI finds a 3000 ms duration and no preparation
    // delay.
    for (int suono : new int[]{R.raw.sirena, R.raw.preavviso}) {
      ShadowMediaPlayer.addMediaInfo(
          DataSource.toDataSource(ctx, Uri.parse("android.resource://" + ctx.getPackageName() + "/" + suono)),
          new ShadowMediaPlayer.MediaInfo(3000, 0));
    }
  }

  private String suona(String opzioni) {
    return Telefono.chiamaDallaPagina(bridge, "Sirena", "suona", opzioni);
  }

  private long[] vibrazione() {
    return shadowOf(ctx.getSystemService(Vibrator.class)).getPattern();
  }

  /** Ends the newest sound as the player would, and returns the speech engine it started. */
  private TextToSpeech finisciSuono() {
    shadowOf(lettori.get(lettori.size() - 1)).invokeCompletionListener();
    return ShadowTextToSpeech.getLastTextToSpeechInstance();
  }

  @Test
  public void suonaSirenaPoiPreavviso() {
    // No suono means the siren.
    String risposta = suona("{}");
    // The full reply is passed as the assertion message, so a failure shows everything the page
    // would have received.
    assertTrue(risposta, risposta.contains("\"success\":true"));
    assertTrue(risposta, risposta.contains("\"data\":{\"suono\":\"sirena\"}"));
    MediaPlayer sirena = lettori.get(0);
    assertEquals(State.STARTED, shadowOf(sirena).getState());
    assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(sirena).getAudioAttributes().getUsage());
    // The pattern alternates wait and vibrate durations in milliseconds: no initial wait, then
    // four 700 ms pulses separated by 200 ms gaps.
    assertArrayEquals(new long[]{0, 700, 200, 700, 200, 700, 200, 700}, vibrazione());

    risposta = suona("{\"suono\":\"preavviso\"}");
    assertTrue(risposta, risposta.contains("\"data\":{\"suono\":\"preavviso\"}"));
    // Starting a new sound must release the previous player (END state) instead of letting both
    // play.
    assertEquals(State.END, shadowOf(sirena).getState());
    assertEquals(State.STARTED, shadowOf(lettori.get(1)).getState());
    // The warning sound has a shorter pattern: two 400 ms pulses with a 150 ms gap between them.
    assertArrayEquals(new long[]{0, 400, 150, 400}, vibrazione());
  }

  @Test
  public void suonoSconosciutoRifiutato() {
    String risposta = suona("{\"suono\":\"boh\"}");
    assertTrue(risposta, risposta.contains("\"success\":false"));
    assertTrue(risposta, risposta.contains("suono sconosciuto"));
    // An unknown name is rejected before any player is created or the vibrator is touched.
    assertTrue(lettori.isEmpty());
    assertNull(vibrazione());
  }

  @Test
  public void fraseDettaInItalianoAFineSuonoEDistruzioneLibera() {
    // Italian must be registered as available on the shadow engine; the last test leaves this out
    // to exercise the fallback.
    ShadowTextToSpeech.addLanguageAvailability(Locale.ITALY);
    suona("{\"frase\":\"Prima frase\"}");
    TextToSpeech voce = finisciSuono();
    // While the engine is still starting only the newest sentence is kept.
    suona("{\"suono\":\"preavviso\",\"frase\":\"Seconda frase\"}");
    // The same engine instance is expected: a second sentence that arrives during initialisation
    // reuses it instead of creating another.
    assertEquals(voce, finisciSuono());
    // Initialisation is completed by hand here, and only at this point can the queued sentence be
    // spoken.
    shadowOf(voce).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(Collections.singletonList("Seconda frase"), shadowOf(voce).getSpokenTextList());
    assertEquals(Locale.ITALY, shadowOf(voce).getCurrentLanguage());

    suona("{\"suono\":\"sirena\"}");
    // Destroying the activity is expected to release the third player and shut down the speech
    // engine.
    app.destroy();
    assertEquals(State.END, shadowOf(lettori.get(2)).getState());
    assertTrue(shadowOf(voce).isShutdown());
  }

  @Test
  public void fraseTagliataA200Caratteri() {
    ShadowTextToSpeech.addLanguageAvailability(Locale.ITALY);
    // 199 'a' plus "bc" is 201 characters; the expected text is the first 200, that is 199 'a'
    // followed by 'b', with the final 'c' dropped.
    String lunga = "a".repeat(199) + "bc";
    suona("{\"frase\":\"" + lunga + "\"}");
    TextToSpeech voce = finisciSuono();
    shadowOf(voce).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(lunga.substring(0, 200), shadowOf(voce).getLastSpokenText());
  }

  @Test
  public void senzaVoceItalianaMotoreChiusoENienteDetto() {
    // No Italian availability is registered here, so after a successful init the engine is
    // expected to be shut down without speaking.
    suona("{\"frase\":\"Attenzione\"}");
    TextToSpeech voce = finisciSuono();
    shadowOf(voce).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertTrue(shadowOf(voce).isShutdown());
    assertTrue(shadowOf(voce).getSpokenTextList().isEmpty());
  }
}
