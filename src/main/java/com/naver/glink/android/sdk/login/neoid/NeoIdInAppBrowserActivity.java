/*
 * Shows a login page in a WebView and watches navigation for a finish path to learn when the web
 * login is done. The page comes from intent extras: the url is loaded directly, or used as base
 * URL for supplied HTML content. When a starting or intercepted navigation contains the finish
 * path, the activity either returns that URL as its result in token-login mode or hands it to
 * NeoIdSdkManager.requestToken, then marks the result as sent and closes. Closing without a
 * result, for example by the back button, makes finish report a failed login. Other links load in
 * place with a Referer header, except glink: and market: links, which go to the app or to other
 * activities.
 */
package com.naver.glink.android.sdk.login.neoid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.naver.glink.android.sdk.Broadcaster;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.LayoutUtils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class NeoIdInAppBrowserActivity extends Activity implements View.OnClickListener {

    @SuppressWarnings("unused")
    private Context context;

    private WebView webView;
    private LinearLayout contentLayout;
    private RelativeLayout rootLayout;
    private ProgressBar progressBar;
    private ImageView backButton;

    /**
     * Read from the intent; chooses whether the finish URL goes back to the caller as the activity
     * result or on to requestToken.
     */
    private boolean fromTokenLogin;
    /**
     * Filled in setupViews and dropped in onDestroy.
     */
    private byte[] keyBytes;
    private byte[] ivBytes;
    /**
     * Also sent as the Referer header on links this activity loads itself.
     */
    public String url;
    /**
     * Substring matched against each navigation to detect the end of the login flow; when null, no
     * navigation counts as finished.
     */
    private String finishUrl;
    /**
     * Optional HTML; when present it is shown in place of fetching url.
     */
    private String content;
    /**
     * Set once the finish URL has been handed on, so finish does not also report a failure.
     */
    private boolean resultSent = false;

    /**
     * Keys of the extras read in readIntent; without URL nothing is loaded, and the others may be
     * absent.
     */
    public class IntentExtras {
        public static final String FROM_TOKEN_LOGIN = "from_token_login";
        public static final String URL = "url";
        public static final String FINISH_URL = "finish_url";
        public static final String CONTENT = "content";
    }

    /**
     * Query parameter that carries the target of a glink openUrl link.
     */
    public class UrlExtras {
        public static final String URL = "url";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntent();
        setupViews();
        observeLayout();

        // Without a url the activity stays open with an empty page until it is closed, which
        // reports a failure.
        if (null == url) {
            return;
        }

        if (TextUtils.isEmpty(content)) {
            webView.loadUrl(url);
        } else {
            // url serves as base URL, resolving relative links inside the given HTML.
            webView.loadDataWithBaseURL(url, content, "text/html", null, null);
        }
    }

    private void readIntent() {
        context = this;

        // Missing extras leave the strings null and fromTokenLogin false.
        if (getIntent() != null) {
            fromTokenLogin = getIntent().getBooleanExtra(IntentExtras.FROM_TOKEN_LOGIN, false);
            url = getIntent().getStringExtra(IntentExtras.URL);
            finishUrl = getIntent().getStringExtra(IntentExtras.FINISH_URL);
            content = getIntent().getStringExtra(IntentExtras.CONTENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // WebView.onResume exists only from Honeycomb on, hence the version check; timers are
            // resumed on every resume.
            webView.resumeTimers();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The byte arrays are dropped so they do not outlive the activity.
        keyBytes = null;
        ivBytes = null;

        if (webView != null) {
            webView.stopLoading();
            ((ViewGroup) webView.getParent()).removeView(webView);
            if (contentLayout != null) {
                contentLayout.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupViews() {
        // Must run before setContentView below, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        keyBytes = NeoIdKeys.toBytes(NeoIdKeys.KEY);
        ivBytes = NeoIdKeys.toBytes(NeoIdKeys.IV);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A 5 px high bar across the top, above the WebView, with progress counted from 0 to 100.
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
        progressBar.setVisibility(View.GONE);
        progressBar.setMax(100);

        webView = new WebView(this);
        // Weight 1 lets the WebView fill the height left below the progress bar.
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                              ViewGroup.LayoutParams.MATCH_PARENT, 1));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setDownloadListener(downloadListener);
        WebSettings settings = webView.getSettings();

        // The SDK's own agent string is appended to the default one instead of replacing it.
        String userAgent = settings.getUserAgentString();
        userAgent += " " + NeoIdUtils.getUserAgent(this);
        settings.setUserAgentString(userAgent);

        backButton = new ImageView(this);
        backButton.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                   ViewGroup.LayoutParams.WRAP_CONTENT));
        backButton.setImageResource(R.drawable.gl_ls_btn_login_back);
        // Padding of 17 dp on the left and 10 dp on top, converted to pixels.
        backButton.setPadding(LayoutUtils.dpToPx(17.0F), LayoutUtils.dpToPx(10.0F), 0, 0);
        backButton.setClickable(true);
        backButton.setOnClickListener(this);

        contentLayout = new LinearLayout(this);
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                      ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(progressBar);
        contentLayout.addView(webView);

        rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                   ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after contentLayout, so the back button is drawn over the top-left corner of the
        // page.
        rootLayout.addView(contentLayout);
        rootLayout.addView(backButton);

        setContentView(rootLayout);
    }

    private void observeLayout() {
        final View layout = contentLayout;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                layout.getWindowVisibleDisplayFrame(r);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            closeBrowser();
        }
    }

    /**
     * Errors from stopLoading are only logged, so finish still runs.
     */
    private void closeBrowser() {
        try {
            webView.stopLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Every close path here ends in finish; with no result sent, it tells NeoIdSdkManager the
     * login failed, which reaches the waiting listener at most once.
     */
    @Override
    public void finish() {
        super.finish();

        if (!resultSent) {
            NeoIdSdkManager.notifyLoggedIn(false);
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        }
    }

    private class BrowserWebViewClient extends WebViewClient {
        /**
         * Last URL this client loaded itself; starts empty and is passed to isFinishUrl.
         */
        private String lastUrl = "";

        public BrowserWebViewClient() {}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Catches the finish URL as a page starts loading, which also covers loads that
            // shouldOverrideUrlLoading does not see, such as the first load or ones started by
            // loadUrl.
            if (isFinishUrl(false, lastUrl, url)) {
                webView.stopLoading();

                if (fromTokenLogin) {
                    // Token-login mode returns the full finish URL in the URL extra; otherwise
                    // requestToken fetches that URL as a login response.
                    setResult(Activity.RESULT_OK, new Intent().putExtra(IntentExtras.URL, url));
                } else {
                    NeoIdSdkManager.requestToken(url);
                }
                resultSent = true;

                closeBrowser();
            } else {
                super.onPageStarted(view, url, favicon);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Same handling as in onPageStarted; returning true keeps the WebView from loading the
            // finish page itself.
            if (isFinishUrl(true, lastUrl, url)) {
                webView.stopLoading();

                if (fromTokenLogin) {
                    setResult(Activity.RESULT_OK, new Intent().putExtra(IntentExtras.URL, url));
                } else {
                    NeoIdSdkManager.requestToken(url);
                }
                resultSent = true;

                closeBrowser();
                return true;
            } else {
                try {
                    Uri uri = Uri.parse(url);
                    // A URL with no scheme makes getScheme null and the switch throw; the catch
                    // sends it, like any scheme other than glink or market, to the plain load
                    // below.
                    switch (uri.getScheme()) {
                        case "glink":
                            // glink join is broadcast to the app; any other glink host goes to
                            // handleAppUri, which only acts on openUrl.
                            if ("join".equals(uri.getHost())) {
                                Broadcaster.onJoinRequested();
                                return true;
                            } else {
                                handleAppUri(uri);
                                return true;
                            }
                        case "market":
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            return true;
                    }
                } catch (Exception ignore) {
                }

                // Loads the link in this WebView with the starting url as Referer, and records it
                // as lastUrl.
                Map<String,String> headerMap = new HashMap<String, String>();
                headerMap.put("Referer", NeoIdInAppBrowserActivity.this.url);
                view.loadUrl(url, headerMap);
                lastUrl = url;
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }

        private void handleAppUri(Uri uri) {
            try {
                String host = uri.getHost();
                if (TextUtils.isEmpty(host)) {
                    return;
                }

                if ("openUrl".equals(host)) {
                    // The url query parameter is parsed as an intent: URI.
                    Intent i = Intent.parseUri(String.valueOf(uri.getQueryParameter(UrlExtras.URL)),
                                               Intent.URI_INTENT_SCHEME);
                    if (i != null) {
                        // Limited to browsable targets with no explicit component or selector, so
                        // the intent only reaches activities that accept browsable links.
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            i.setSelector(null);
                        }
                        startActivity(i);
                    }
                }
            } catch (URISyntaxException | ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isBlockedUrl(String url) {
        return false;
    }

    // The login flow is done once the page address contains the finish path.
    private boolean isFinishUrl(boolean isLoadingUrl, String lastUrl, String currentUrl) {
        if (currentUrl == null || null == finishUrl) {
            return false;
        }

        return currentUrl.contains(finishUrl);
    }

    /**
     * Hands downloads to another app with ACTION_VIEW; if none accepts the data with its MIME
     * type, it retries with the data alone (setData clears the type), and a second failure is only
     * logged.
     */
    final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(final String url,
                                    final String userAgent,
                                    final String contentDisposition,
                                    final String mimeType,
                                    final long contentLength) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimeType);
            try {
                startActivity(i);
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        }
    };

}
