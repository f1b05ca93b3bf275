package org.alsavo.studio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app started as the launcher starts it, on the phone that Start stands in for, and the page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    ActivityController<MainActivity> app;
    MainActivity screen;

    @Before
    public void startApp()
    {
        Start.webView("120.0.6099.230");
        Robolectric.setupContentProvider(Docs.class, "docs");
        open(Start.launcher());
    }

    void open(Intent intent)
    {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screen = app.get();
    }

    ViewGroup root()
    {
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    WebView web()
    {
        return (WebView) root().getChildAt(0);
    }

    /** Calls the bridge as the page does, from the WebView's own thread. */
    Object call(String name, Object... args) throws Exception
    {
        var bridge = shadowOf(web()).getJavascriptInterface("MizoShell");
        Object[] got = new Object[1];
        Exception[] failed = new Exception[1];

        for (Method way : bridge.getClass().getDeclaredMethods()) {
            if (!way.getName().equals(name)) continue;
            way.setAccessible(true);
            var page = new Thread(() -> {
                try { got[0] = way.invoke(bridge, args); }
                catch (Exception e) { failed[0] = e; }
            });
            page.start();
            page.join();
        }
        if (failed[0] != null) throw failed[0];
        idle();
        return got[0];
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last call the app made into the page. */
    String said()
    {
        idle();
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    /** Waits for work on the app's own threads. */
    static void await(BooleanSupplier done) throws InterruptedException
    {
        for (int tries = 0; tries < 500 && !done.getAsBoolean(); tries++) {
            Thread.sleep(10);
            idle();
        }
    }

    static String answer(String id, String word)
    {
        return "window.mizoShellAnswer&&mizoShellAnswer(\"" + id + "\",\"" + word + "\")";
    }

    /** A document of another app, holding these bytes (none: a missing document). */
    static Uri doc(String name, byte[] bytes) throws Exception
    {
        var uri = Uri.parse("content://docs/" + name);
        Docs.fileOf(uri).getParentFile().mkdirs();
        if (bytes != null) Files.write(Docs.fileOf(uri).toPath(), bytes);
        return uri;
    }

    /** Another app's documents, in its own folder: the picker's and the sender's side. */
    public static final class Docs extends ContentProvider {

        static File fileOf(Uri uri)
        {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "docs/" + uri.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] columns, String a, String[] b, String c)
        {
            var table = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            table.addRow(new Object[] { uri.getLastPathSegment() });
            return table;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
        {
            return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues v, String a, String[] b) { return 0; }
        @Override public int delete(Uri uri, String a, String[] b) { return 0; }
    }
}
