package com.zenrenix.taxophone.view.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.payments.PaymentManager;
import http.HttpConfig;

/**
 * Shows the page the payment manager last loaded (a card agreement or a payment authorisation):
 * an address when the value starts with "http", a path of the payment gate's pages (the gate's
 * confirmation_path) loaded from the gate, otherwise the value itself as HTML. The listener
 * hears when the page is loaded or fails.
 */
public class WebFragment extends Fragment {

    public interface WebListener {
        void onPageLoaded();

        void onPageError();
    }

    private WebListener listener;
    private boolean failed;

    public void setListener(WebListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new PageClient());
        loadPage(webView);
        return webView;
    }

    private void loadPage(WebView webView) {
        String page = PaymentManager.getInstance().getCurrentSelectedValue();
        if (page == null || page.trim().isEmpty()) {
            notifyError();
            return;
        }
        String value = page.trim();
        if (value.startsWith("http")) {
            webView.loadUrl(value);
        } else if (value.matches("[\\w./?=&%-]+")) {
            // A path of the payment gate's own pages (its confirmation_path) is loaded from the gate.
            webView.loadUrl(HttpConfig.getBaseUrl(HttpConfig.PAYMENT_GATE) + value.replaceFirst("^/+", ""));
        } else {
            webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
        }
    }

    private void notifyError() {
        failed = true;
        if (listener != null) {
            listener.onPageError();
        }
    }

    private class PageClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            failed = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failure of the page itself counts, not of one of its images or scripts.
            if (request == null || request.isForMainFrame()) {
                notifyError();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!failed && listener != null) {
                listener.onPageLoaded();
            }
        }
    }
}
