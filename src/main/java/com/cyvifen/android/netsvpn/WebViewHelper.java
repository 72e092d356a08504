/*
 * Configures a WebView for in-app pages: setupWebView adjusts the surrounding layout, enables
 * JavaScript, attaches the given LoadingWebViewClient and, when a loading view exists, a chrome
 * client that drives that view from page progress. LoadingWebViewClient looks up a loader view
 * once, hides it when a page finishes, then calls the subclass's onPageLoaded. It also sends sms,
 * mailto, whatsapp and tel links to activities instead of loading them.
 */
package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

public abstract class WebViewHelper {

    private static WebChromeClient createChromeClient(final LoadingWebViewClient webViewClient, final View progressView) {
        // A ProgressBar gets the percentage; any other progress view is hidden while the loader
        // view is visible, and otherwise is shown until progress reaches 100.
        return new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                LogWorker.debug("MyWebView", "Javascript alert " + message);
                // Returning false leaves the alert to the default handling after logging it.
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressView instanceof ProgressBar) {
                    ((ProgressBar) progressView).setProgress(newProgress);
                } else if (webViewClient.isLoadingVisible()) {
                    progressView.setVisibility(View.GONE);
                    return;
                }

                if (newProgress == 100) {
                    progressView.setVisibility(View.GONE);
                } else {
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Focus is requested on press and release, and false is returned so the WebView still handles
     * the touch itself.
     */
    private static boolean requestFocusOnTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!view.hasFocus()) {
                    view.requestFocus();
                }
                break;
        }
        return false;
    }

    public static void setupWebView(WebView webView, LoadingWebViewClient loadingWebViewClient, View loadingView, Activity aContext, LinearLayout mButtonBarLayout, View mContentView) {
        // A null WebView returns before any layout or activity state is touched.
        if (webView == null) return;
        aContext.setProgressBarVisibility(true);

        if (mButtonBarLayout != null) {
            mButtonBarLayout.setVisibility(View.GONE);
        }
        if (mContentView != null) {
            mContentView.setVisibility(View.VISIBLE);
        }

        // The loading view is shown only when the loader found by the client is not already
        // visible.
        if (loadingView != null && !loadingWebViewClient.isLoadingVisible()) {
            loadingView.setVisibility(View.VISIBLE);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLoadsImagesAutomatically(true);

        settings.setSupportZoom(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(loadingWebViewClient);
        // The chrome client is attached only with a loading view, because it calls setVisibility
        // on that view.
        if (loadingView != null) {
            webView.setWebChromeClient(createChromeClient(loadingWebViewClient, loadingView));
        }
        webView.requestFocus(View.FOCUS_DOWN);

        webView.setOnTouchListener((view, event) -> requestFocusOnTouch(view, event));
        // Page scripts can reach the JsObject under the name javaObject.
        webView.addJavascriptInterface(new JsObject(aContext), "javaObject");

        WebView.setWebContentsDebuggingEnabled(NsVpnClient.isDebugValueTwo());
    }

    public static boolean isNotConnected(WebView webView) {
        if (webView == null) {
            return true;
        }
        // Returns true when there is no WebView or when the local not_connected page could not be
        // opened.
        boolean openLocalHtml = WebSite.WebSiteScreen.openLocalHtml("not_connected", null);
        return !openLocalHtml;
    }

    public abstract static class LoadingWebViewClient extends WebViewClient {
        /**
         * Records that the loader lookup has been done, not whether the loader is visible.
         */
        boolean loadingShown = false;
        Activity activity;
        View loadingView;

        protected LoadingWebViewClient(Activity activity) {
            this.activity = activity;
        }

        private void findLoadingView() {
            // An id of 0 or less means there is no loader view; the lookup runs once per client.
            int id = Utils.getIntConstant("canopy_loader_gif");
            if (id <= 0) {
                loadingView = null;
            } else {
                loadingView = activity.findViewById(id);
            }
            loadingShown = true;
        }

        boolean isLoadingVisible() {
            if (!loadingShown) {
                findLoadingView();
            }
            // Visible only if the view was found and isShown reports it on screen.
            return loadingView != null && loadingView.isShown();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (isLoadingVisible()) {
                loadingView.setVisibility(View.GONE);
            }
            onPageLoaded(view, url);
        }

        protected abstract void onPageLoaded(WebView view, String url);

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // The scheme is the text before the first colon, so tel:123 gives tel and leads to
                // ACTION_DIAL.
                String mScheme = url.split(":")[0];
                String action;
                Intent intent;
                switch (mScheme) {
                    case "sms":
                    case "mailto":
                        action = Intent.ACTION_SENDTO;
                        break;
                    case "whatsapp":
                        action = Intent.ACTION_VIEW;
                        break;
                    case "tel":
                        action = Intent.ACTION_DIAL;
                        break;
                    default:
                        // Other schemes return false, so the WebView loads them itself.
                        return false;
                }
                intent = new Intent(action, Uri.parse(url));
                Utils.startActivity(activity, intent);
                return true;
            } catch (Throwable e) {
                // Any failure, such as a null URL or an activity that cannot start, falls back to
                // letting the WebView load the URL.
                return false;
            }
        }
    }
}
