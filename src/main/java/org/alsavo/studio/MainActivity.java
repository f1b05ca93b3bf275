package org.alsavo.studio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Mizo Solfa Studio on a phone is the website, and this is the screen it runs in.
 * <p>
 * The page reaches Android only through the MizoShell bridge: saving, sharing, viewing
 * and printing files, keeping the screen on, audio focus, the bar colours and the song
 * store. Everything in the music itself runs in JavaScript.
 */
public final class MainActivity extends Activity {

    /**
     * The page's own files are served from this host out of the app's assets. Every
     * other host gets nothing, and links to it open in another app.
     */
    private static final String ORIGIN_HOST = "appassets.androidplatform.net";
    private static final String START = "https://" + ORIGIN_HOST + "/index.html";

    /** The largest incoming file accepted: 24 MiB. */
    private static final long LARGEST_SONG = 25165824L;

    private static final int ASK_FILES = 1;
    private static final int ASK_SAVE  = 2;
    private static final int ASK_SHARE = 3;

    /**
     * Major WebView versions below this get a note in place of the page.
     */
    private static final int OLDEST_WEBVIEW = 108;

    private FrameLayout root;
    private WebView web;

    private Store store;

    /** Files the page has written out, by the id it gave them. */
    private final Map<String, File> outgoing = new HashMap<>();

    private AudioManager audio;

    private AudioFocusRequest focus;

    private String saving;
    private String sharing;

    private boolean pageReady;

    private final List<Uri> incoming = new ArrayList<>();

    /** The colour the bars are painted. */
    private int barsColor = Color.WHITE;

    // The page's file chooser, while it waits for an answer.

    private ValueCallback<Uri[]> filesAsked;

    @Override
    protected void onCreate(Bundle saved)
    {
        super.onCreate(saved);

        root = new FrameLayout(this);
        setContentView(root);

        // On this path store and audio stay null, so take and onDestroy check for that before
        // using them.
        if (webViewVersion() < OLDEST_WEBVIEW) {

            var note = new TextView(this);
            note.setText(R.string.old_webview);
            note.setTextSize(18);
            note.setPadding(64, 160, 64, 64);
            root.addView(note);
            return;
        }

        store = new Store(new File(getFilesDir(), "songs"));
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The volume keys change the music volume even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Files the page wrote out on an earlier run are deleted at start. The folder itself is
        // kept.
        clear(OutFiles.folder(this));
        keepInsideTheBars();
        bars(Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                this::back
            );
        }

        // Only a fresh start takes the launching intent; a recreated screen must not
        // take the same file in again.
        if (saved == null) {

            // pageReady is still false here, so the file waits in incoming until the page calls
            // ready.
            take(getIntent());
        }

