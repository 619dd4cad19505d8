package com.jalbeno.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Démarre MainActivity comme Android, et appelle ses plugins comme le fait la page. */
final class Appli {
    private Appli() {}

    static ActivityController<MainActivity> demarrer(Intent intent) {
        // Robolectric n'a pas de WebView installée ; le pont en demande une récente.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the bridge exists and
        // has loaded its page when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Passe l'appel au gestionnaire de messages du pont ; rend ce que fromNative reçoit. */
    static JSONObject appeler(MainActivity activite, String plugin, String methode, String options)
            throws Exception {
        WebView webView = activite.getBridge().getWebView();
        // androidBridge is the interface the page posts to. The message mimics one from the page,
        // with a fixed callbackId of 1 and options spliced in raw, so options must be valid JSON
        // text.
        MessageHandler pont = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        pont.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + methode + "\",\"options\":" + options + "}");
        CountDownLatch fini = new CountDownLatch(1);
        // The plugin call runs on the bridge's own thread. Queuing a countdown behind it and
        // waiting up to ten seconds lets that call finish before the reply is read.
        activite.getBridge().execute(fini::countDown);
        fini.await(10, SECONDS);
        // The reply is evaluated in the WebView from the main looper, so the looper must be
        // drained before the last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Keeps what lies between the first '(' and the last ')' of the evaluated call, which is
        // the result object with its success, data or error fields.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
