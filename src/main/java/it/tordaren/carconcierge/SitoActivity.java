/*
 * Shows one https site in a full-screen WebView and keeps page navigation, location, file picking,
 * camera capture and downloads tied to that host. onCreate registers two activity-result
 * launchers, builds the views, configures the WebView and its clients, then loads SITO plus an
 * optional relative path taken from the intent. The WebView callbacks park pending requests in
 * fields (sceltaFile, posizioneCallback with posizioneOrigine, fotoFile with fotoUri). The
 * launcher results later answer and clear them, and onDestroy answers any still open.
 * erroreDiPagina and the error overlay are shared by the page callbacks, mostraErrore and the
 * retry button.
 */
package it.tordaren.carconcierge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;

/**
 * Car Concierge: il sito del portale dentro una WebView, con posizione, fotocamera, file e
 * scaricamenti, limitati al dominio del sito.
 */
public class SitoActivity extends AppCompatActivity {

  /** Indirizzo base del sito. */
  static final String SITO = "https://portale.example";
  /**
   * nostroSito compares this with each URI's encoded authority, so it holds the bare host with no
   * port and no userinfo.
   */
  private static final String HOST_SITO = "portale.example";
  /** Chiave dell'aggancio Capacitor: un percorso "/..." da aprire nel portale. */
  public static final String EXTRA_PERCORSO = "percorso";
  private static final String TAG = "CC-Sito";

  /**
   * Created in costruisciSchermata and set to null in onDestroy, which is why the lifecycle
   * methods check it for null.
   */
  private WebView web;
  private ProgressBar progresso;
  private View schermataErrore;

  /**
   * Both launchers are assigned in onCreate, before the activity starts, as
   * registerForActivityResult requires.
   */
  private ActivityResultLauncher<Intent> selettore;
  private ActivityResultLauncher<String[]> permessiPosizione;

  /** Il callback del sito, tenuto a portata finché l'utente non risponde al popup di Android. */
  private GeolocationPermissions.Callback posizioneCallback;
  /**
   * Kept next to posizioneCallback so the permission result answers the same origin that asked.
   */
  private String posizioneOrigine;
  /**
   * Pending page callback. It is answered exactly once: by the selettore result, by a newer
   * chooser request, by a failed launch, or by onDestroy.
   */
  private ValueCallback<Uri[]> sceltaFile;
  private Uri fotoUri;
  /**
   * Reset on every chooser request and set only by nuovaFoto, so a stale photo is never returned
   * for a later chooser.
   */
  private File fotoFile;
  /**
   * Root URL by default. onCreate replaces it with a checked relative path, and riprovaACaricare
   * reuses it when no page has loaded yet.
   */
  private String partenza = SITO + "/";
  /** Vero se l'activity è stata ricreata da uno stato salvato. */
  private boolean ripartita;
  /** onPageFinished arriva anche dopo un errore: ricorda che il caricamento è fallito. */
  private boolean erroreDiPagina;