        openPage();
    }

    /**
     * The major version of the installed WebView, or 0 if it is unknown. A version that
     * cannot be read is taken as the oldest one that works.
     */
    private int webViewVersion()
    {
        var engine = WebView.getCurrentWebViewPackage();

        if (engine == null || engine.versionName == null) {

            return 0;
        }

        try {
            // The major version is the part before the first dot, so "120.0.6099.230" gives 120.
            return Integer.parseInt(engine.versionName.split("\\.")[0]);
        }
        catch (NumberFormatException notAVersion) {

            return OLDEST_WEBVIEW;
        }
    }

    // --- The page ---

    private void openPage()
    {
        // The page says through the bridge when it is ready for files.
        pageReady = false;

        web = new WebView(this);
        // The page fills the padded root.
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        var set = web.getSettings();

        set.setJavaScriptEnabled(true);

        // The page keeps its state in DOM storage; it gets no file or content access.
        set.setDomStorageEnabled(true);
        set.setAllowFileAccess(false);
        set.setAllowContentAccess(false);
        set.setGeolocationEnabled(false);

        // Songs may start playing without a tap.
        set.setMediaPlaybackRequiresUserGesture(false);

        // Never load plain http into the page.
        set.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // The system font scale is ignored; the page sizes its own text.
        set.setTextZoom(100);

        set.setSupportZoom(false);
        set.setBuiltInZoomControls(false);
        set.setDisplayZoomControls(false);

        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Only a debuggable build lets its page be inspected.
        WebView.setWebContentsDebuggingEnabled(
            (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
        );

        web.addJavascriptInterface(new Bridge(), "MizoShell");
        web.setWebViewClient(new Page());
        web.setWebChromeClient(new Asks());

        web.loadUrl(START);
    }

    /**
     * Draw edge to edge, and pad the content so it stays clear of the system bars, the
     * cutout and the keyboard.
     */
    private void keepInsideTheBars()
    {
        root.setOnApplyWindowInsetsListener((screen, insets) -> {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                var room = insets.getInsets(
                    WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime()
                );
                screen.setPadding(room.left, room.top, room.right, room.bottom);
                // The insets are consumed here, so the WebView inside is not padded a second time.
                return WindowInsets.CONSUMED;
            }

            screen.setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
            );

            return insets.consumeSystemWindowInsets();
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            getWindow().setDecorFitsSystemWindows(false);
        }
        else {
            // Below API 30 these flags lay the content out under the bars, and the listener above
            // pads it back.
            root.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    /** Paint the background and the bars in this colour, with dark bar icons on a light
     *  colour and light icons on a dark one. */
    private void bars(int color)
    {
        barsColor = color;
        root.setBackgroundColor(color);

        // A colour is light when its luminance is above 0.5, and light colours get dark icons.
        // White 0xFFFFFFFF (1.0) gets dark icons; black (0.0) gets light ones.
        var darkIcons = Color.luminance(color) > 0.5f;

        // Only below API 35 are the bar colours set here. The transparent bars let the root
        // background show through.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            getWindow().setStatusBarColor(Color.TRANSPARENT);

            // Before API 27 the navigation bar icons cannot be dark, so a light colour
            // gets a black navigation bar.
            int navigationBar = Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 && darkIcons
                ? Color.BLACK : Color.TRANSPARENT;

            getWindow().setNavigationBarColor(navigationBar);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // APPEARANCE_LIGHT_* asks for dark icons on light bars. The mask limits the change to
            // these two bits.
            var light = darkIcons
                ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                  | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                : 0;

            var mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                     | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

            var controller = getWindow().getInsetsController();

            if (controller != null) {
                controller.setSystemBarsAppearance(light, mask);
            }
        }
        else {
            // Only the light-bar bits are cleared and set, so the layout flags from
            // keepInsideTheBars stay on.
            var flags = root.getSystemUiVisibility();

            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags &= ~(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);

            if (darkIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                flags |= Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                    ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0;
            }

            root.setSystemUiVisibility(flags);
        }
    }

    /** The insets change when the screen turns. */
    @Override
    public void onConfigurationChanged(Configuration now)
    {
        super.onConfigurationChanged(now);
        if (root != null) root.requestApplyInsets();
    }

    /**
     * Back goes back in the page, or else sends the app to the background.
     */
    private void back()
    {
        if (web != null && web.canGoBack()) {

            web.goBack();
        }
        else {
            // The task goes to the background instead of finishing, so the page keeps its state.
            moveTaskToBack(true);
        }
    }

    /**
     * Back takes this path below API 33, where no callback is registered.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed()
    {
        back();
    }

    final class Page extends WebViewClient {

        /**
         * Serves the page's files out of the assets; anything else gets a 404.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            var url = request.getUrl();

            // Other hosts get a 404, so the page can load nothing from outside.
            if (!ORIGIN_HOST.equals(url.getHost())) {

                return nothing();
            }

            // "/index.html" becomes "index.html", and "/" or no path becomes "", which serves
            // index.html.
            var wanted = url.getPath() == null
                ? "" : url.getPath().replaceFirst("^/+", "");

            if (wanted.isEmpty()) {

                wanted = "index.html";
            }

            try {
                var file = getAssets().open(wanted, AssetManager.ACCESS_STREAMING);
                var kind = typeOf(wanted);

                // The assets are not cached.
                var response = new WebResourceResponse(kind, isText(kind) ? "UTF-8" : null, file);
                var headers  = new HashMap<String, String>();
                headers.put("Cache-Control", "no-cache");
                response.setResponseHeaders(headers);
                return response;
            }
            catch (IOException nothingThere) {

                return nothing();
            }
        }

        private WebResourceResponse nothing()
        {
            return new WebResourceResponse(
                "text/plain", "UTF-8", 404, "Not found",
                new HashMap<>(), new ByteArrayInputStream(new byte[0])
            );
        }

        // Text types are served with a UTF-8 charset.
        private boolean isText(String type)
        {
            return type.startsWith("text/")
                || type.endsWith("json")
                || type.endsWith("svg+xml");
        }

        static String typeOf(String path)
        {
            // "a/B.TTF" gives "ttf". A path with no dot makes the whole path the extension, so
            // "LICENSE" gives "license" and octet-stream.
            var extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);

            switch (extension) {

                case "html": return "text/html";
                case "js":   return "text/javascript";
                case "css":  return "text/css";
                case "json": return "application/json";
                case "svg":  return "image/svg+xml";
                case "png":  return "image/png";
                case "otf":  return "font/otf";
                case "ttf":  return "font/ttf";
                case "mp3":  return "audio/mpeg";
                case "txt":
                case "md":   return "text/plain";
                default:     return "application/octet-stream";
            }
        }

        /** The page's own links stay in; an https link followed by a tap opens in
         *  another app, and anything else goes nowhere. */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            if (ORIGIN_HOST.equals(request.getUrl().getHost())) {

                return false;
            }

            if ("https".equals(request.getUrl().getScheme()) && request.hasGesture()) {

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                }
                catch (ActivityNotFoundException nobody) {

                    // No app can open it.
                }
            }

            // Returning true keeps the WebView from loading the link, even when no app opened it.
            return true;
        }

        /** When the page's renderer dies, a new page takes its place. */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // The dead view is removed and destroyed before openPage adds a new one. openPage also
            // resets pageReady, so incoming files wait for the new page.
            root.removeView(web);
            web.destroy();

            // A waiting file chooser dies with it.
            answerFiles(null);
            openPage();
            // True tells the WebView the app handled the crash, so the app is not ended with the
            // renderer.
            return true;
        }
    }

    private final class Asks extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> chosen,
                                         FileChooserParams params)
        {
            // A chooser still waiting is answered with null first, so no callback is left
            // unanswered.
            answerFiles(null);
            filesAsked = chosen;

            var pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");

            pick.putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE
            );

            try {
                startActivityForResult(pick, ASK_FILES);
            }
            catch (ActivityNotFoundException nobody) {

                answerFiles(null);
            }

            // True means the app answers the callback itself, here or in onActivityResult.
            return true;
        }
    }

    /** Answer the page's file chooser, if it is waiting; null means nothing was
     *  chosen. */
    private void answerFiles(Uri[] chosen)
    {
        if (filesAsked != null) filesAsked.onReceiveValue(chosen);
        filesAsked = null;
    }

    @Override
    protected void onActivityResult(int asked, int code, Intent data)
    {
        super.onActivityResult(asked, code, data);

        if (asked == ASK_FILES) {

            Uri[] chosen = null;

            if (code == RESULT_OK && data != null) {

                // A multiple pick comes back as clip data; a single pick comes back in getData.
                if (data.getClipData() != null) {

                    chosen = new Uri[data.getClipData().getItemCount()];

                    for (int one = 0; one < chosen.length; one++) {

                        chosen[one] = data.getClipData().getItemAt(one).getUri();
                    }
                }
                else if (data.getData() != null) {

                    chosen = new Uri[] { data.getData() };
                }
            }

            answerFiles(chosen);
        }
        else if (asked == ASK_SAVE && saving != null) {

            var id = saving;
            // saving is cleared before the copy starts, so the next save is not refused while this
            // one copies.
            saving = null;

            if (code != RESULT_OK || data == null || data.getData() == null) {

                answer(id, "cancelled");
                return;
            }

            // Copying may take a while, so it runs off the main thread.
            var to   = data.getData();
            // The file is looked up on the main thread, before the copy thread starts.
            var file = fileOf(id);

            new Thread(() -> {
                try {
                    copy(file, to);
                    answer(id, "ok:" + nameOf(to, file.getName()));
                }
                catch (Exception no) {

                    answer(id, "error:" + whyOf(no));
                }
            }).start();
        }
        else if (asked == ASK_SHARE && sharing != null) {

            // The chooser is answered "ok" whatever its result code.
            answer(sharing, "ok");
            sharing = null;
        }
    }

    /**
     * Copy a file out to the document the user chose to save it in.
     */
    private void copy(File from, Uri to) throws IOException
    {
        // "wt" truncates the document, so a shorter file leaves none of the old bytes behind.
        try (var in = new FileInputStream(from);
             var out = getContentResolver().openOutputStream(to, "wt")) {

            // openOutputStream may give null; this turns that into the error answer.
            if (out == null) throw new IOException();

            var piece = new byte[65536];
            for (int got; (got = in.read(piece)) > 0; ) {

                out.write(piece, 0, got);
            }
        }
    }

    /** A short reason for the page: the exception's message, or else its name. */
    private static String whyOf(Exception no)
    {
        // IOException("No space left") gives "No space left"; new IOException() gives
        // "IOException".
        return no.getMessage() == null || no.getMessage().isEmpty()
            ? no.getClass().getSimpleName() : no.getMessage();
    }

    /**
     * The display name of a document; failing that the given name, and failing that the
     * last part of its path.
     */
    private String nameOf(Uri uri, String alreadyKnown)
    {
        try (var name = getContentResolver().query(
            uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {

            if (name != null && name.moveToFirst() && name.getString(0) != null) {

                return name.getString(0);
            }
        }
        catch (RuntimeException unreadable) {
            // Fall back to the other names.
        }

        var tail = uri.getLastPathSegment();

        if (alreadyKnown != null) return alreadyKnown;
        if (tail == null) return "";

        // Only the part after the last '/' is used, so "Music/song.solfa" gives "song.solfa".
        return tail.substring(tail.lastIndexOf('/') + 1);
    }

    // --- Files in ---

    @Override
    protected void onNewIntent(Intent fresh)
    {
        super.onNewIntent(fresh);

        setIntent(fresh);
        take(fresh);
    }

    private void take(Intent intent)
    {
        if (intent == null || store == null) return;

        Uri uri = null;

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {

            uri = intent.getData();
        }
        else if (Intent.ACTION_SEND.equals(intent.getAction())) {

            uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        // Only content URIs are taken; file and other schemes are ignored.
        if (uri == null || !"content".equals(uri.getScheme())) {

            return;
        }

        // A file this app shared out itself is not taken back in.
        if ((getPackageName() + ".files").equals(uri.getAuthority())) {

            return;
        }

        incoming.add(uri);
        giveIncoming();
    }

    /**
     * Hand the incoming files to the page, once it has said that it is ready.
     */
    private void giveIncoming()
    {
        if (!pageReady) return;

        // The list is copied and emptied, so each file is handed over once.
        var these = new ArrayList<>(incoming);
        incoming.clear();

        for (var uri : these) {

            new Thread(() -> {
                try {
                    var name = nameOf(uri, null);

                    // Only song files are taken in.
                    if (!name.toLowerCase(Locale.ROOT).matches(".*\\.(solfa|txt|musicxml|xml|mxl|zip)")) {

                        say(R.string.not_a_song);
                        return;
                    }

                    byte[] got;

                    try (var in = getContentResolver().openInputStream(uri)) {

                        if (in == null) throw new IOException();

                        // At most LARGEST_SONG bytes are read. 24 MiB becomes about 32 MiB of
                        // base64 (33554432 characters) in the call below.
                        got = Store.readAll(in, LARGEST_SONG);
                    }
                    catch (Store.TooLarge big) {

                        say(R.string.too_large);
                        return;
                    }

                    // The file's name, and its bytes as base64.
                    run(
                        "window.mizoShellFile&&mizoShellFile("
                        + js(name) + ",'"
                        + Base64.encodeToString(got, Base64.NO_WRAP) + "')"
                    );
                }
                catch (IOException | RuntimeException cantRead) {

                    say(R.string.cannot_read);
                }
            }).start();
        }
    }

    private void say(int text)
    {
        // say is called from worker threads, so the toast is posted to the main thread.
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    /** Quote text as a JavaScript string. JSON lets U+2028 and U+2029 through raw,
     *  which older JavaScript takes as line ends, so they are escaped too. */
    private static String js(String s)
    {
        return JSONObject.quote(s)
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
    }

    private void run(String call)
    {
        runOnUiThread(() -> {
            // web is null after onDestroy, so answers that arrive late are dropped.
            if (web != null) web.evaluateJavascript(call, null);
        });
    }

    private void answer(String id, String word)
    {
        run("window.mizoShellAnswer&&mizoShellAnswer(" + js(id) + "," + js(word) + ")");
    }

    private File fileOf(String id)
    {
        // Bridge methods run on the WebView's own thread while the main thread reads this map, so
        // every access locks it.
        synchronized (outgoing) { return outgoing.get(id); }
    }

    // --- Files out ---

    private static void clear(File dir)
    {
        var children = dir.listFiles();

        if (children == null) return;

        for (var child : children) {

            if (child.isDirectory()) clear(child);

            // The directory is deleted only after its contents, because a directory that is not
            // empty cannot be deleted.
            child.delete();
        }
    }

    private void save(String id, File file)
    {
        // Only one save runs at a time; a second request is answered "cancelled".
        if (saving != null) {

            answer(id, "cancelled");
            return;
        }

        var ask = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(OutFiles.typeOf(file.getName()))
            .putExtra(Intent.EXTRA_TITLE, file.getName());

        startActivityForResult(ask, ASK_SAVE);
        // saving is set only after the picker has started. If no app can create documents, run
        // catches the exception and answers with an error, and saving stays null.
        saving = id;
    }

    private void share(String id, File file)
    {
        var uri = OutFiles.uriOf(this, file);

        var give = new Intent(Intent.ACTION_SEND)
            .setType(OutFiles.typeOf(file.getName()))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TITLE, file.getName())
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The read grant goes with the clip data.
        give.setClipData(ClipData.newRawUri(file.getName(), uri));

        startActivityForResult(Intent.createChooser(give, file.getName()), ASK_SHARE);
        // As with saving, sharing is set only after the chooser has started.
        sharing = id;
    }

    private void view(String id, File file)
    {
        startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(OutFiles.uriOf(this, file), OutFiles.typeOf(file.getName()))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

        // The answer comes as soon as the viewer starts, not when it closes. If no app can view
        // the file, this line is not reached and run answers with an error.
        answer(id, "ok");
    }

    private void print(String id, File file)
    {
        var printing = (PrintManager) getSystemService(PRINT_SERVICE);

        if (printing == null) {

            answer(id, "error:this phone cannot print");
            return;
        }

        // The file is handed to the printer as it is.
        printing.print(file.getName(), new PrintDocumentAdapter() {

            @Override public void onLayout(PrintAttributes was, PrintAttributes now,
                                           CancellationSignal cancel,
                                           LayoutResultCallback callback, Bundle meta)
            {
                if (cancel.isCanceled()) {

                    callback.onLayoutCancelled();
                }
                else {
                    callback.onLayoutFinished(
                        new PrintDocumentInfo.Builder(file.getName())
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .build(),
                        !now.equals(was)
                    );
                }
            }

            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor out,
                                          CancellationSignal cancel, WriteResultCallback callback)
            {
                try (var in = new FileInputStream(file);
                     var paper = new FileOutputStream(out.getFileDescriptor())) {

                    var piece = new byte[65536];
                    for (int got; (got = in.read(piece)) > 0; ) {

                        if (cancel.isCanceled()) {

                            callback.onWriteCancelled();
                            return;
                        }

                        paper.write(piece, 0, got);
                    }

                    // The whole file is written whatever pages were asked for.
                    callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                }
                catch (IOException no) {

                    callback.onWriteFailed(whyOf(no));
                }
            }

            @Override public void onFinish()
            {
                // onFinish runs when printing ends, whether it printed or was cancelled.
                answer(id, "ok");
            }
        }, new PrintAttributes.Builder().build());
    }

    // --- Music ---

    private void sounding(boolean on)
    {
        if (!on) {

            if (focus != null) audio.abandonAudioFocusRequest(focus);

            focus = null;
            return;
        }

        // A repeated "on" keeps the one focus request it has.
        if (focus != null) return;

        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setOnAudioFocusChangeListener(change -> {
                // Something else took the sound: stop playing.
                if (change == AudioManager.AUDIOFOCUS_LOSS
                    || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

                    // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK is not in the list, so playing goes on
                    // through it.
                    stopSound();
                }
            })
            .build();

        audio.requestAudioFocus(focus);
    }

    private void stopSound()
    {
        run("window.mizoShellStop&&mizoShellStop()");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The music stops when the app leaves the screen.
        if (web != null) stopSound();
    }

    @Override
    protected void onDestroy()
    {
        // audio is null when the old-WebView note was shown.
        if (audio != null) sounding(false);

        if (web != null) {
            // The view is removed from the root before it is destroyed.
            root.removeView(web);
            web.destroy();
            web = null;
        }

        super.onDestroy();
    }

    // --- What the page calls, and only what it calls ---

    private final class Bridge {

        @JavascriptInterface
        public void begin(String id, String name, String type)
        {
            try {
                // The id must be one to twelve lowercase letters or digits, so it is always a
                // single folder name. With any other id no file is kept, and run answers with an
                // error.
                if (!id.matches("[a-z0-9]{1,12}")) return;

                var base = new File(OutFiles.folder(MainActivity.this), id);

                // Files left from an earlier begin with the same id are deleted.
                clear(base);
                if (!base.isDirectory() && !base.mkdirs()) return;

                // Slashes, backslashes, : * ? " < > |, and control characters become spaces, so
                // "a/b:c.pdf" gives "a b c.pdf".
                var safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").trim();

                // An empty name becomes "_", and ".x" becomes "_.x", so the file is never hidden.
                if (safe.isEmpty() || safe.startsWith(".")) safe = "_" + safe;

                // Shorten an over-long name, cutting just before its extension.
                while (safe.getBytes(StandardCharsets.UTF_8).length > 200) {

                    var dot = safe.lastIndexOf('.');
                    // When the last dot is at index 2 or later, the character just before it is
                    // cut, so ".pdf" stays. Otherwise the last character is cut.
                    var end = dot > 1 ? dot : safe.length();

                    safe = safe.substring(0, end - 1) + safe.substring(end);
                }

                var into = new File(base, safe);
                // The empty file is created now, so part only appends to it.
                new FileOutputStream(into).close();

                // The id is kept only once the file exists.
                synchronized (outgoing) { outgoing.put(id, into); }
            }
            catch (IOException nowhereToPut) {

                // With no file kept, run answers the page with an error.
            }
        }

        @JavascriptInterface
        public void part(String id, String base64)
        {
            var into = fileOf(id);
            if (into == null) return;

            try (var out = new FileOutputStream(into, true)) {

                // DEFAULT decoding accepts line breaks. A malformed piece throws
                // IllegalArgumentException.
                out.write(Base64.decode(base64, Base64.DEFAULT));
            }
            catch (IOException nowhereToPut) {

                // Forget the file, so run answers the page with an error.
                synchronized (outgoing) { outgoing.remove(id); }
            }
            catch (IllegalArgumentException garbled) {

                // Forget the file, so run answers the page with an error.
                synchronized (outgoing) { outgoing.remove(id); }
            }
        }

        @JavascriptInterface
        public void run(String id, String what)
        {
            var file = fileOf(id);

            if (file == null) {

                // No file is kept when begin failed or refused the id, when a part failed, or when
                // begin never came.
                answer(id, "error:there is no room on the phone");
                return;
            }

            runOnUiThread(() -> {
                try {
                    switch (what) {
                        case "save":  save(id, file);  break;
                        case "share": share(id, file); break;
                        case "view":  view(id, file);  break;
                        case "print": print(id, file); break;
                        // An unknown action is named in the error answer.
                        default:      answer(id, "error:" + what);
                    }
                }
                catch (ActivityNotFoundException nobody) {

                    answer(id, "error:there is no app for it");
                }
                catch (RuntimeException no) {

                    answer(id, "error:" + whyOf(no));
                }
            });
        }

        @JavascriptInterface
        public void keepLit(boolean on)
        {
            runOnUiThread(() -> {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        @JavascriptInterface
        public void playing(boolean on)
        {
            runOnUiThread(() -> sounding(on));
        }

        @JavascriptInterface
        public void bars(String color)
        {
            runOnUiThread(() -> {
                try {
                    // parseColor takes "#RRGGBB", "#AARRGGBB" and a few colour names.
                    MainActivity.this.bars(Color.parseColor(color));
                }
                catch (IllegalArgumentException notAColor) {

                    // The bars keep the colour they had.
                }
            });
        }

        /** The page can take files now: hand over any that came in before. After this,
         *  files are handed over as they come. */
        @JavascriptInterface
        public void ready()
        {
            runOnUiThread(() -> {
                // pageReady and incoming are only touched on the main thread.
                pageReady = true;
                giveIncoming();
            });
        }

        // --- The song store.
        //
        // load answers "" when there is no such song, "=" and the text when there is,
        // and "!" and a reason when it cannot be read.

        @JavascriptInterface
        public String load(String name)
        {
            try {
                var text = store.read(name);
                return text == null ? "" : "=" + text;
            }
            catch (IOException no) {

                return "!" + whyOf(no);
            }
        }

        @JavascriptInterface
        public boolean keep(String name, String text)
        {
            try {
                store.write(name, text);
                return true;
            }
            catch (IOException noRoom) {

                return false;
            }
        }

        @JavascriptInterface
        public boolean drop(String name)
        {
            try {
                store.remove(name);
                return true;
            }
            catch (IOException no) {

                return false;
            }
        }
    }
}
