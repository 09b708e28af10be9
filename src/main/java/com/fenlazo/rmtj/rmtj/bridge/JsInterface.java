/*
 * Keeps the context, activity and WebView it is built with for use by the page; it declares
 * nothing besides this constructor.
 */
package com.fenlazo.rmtj.rmtj.bridge;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

/**
 * 网页中的 android 对象
 */
public class JsInterface {

    private Context context;
    private Activity activity;
    private WebView webView;

    public JsInterface(Context context, Activity activity, WebView webView) {
        this.context = context;
        this.activity = activity;
        this.webView = webView;
    }
}
