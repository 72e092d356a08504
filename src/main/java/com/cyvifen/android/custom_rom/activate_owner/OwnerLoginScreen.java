/*
 * Hosts the activation web pages in a WebView. onCreate either sends the user to the owner stage
 * screens, when activation is already running and the intent has no extras, or sets the layout.
 * Each onResume builds the page URL from the intent extras and loads it in a new WebView that
 * exposes an OwnerJs bridge as javaObject, whose callbacks move the user on. The page name and
 * screen state are static and shared by all instances; the page name is reset to the pre page on
 * each URL build, while screenState keeps its last value when no extra matches.
 */
package com.cyvifen.android.custom_rom.activate_owner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.server.ServerApi;
import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"}) public class OwnerLoginScreen extends HiddenActivity {
    // Both views are created in onCreate and only shown or hidden in loadWebPage; this class never
    // adds them to a layout.
    private static ProgressBar progressBar;
    private static LinearLayout loginContainer;
    // Cleared on each page load; nothing in this class sets it to true.
    public static boolean pendingReload;
    public static ScreenState screenState = ScreenState.LOGIN;
    // Set in onCreate and used as the Context for toasts and download intents raised by the web
    // callbacks.
    public static Activity instance;
    // Reset on each load; while false, onPageFinished makes the WebView visible.
    private boolean webViewHidden = false;
    public static String pageName = "device_owner_pre_page";
    enum ScreenState {
        LOGIN, PC_INSTRUCTIONS, FINISH
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            instance = this;
            // The redirect happens only on a plain launch; any extras, such as the PC instructions
            // or finish flags, keep this screen on the requested page.
            if (OwnerJs.isOnActivateOwnerProcess(false) && getIntent().getExtras() == null) {
                OwnerMainScreen.startOwnerScreen(this);
                finish();
            } else {
                requestWindowFeature(Window.FEATURE_PROGRESS);
                setContentView(R.layout.login_screen);
                progressBar = new ProgressBar(this);
                loginContainer = new LinearLayout(this);
            }
        } catch (Throwable ignored) {
        }
    }

    // Builds a new WebView and clears session cookies on every resume, so the page starts over
    // whenever the user comes back.
    @Override protected void onResume() {
        super.onResume();
        loadWebPage(true);
    }

    // The extras are checked in the order PC instructions, finish, explain ADB, and the first true
    // one wins; e.g. with both finish and explain ADB set, the finish page is chosen. Returns an
    // empty string if anything throws.
    private String buildLoginUrl() {
        try {
            pageName = "device_owner_pre_page";
            if (getIntent().getBooleanExtra("INTENT_EXTRA_PC_INSTRUCTIONS", false)) {
                pageName = "device_owner_move_to_pc_page";
                screenState = ScreenState.PC_INSTRUCTIONS;
            } else if (getIntent().getBooleanExtra("INTENT_EXTRA_FINISH", false)) {
                screenState = ScreenState.FINISH;
                pageName = "device_owner_finish_page";
            } else if (getIntent().getBooleanExtra("INTENT_EXTRA_EXPLAIN_ENABLE_ADB", false)) {
                screenState = ScreenState.PC_INSTRUCTIONS;
                pageName = "device_owner_explain_enable_adb";
            }
            // Tells the page whether device owner is already set, as 1 or 0; the language is sent
            // as he for iw and en for any other value.
            String ownerSuccess = AppStatus.isDeviceOwnerSet() ? "1" : "0";
            String url = ServerApi.buildSecondaryUrl(pageName, null, "hardware_id", DeviceInfo.getHardwareId(), "package",
                CyviFenApplication.instance.getPackageName(), "success", ownerSuccess, "app_version", "41.59", "lang",
                DeviceInfo.getLanguage().equals("iw") ? "he" : "en");
            return url;
        } catch (Exception ignored) {
        }
        return "";
    }

    @SuppressWarnings("UseCompareMethod")
    private void loadWebPage(boolean shouldClearCookies) {
        String url = buildLoginUrl();
        LinearLayout content = findViewById(R.id.login_screen);
        WebView mWebView = new WebView(this);
        content.removeAllViews();
        content.addView(mWebView);
        // Relies on the window progress feature requested in onCreate.
        setProgressBarVisibility(true);
        // Depends on onCreate's non-redirect branch having created these static views.
        loginContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        webViewHidden = false;
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(false);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Shows the WebView once loading ends unless it was marked hidden.
                if (!webViewHidden)
                    mWebView.setVisibility(View.VISIBLE);

            }

            // Shows only the error description, as a short toast.
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    Toast.makeText(instance, description, Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The bar is hidden at 100 and shown for any lower value.
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            // Returning false lets the WebView show its default alert dialog.
            @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return false;
            }
        });
        // Downloads are passed to whichever app handles ACTION_VIEW for the URL rather than saved
        // here.
        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                Utils.startActivity(instance, i);
            }
        });
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Takes focus on touch down or up so page inputs can receive text; returning false lets
        // the WebView still handle the event.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        // Page script reaches the OwnerJs callbacks through the global name javaObject.
        mWebView.addJavascriptInterface(new OwnerJs(this), "javaObject");
        pendingReload = false;
        // Only session cookies are removed; persistent cookies remain.
        if (shouldClearCookies)
            CookieManager.getInstance().removeSessionCookie();
        mWebView.loadUrl(url);
    }

    // Starts with no extras, so onCreate forwards to the stage screens if activation is already
    // running.
    public static void startLoginScreen(Activity activity) {
        try {
            Utils.startActivity(activity, new Intent(activity, OwnerLoginScreen.class));
        } catch (Throwable ignored) {
        }
    }


}
