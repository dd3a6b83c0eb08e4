package com.PelviRen.FormsUniversal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The forms screen as the tests drive it: WebViewActivity opened on a saved server, the page's
 * requests sent through its WebViewClient, and every URL and javascript: call the app then loads
 * into the page, in order.
 */
class FormsPage {
    final ActivityController<WebViewActivity> controller;
    final WebViewActivity activity;
    final WebView webView;
    final List<String> loaded = new CopyOnWriteArrayList<String>();

    FormsPage(String serverUrl) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("URLVALUE", serverUrl).commit();
        controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        ReflectionHelpers.setField(activity, "webView", new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                if (Looper.myLooper() != Looper.getMainLooper())
                    throw new IllegalStateException("A WebView method was called off the UI thread");
                loaded.add(url);
            }
        });
    }

    WebResourceResponse request(String url) {
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
    }

    /** Sends the request from another thread, as the WebView does, then runs the main looper. */
    WebResourceResponse requestFromWebView(String url) throws Exception {
        FutureTask<WebResourceResponse> request = new FutureTask<WebResourceResponse>(() -> request(url));
        new Thread(request).start();
        WebResourceResponse response = request.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return response;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    String last() {
        return loaded.isEmpty() ? null : loaded.get(loaded.size() - 1);
    }
}
