/*
 * Covers three services of SitoActivity, started at /multe: the geolocation prompt, the file
 * chooser with its camera option, and downloads. Each is driven through the WebView's
 * WebChromeClient or DownloadListener directly. Every answer the activity gives back to the page
 * is appended as a string to risposte, so most tests end by comparing the whole ordered list.
 * Permission dialogs are answered by dispatching the framework's result to the activity by hand.
 * The shadow declared below lets chooser results be turned into URIs without a WebView provider.
 */
package it.tordaren.carconcierge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Location, file and camera, downloads in SitoActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SitoServiziTest.ParametriSenzaProvider.class)
public class SitoServiziTest {

  /** parseResult needs the WebView provider, which Robolectric lacks: the data URI is the result. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ParametriSenzaProvider {
    @Implementation
    protected static Uri[] parseResult(int esito, Intent dati) {
      // Returns a one-element array holding the intent's data URI on RESULT_OK, and null for any
      // other code or when the intent or its data is missing; for example, RESULT_CANCELED with a
      // null intent gives null.
      return esito == Activity.RESULT_OK && dati != null && dati.getData() != null
          ? new Uri[]{dati.getData()} : null;
    }
  }

  private static final String PORTALE = "https://portale.example";

  private ActivityController<SitoActivity> controllo;
  private SitoActivity sito;
  private WebView web;
  private WebChromeClient chrome;
  /**
   * Ordered log of answers: geolocation callbacks append "origin allowed", and chooser callbacks
   * append the array text, or "null" when no array is passed.
   */
  private final List<String> risposte = new ArrayList<>();

  @Before
  public void avvia() {
    controllo = Telefono.avviaSito("/multe");
    sito = controllo.get();
    web = Telefono.webDi(sito);
    chrome = shadowOf(web).getWebChromeClient();
  }

  private void chiediPosizione(String origine) {
    // Records the origin as passed back plus the allow flag; the remember flag is not recorded.
    chrome.onGeolocationPermissionsShowPrompt(origine,
        (o, consenti, ricorda) -> risposte.add(o + " " + consenti));
  }

  private void scegli(String... tipi) {
    // Returning true means the activity takes on the duty of answering the callback, which the
    // assertion requires for every chooser.
    assertTrue(chrome.onShowFileChooser(web, valori -> risposte.add(Arrays.toString(valori)),
        new WebChromeClient.FileChooserParams() {
          @Override public int getMode() { return MODE_OPEN; }
          @Override public String[] getAcceptTypes() { return tipi; }
          @Override public boolean isCaptureEnabled() { return false; }
          @Override public CharSequence getTitle() { return null; }
          @Override public String getFilenameHint() { return null; }
          @Override public Intent createIntent() {
            // createIntent returns a GET_CONTENT intent for any type, while the accept types
            // change from call to call.
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
          }
        }));
  }

