/*
 * Web tab page that shows, in a new WebView, the address from its "url" argument.
 */
package com.lannevel.box.home.h5;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannevel.box.fragment.BaseFragment;
import com.melneza.retrofithttp.request.PostRequest;

import java.io.IOException;

/** A web tab: shows the page whose address its tab gives (argument "url"). */
public class WebTabFragment extends BaseFragment {
    @Override
    public String getPageId() {
        // Name of this page for page statistics.
        return "p_h5";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getContext());
        // With a WebViewClient set, links opened in the page load inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        try {
            // The "url" argument is passed through PostRequest.resolve first. If that throws
            // IOException, the raw argument is loaded instead.
            webView.loadUrl(PostRequest.resolve(getArguments().getString("url")));
        } catch (IOException e) {
            webView.loadUrl(getArguments().getString("url"));
        }
        return webView;
    }
}
