package net.galnoren.android.tweecha.core;

import android.webkit.WebViewClient;

/**
 * Keeps the pages of the sign-in inside the core screens' WebView.
 */
public class WebViewClientLinkSet extends WebViewClient {
}