  /** Android's permission dialog answered as a user who allows only the approximate location. */
  private void soloPosizioneApprossimata(ShadowActivity.PermissionsRequest domanda) {
    // The app-level grant makes later permission checks see coarse location as granted; the
    // dispatched result tells the pending request that fine location was denied and coarse
    // granted, in the same order as requestedPermissions.
    shadowOf(sito.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // "@android:requestPermissions:" is the prefix under which Activity routes a permission result
    // to onRequestPermissionsResult.
    shadowOf(sito).internalCallDispatchActivityResult("@android:requestPermissions:",
        domanda.requestCode, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, domanda.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}));
  }

  @Test
  public void posizioneSoloAlPortale() {
    chiediPosizione("https://altro.example");
    // A foreign origin is refused outright, without asking Android for anything.
    assertNull(shadowOf(sito).getLastRequestedPermission());

    chiediPosizione(PORTALE);
    ShadowActivity.PermissionsRequest domanda = shadowOf(sito).getLastRequestedPermission();
    assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION}, domanda.requestedPermissions);
    soloPosizioneApprossimata(domanda);
    // The trailing slash still matches the portal, and with coarse location now granted no new
    // request is made, so the latest request is the same object.
    chiediPosizione(PORTALE + "/"); // already granted: allowed without asking
    assertSame(domanda, shadowOf(sito).getLastRequestedPermission());

    // With coarse location denied, the next prompt starts a request that is never answered;
    // destroying the activity is expected to refuse it with false.
    shadowOf(sito.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    chiediPosizione(PORTALE);
    controllo.pause().stop().destroy(); // the pending request is refused
    assertEquals(List.of("https://altro.example false", PORTALE + " true", PORTALE + "/ true",
        PORTALE + " false"), risposte);
  }

  @Test
  public void richiestaNuovaRifiutaQuellaInAttesa() {
    // The second prompt arrives while the first is still pending, and the first is answered false.
    chiediPosizione(PORTALE + "/a");
    chiediPosizione(PORTALE + "/b");
    assertEquals(PORTALE + "/a false", risposte.get(0));
  }

  @Test
  public void fileOFotoPerLaPagina() throws Exception {
    scegli("image/*");
    IntentForResult foto = shadowOf(sito).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, foto.intent.getAction());
    // For image types the chooser carries the camera intent as its first initial intent; the PDF
    // chooser below has none.
    Intent camera = (Intent) foto.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri scatto = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    // The photo URI comes from the app's FileProvider, and its last segment names a file under
    // cache/foto, which the test writes to as the camera would.
    assertEquals("it.tordaren.carconcierge.fileprovider", scatto.getAuthority());
    File file = new File(sito.getCacheDir(), "foto/" + scatto.getLastPathSegment());
    Files.write(file.toPath(), new byte[]{1, 2, 3});
    // The picker gives no file: the photo goes to the page.
    shadowOf(sito).receiveResult(foto.intent, Activity.RESULT_OK, new Intent());

    scegli("application/pdf");
    scegli("application/pdf"); // the newer chooser answers the first with null
    IntentForResult pdf = shadowOf(sito).getNextStartedActivityForResult();
    assertNull(pdf.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    shadowOf(sito).receiveResult(pdf.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://documenti/verbale.pdf")));

    // No accept types at all; a cancelled result with null data gives null.
    scegli();
    shadowOf(sito).receiveResult(shadowOf(sito).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    assertEquals(List.of("[" + scatto + "]", "null", "[content://documenti/verbale.pdf]", "null"),
        risposte);

    sito.finish();
    controllo.pause().stop().destroy();
    // After finish and destroy, the foto directory must be empty, so the captured photo is
    // expected to be deleted on teardown.
    assertEquals(0, file.getParentFile().listFiles().length);
  }

  @Test
  public void scaricaDalPortale() {
    // The portal's session cookie is expected to show up as a Cookie header on the download
    // request.
    CookieManager.getInstance().setCookie(PORTALE, "sessione=abc");
    // A download from another host is ignored; only the portal one reaches DownloadManager, hence
    // the request count of 1.
    shadowOf(web).getDownloadListener().onDownloadStart("https://altro.example/x.pdf", "Agente",
        null, "application/pdf", 10);
    shadowOf(web).getDownloadListener().onDownloadStart(PORTALE + "/doc?id=1", "Agente",
        "attachment; filename=\"verbale.pdf\"", "application/pdf", 10);

    DownloadManager scarichi = sito.getSystemService(DownloadManager.class);
    assertEquals(1, shadowOf(scarichi).getRequestCount());
    var richiesta = shadowOf(shadowOf(scarichi).getRequest(0));
    assertEquals(Uri.parse(PORTALE + "/doc?id=1"), richiesta.getUri());
    assertTrue(richiesta.getRequestHeaders().contains(Pair.create("Cookie", "sessione=abc")));
    assertTrue(richiesta.getRequestHeaders().contains(Pair.create("User-Agent", "Agente")));
    // The file name comes from the Content-Disposition header, and the file is saved under a
    // Download directory.
    assertTrue(richiesta.getDestination().toString().endsWith("/Download/verbale.pdf"));
    assertEquals("Scarico verbale.pdf", ShadowToast.getTextOfLatestToast());
  }
}
