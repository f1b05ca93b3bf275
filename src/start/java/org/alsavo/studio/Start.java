package org.alsavo.studio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs the app in its host here, Robolectric, which stands for the phone. It
 * does the phone's part and no more: a WebView is installed, the launcher starts the app,
 * and the address the page is loaded from goes to the app's own WebViewClient, as the
 * WebView would send it. Not a test: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {

    public static void main(String[] args)
    {
        var run = new JUnitCore().run(Start.class);
        run.getFailures().forEach(failed -> System.err.println(failed.getTrace()));
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    /** The phone's WebView, of this version. */
    static void webView(String version)
    {
        var engine = new PackageInfo();
        engine.packageName = "com.google.android.webview";
        engine.versionName = version;
        ShadowWebView.setCurrentWebViewPackage(engine);
    }

    /** What the launcher starts. */
    static Intent launcher()
    {
        var phone = RuntimeEnvironment.getApplication();
        return phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
    }

    /** A request as the WebView hands it to the app's WebViewClient. */
    static WebResourceRequest request(String url, boolean gesture)
    {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void start() throws Exception
    {
        webView("120.0.6099.230");
        var screen = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();

        ViewGroup content = screen.findViewById(android.R.id.content);
        var web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        var address = shadowOf(web).getLastLoadedUrl();
        var got = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(address, false));

        // The WebView sends a response made without a status code to the page as 200 OK.
        System.out.println("Loaded " + address + ": status "
            + (got.getStatusCode() == 0 ? 200 : got.getStatusCode()) + ", "
            + got.getMimeType() + "; charset=" + got.getEncoding() + ", "
            + got.getData().readAllBytes().length + " bytes");
    }
}
