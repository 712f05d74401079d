package net.galnoren.android.tweecha2;

import android.webkit.WebViewClient;

/**
 * Keeps the pages of the sign-in inside the tweecha2 screens' WebView.
 */
public class TweechaWebViewClient extends WebViewClient {
}