  @Override
  protected void onCreate(Bundle salvato) {
    super.onCreate(salvato);
    // Read by onRenderProcessGone to decide between recreating and finishing.
    ripartita = salvato != null;

    // In debug il sito si apre nei devtools e si vedono gli errori silenziosi.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    // Contenuto da bordo a bordo, con icone scure nelle barre di sistema.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    // Drawing under the system bars needs the padding that the insets listener in
    // costruisciSchermata applies.
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightStatusBars(true);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
        .setAppearanceLightNavigationBars(true);

    selettore = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), risultato -> {
      // The field is read and cleared before any work, so a repeated or late result cannot answer
      // the page twice.
      ValueCallback<Uri[]> c = sceltaFile;
      sceltaFile = null;
      if (c == null) return;
      Uri[] scelta = null;
      // Se il selettore non restituisce file, si usa la foto scattata, se non è vuota.
      if (risultato.getResultCode() == Activity.RESULT_OK) {
        Intent intent = risultato.getData();
        // parseResult returns null for a result with no data URI, which lets the camera branch
        // take over.
        Uri[] parsati = intent != null ? WebChromeClient.FileChooserParams.parseResult(risultato.getResultCode(), intent) : null;
        if (parsati != null && parsati.length > 0) {
          scelta = parsati;
        } else if (fotoFile != null && fotoFile.length() > 0) {
          scelta = new Uri[]{fotoUri};
        }
      }
      // Cancelled or failed results deliver null, which ends the page's pending file request.
      c.onReceiveValue(scelta);
    });

    permessiPosizione = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), esiti -> {
      // The individual grants are ignored. haPosizione re-reads the permissions, so a grant of
      // either fine or coarse allows the origin; false means the choice is not retained.
      GeolocationPermissions.Callback cb = posizioneCallback;
      String origine = posizioneOrigine;
      posizioneCallback = null;
      posizioneOrigine = null;
      if (cb != null) cb.invoke(origine, haPosizione(), false);
    });

    // Must run before configuraWebView, because it creates web and progresso, which the clients
    // use.
    costruisciSchermata();
    configuraWebView();

    // Indietro: naviga nella cronologia della WebView; sulla schermata di errore chiude l'activity.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // When the error overlay is visible, Back finishes even if history exists.
        if (schermataErrore.getVisibility() != View.VISIBLE && web.canGoBack()) {
          web.goBack();
        } else {
          finish();
        }
      }
    });

    // Runs on every creation, recreation included, and empties the photo folder left by an earlier
    // instance.
    pulisciFoto();

    // Si accettano solo percorsi relativi al sito.
    String percorso = getIntent() != null ? getIntent().getStringExtra(EXTRA_PERCORSO) : null;
    // Example: "/b/abc123" gives SITO + "/b/abc123". "//x", "abc" or a path with a backslash keep
    // the root. Paths over 200 characters are also rejected.
    if (percorso != null && percorso.startsWith("/") && !percorso.startsWith("//") && !percorso.contains("\\") && percorso.length() <= 200) {
      partenza = SITO + percorso;
    }

    // Con stato ripristinato si carica la partenza solo se la WebView non ha già un URL.
    if (salvato != null) web.restoreState(salvato);
    // restoreState can leave no current URL, and then the start URL is loaded as on a fresh
    // launch.
    if (salvato == null || web.getUrl() == null) web.loadUrl(partenza);
  }

  private void costruisciSchermata() {
    FrameLayout radice = new FrameLayout(this);
    radice.setBackgroundColor(ContextCompat.getColor(this, R.color.sfondo));

    web = new WebView(this);
    web.setBackgroundColor(ContextCompat.getColor(this, R.color.sfondo));
    radice.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // The range 0–100 matches the percentages passed to onProgressChanged.
    progresso = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progresso.setMax(100);
    progresso.setVisibility(View.GONE);
    // A 4dp strip pinned to the top, drawn over the WebView.
    radice.addView(progresso, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4), Gravity.TOP));

    // Mostrata quando il sito non è raggiungibile.
    LinearLayout errore = new LinearLayout(this);
    errore.setOrientation(LinearLayout.VERTICAL);
    errore.setGravity(Gravity.CENTER);
    errore.setPadding(dp(24), dp(24), dp(24), dp(24));
    errore.setBackgroundColor(ContextCompat.getColor(this, R.color.sfondo));

    TextView messaggio = new TextView(this);
    messaggio.setText("Non riesco a collegarmi a Car Concierge. Controlla la connessione e riprova.");
    messaggio.setTextColor(ContextCompat.getColor(this, R.color.testo));
    messaggio.setTextSize(18);
    messaggio.setGravity(Gravity.CENTER);
    errore.addView(messaggio, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    Button riprova = pillola("Riprova", true);
    riprova.setOnClickListener(v -> riprovaACaricare());
    LinearLayout.LayoutParams parRiprova = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    parRiprova.topMargin = dp(16);
    errore.addView(riprova, parRiprova);

    Button chiudi = pillola("Torna ad ALERT MULTE", false);
    chiudi.setOnClickListener(v -> finish());
    LinearLayout.LayoutParams parChiudi = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    parChiudi.topMargin = dp(8);
    errore.addView(chiudi, parChiudi);

    errore.setVisibility(View.GONE);
    schermataErrore = errore;
    // Added last so it draws above both the WebView and the progress bar.
    radice.addView(errore, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    setContentView(radice);

    // Padding per le barre di sistema e il ritaglio del display.
    ViewCompat.setOnApplyWindowInsetsListener(radice, (vista, insiemi) -> {
      // The display cutout is merged with the system bars so content also avoids a notch.
      Insets bar = insiemi.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      // In basso conta anche la tastiera.
      Insets tastiera = insiemi.getInsets(WindowInsetsCompat.Type.ime());
      // Example: navigation bar bottom 48, keyboard bottom 900 gives 900, so the page shrinks
      // above the keyboard.
      vista.setPadding(bar.left, bar.top, bar.right, Math.max(bar.bottom, tastiera.bottom));
      // CONSUMED stops child views from receiving the same insets and padding twice.
      return WindowInsetsCompat.CONSUMED;
    });
  }

  private int dp(int v) {
    // Example at density 2.75: dp(24) = round(66.0) = 66 px; dp(4) = 11.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  /**
   * piena=true gives a filled primary-colour button; false gives a white button with a 1dp border.
   */
  private Button pillola(String testo, boolean piena) {
    Button b = new Button(this);
    b.setText(testo);
    b.setAllCaps(false);
    b.setTextSize(16);
    b.setTypeface(b.getTypeface(), android.graphics.Typeface.BOLD);
    // 48dp is set both as the TextView minimum height and as the View minimum height.
    b.setMinHeight(dp(48));
    b.setMinimumHeight(dp(48));
    b.setPadding(dp(24), 0, dp(24), 0);
    // Niente elevazione.
    b.setStateListAnimator(null);

    GradientDrawable sfondo = new GradientDrawable();
    // A radius of half the 48dp minimum height rounds the ends into a pill.
    sfondo.setCornerRadius(dp(24));
    sfondo.setColor(ContextCompat.getColor(this, piena ? R.color.colorPrimary : R.color.bianco));
    if (!piena) sfondo.setStroke(dp(1), ContextCompat.getColor(this, R.color.bordo));
    b.setBackground(sfondo);
    b.setTextColor(ContextCompat.getColor(this, piena ? R.color.bianco : R.color.testo));
    return b;
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void configuraWebView() {
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Local files, content URIs, http subresources on https pages and popup windows are all
    // switched off.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSupportMultipleWindows(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    // Page requests still pass through onGeolocationPermissionsShowPrompt before any position is
    // shared.
    s.setGeolocationEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(true);
    // La riproduzione dei media richiede un gesto dell'utente.
    s.setMediaPlaybackRequiresUserGesture(true);

    String versione = "";
    try {
      versione = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException ignorato) {
      // Il pacchetto è questa app: la versione resta vuota.
    }
    // L'user agent porta il nome e la versione dell'app.
    s.setUserAgentString(s.getUserAgentString() + " CarConciergeApp/" + versione);

    CookieManager cookie = CookieManager.getInstance();
    cookie.setAcceptCookie(true);
    // Only cookies of the loaded site's own domain are stored.
    cookie.setAcceptThirdPartyCookies(web, false);

    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView vista, WebResourceRequest richiesta) {
        Uri url = richiesta.getUrl();
        // Returning false lets the WebView load same-site links itself; anything else is cancelled
        // and passed to apriFuori.
        if (nostroSito(url)) return false;
        apriFuori(url);
        return true;
      }

      @Override
      public void onPageStarted(WebView vista, String url, android.graphics.Bitmap icona) {
        // Cleared at each new load, so an error from an earlier page does not keep the overlay up.
        erroreDiPagina = false;
        progresso.setProgress(0);
        progresso.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView vista, String url) {
        progresso.setVisibility(View.GONE);
        // Dopo un errore la schermata di errore resta visibile.
        if (!erroreDiPagina) schermataErrore.setVisibility(View.GONE);
        // Writes cookies to storage now, so a session survives the process being killed.
        CookieManager.getInstance().flush();

        // Only debuggable builds log which web APIs the page can see.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
          vista.evaluateJavascript(
              "JSON.stringify({push:'PushManager' in window,notifiche:'Notification' in window,"
                  + "sw:'serviceWorker' in navigator,posizione:'geolocation' in navigator,"
                  + "agente:navigator.userAgent})",
              capacita -> Log.i(TAG, "capacita " + capacita));
        }
      }

      @Override
      public void onReceivedError(WebView vista, WebResourceRequest richiesta, WebResourceError errore) {
        // Solo gli errori del frame principale mostrano la schermata di errore.
        if (richiesta.isForMainFrame()) mostraErrore();
      }

      /**
       * Errore SSL: il caricamento si annulla e si mostra la schermata di errore.
       */
      @Override
      public void onReceivedSslError(WebView vista, SslErrorHandler gestore, SslError errore) {
        // cancel() stops the load instead of continuing past the certificate error.
        gestore.cancel();
        mostraErrore();
      }

      @Override
      public boolean onRenderProcessGone(WebView vista, RenderProcessGoneDetail dettaglio) {
        // Se l'activity è già stata ricreata si chiude, altrimenti si ricrea.
        if (ripartita) {
          // A second renderer loss in a recreated instance closes the activity instead of
          // recreating in a loop.
          finish();
        } else {
          // recreate passes saved state, so the new instance has ripartita true.
          runOnUiThread(SitoActivity.this::recreate);
        }
        // Returning true tells the WebView the loss was handled; otherwise the app process would
        // be ended.
        return true;
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView vista, int pct) {
        progresso.setProgress(pct);
      }

      @Override
      public boolean onShowFileChooser(WebView vista, ValueCallback<Uri[]> callback, FileChooserParams parametri) {
        // Un selettore ancora in attesa riceve null.
        if (sceltaFile != null) sceltaFile.onReceiveValue(null);
        sceltaFile = callback;
        fotoFile = null;
        fotoUri = null;
        try {
          Intent via = parametri.createIntent();
          // EXTRA_INITIAL_INTENTS puts the camera option next to the apps offered for the chooser
          // intent.
          Intent intent = Intent.createChooser(via, "Scegli un file");
          // La fotocamera si offre solo quando il campo accetta immagini.
          if (accettaImmagini(parametri.getAcceptTypes())) {
            Intent foto = nuovaFoto();
            if (foto != null) intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{foto});
          }
          selettore.launch(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
          // On a failed launch the field is cleared and the page gets null right away, because no
          // result will arrive.
          sceltaFile = null;
          callback.onReceiveValue(null);
        }
        // true means this code owns the callback and will always deliver a value.
        return true;
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(String origine, GeolocationPermissions.Callback callback) {
        // Solo il nostro host riceve la posizione.
        if (!nostroSito(Uri.parse(origine))) {
          callback.invoke(origine, false, false);
          return;
        }
        // When permission is already granted, the origin is allowed without the system prompt.
        if (haPosizione()) {
          callback.invoke(origine, true, false);
          return;
        }
        // Una richiesta precedente ancora in attesa viene rifiutata.
        if (posizioneCallback != null) posizioneCallback.invoke(posizioneOrigine, false, false);
        posizioneCallback = callback;
        posizioneOrigine = origine;
        // Both permissions are requested together. The user may grant only coarse, which
        // haPosizione accepts.
        permessiPosizione.launch(new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION});
      }

      @Override
      public boolean onJsAlert(WebView v, String url, String testo, JsResult risposta) {
        // Native dialogs replace the WebView defaults. Back or an outside tap cancels, so the
        // page's JsResult is always answered.
        new AlertDialog.Builder(SitoActivity.this).setMessage(testo)
            .setPositiveButton("OK", (d, w) -> risposta.confirm())
            .setOnCancelListener(d -> risposta.cancel()).show();
        return true;
      }

      @Override
      public boolean onJsConfirm(WebView v, String url, String testo, JsResult risposta) {
        // OK confirms. Annulla and a cancel both cancel, so the page's confirm() returns false.
        new AlertDialog.Builder(SitoActivity.this).setMessage(testo)
            .setPositiveButton("OK", (d, w) -> risposta.confirm())
            .setNegativeButton("Annulla", (d, w) -> risposta.cancel())
            .setOnCancelListener(d -> risposta.cancel()).show();
        return true;
      }
    });

    // Inside the lambda, this is the activity, used as Context for the downloads folder and the
    // toasts.
    web.setDownloadListener((url, agente, disposizione, mime, lunghezza) -> {
      Uri uri = Uri.parse(url);
      // Downloads from other hosts are dropped without any message.
      if (!nostroSito(uri)) return;
      try {
        // Nome del file ricavato da URL, Content-Disposition e tipo.
        String nome = URLUtil.guessFileName(url, disposizione, mime);
        DownloadManager.Request richiesta = new DownloadManager.Request(uri);
        if (mime != null) richiesta.setMimeType(mime);
        // Il download porta i cookie e l'user agent della WebView.
        String cookies = CookieManager.getInstance().getCookie(url);
        // Without these headers the system download would not carry the WebView session, and a
        // protected file could fail.
        if (cookies != null) richiesta.addRequestHeader("Cookie", cookies);
        if (agente != null) richiesta.addRequestHeader("User-Agent", agente);
        richiesta.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // From Android 10 the file goes to the public Downloads folder; earlier versions use the
          // app's own external folder, which needs no storage permission.
          richiesta.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nome);
        } else {
          richiesta.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, nome);
        }
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(richiesta);
        Toast.makeText(this, "Scarico " + nome, Toast.LENGTH_SHORT).show();
      } catch (RuntimeException e) {
        // Catches runtime failures from building or enqueuing the request and shows a toast
        // instead of crashing.
        Toast.makeText(this, "Non riesco a scaricare il file.", Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Vero se "https" e lo stesso host esatto del sito. Un "userinfo" non entra.
   */
  private static boolean nostroSito(Uri u) {
    return u != null && "https".equals(u.getScheme()) && HOST_SITO.equals(u.getEncodedAuthority()) && u.toString().indexOf('\\') < 0;
  }

  /** I link esterni si consegnano all'app competente. */
  private void apriFuori(Uri u) {
    if (u == null) return;
    String s = u.getScheme();
    // Gli altri schemi vengono ignorati.
    if (!"https".equals(s) && !"mailto".equals(s) && !"tel".equals(s)) return;
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, u));
    } catch (ActivityNotFoundException nessuna) {
      Toast.makeText(this, "Non trovo un'app per aprire questo collegamento.", Toast.LENGTH_LONG).show();
    }
  }

  private void mostraErrore() {
    // Set before onPageFinished, which runs after a failed load and reads this flag to keep the
    // overlay visible.
    erroreDiPagina = true;
    progresso.setVisibility(View.GONE);
    schermataErrore.setVisibility(View.VISIBLE);
  }

  /**
   * Ricarica la pagina corrente, o la partenza se non c'è ancora una pagina.
   */
  private void riprovaACaricare() {
    erroreDiPagina = false;
    schermataErrore.setVisibility(View.GONE);
    // getUrl is null when nothing has loaded yet, and then reload would have nothing to repeat.
    if (web.getUrl() != null) {
      web.reload();
    } else {
      web.loadUrl(partenza);
    }
  }

  private boolean haPosizione() {
    // Either level of location grant is enough for the web page.
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Vero se il campo accetta immagini o qualunque tipo.
   */
  private static boolean accettaImmagini(String[] tipi) {
    // Example: accept types {""} or none allow the camera; {"application/pdf"} does not.
    if (tipi == null || tipi.length == 0) return true;
    for (String tipo : tipi) {
      if (tipo == null || tipo.isEmpty() || tipo.startsWith("image/") || tipo.equals("*/*")) return true;
    }
    return false;
  }

  /**
   * Intent per scattare una foto in un file della cache, condiviso tramite FileProvider;
   * null se non si può.
   */
  private Intent nuovaFoto() {
    try {
      File cartella = new File(getCacheDir(), CAMERA_DIR);
      // Returns null when the folder cannot be created, so the chooser opens without a camera
      // option.
      if (!cartella.exists() && !cartella.mkdirs()) return null;
      // The current time in the name keeps each shot's file distinct.
      fotoFile = new File(cartella, "foto-" + System.currentTimeMillis() + ".jpg");
      // The authority must match the FileProvider declared for the package, and the folder must be
      // one that provider exposes, or a runtime exception sends control to the catch.
      fotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", fotoFile);
      Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      in.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
      // The grant flags let the camera app write into the cache file through the content URI.
      in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      return in;
    } catch (RuntimeException nessunaCamera) {
      // Cleared so the selettore result cannot return a photo that was never set up.
      fotoFile = null;
      fotoUri = null;
      return null;
    }
  }

  private static final String CAMERA_DIR = "foto";

  /** Svuota la cartella delle foto. */
  private void pulisciFoto() {
    File cartella = new File(getCacheDir(), CAMERA_DIR);
    // listFiles returns null when the folder does not exist yet, as on first launch.
    File[] file = cartella.listFiles();
    if (file == null) return;
    for (File f : file) {
      if (!f.delete()) Log.w(TAG, "foto non cancellata");
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle fuori) {
    super.onSaveInstanceState(fuori);
    // Saves WebView history so onCreate can restore it after recreation.
    if (web != null) web.saveState(fuori);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resumes timers and scripts paused in onPause.
    if (web != null) web.onResume();
  }

  @Override
  protected void onPause() {
    if (web != null) {
      web.onPause();
      // Persists cookies whenever the activity leaves the foreground.
      CookieManager.getInstance().flush();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Open page requests get a null or denied answer before the WebView goes away.
    if (sceltaFile != null) sceltaFile.onReceiveValue(null);
    if (posizioneCallback != null) posizioneCallback.invoke(posizioneOrigine, false, false);
    // Le foto si cancellano solo alla chiusura definitiva.
    if (isFinishing()) pulisciFoto();
    if (web != null) {
      ViewGroup padre = (ViewGroup) web.getParent();
      // The view is removed from the hierarchy before destroy, which the WebView needs to be
      // destroyed while detached.
      if (padre != null) padre.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
}
