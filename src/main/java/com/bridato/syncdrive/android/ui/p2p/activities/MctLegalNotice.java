/*
 * Shows a legal notice screen: a header built from the app name, above a WebView that loads the
 * notice URL from resources, with a done button that closes the screen. A custom WebViewClient
 * allows link navigation only when there is a connection. If the notice URL itself fails to load,
 * it swaps in a bundled HTML copy from the app assets, so the notice still appears offline.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.minonia.mct.utils.MctUtils;

public class MctLegalNotice extends ContentTransferBaseActivity {
    WebView webView;

    private TextView textView;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_legal_notice);
        setActionBarTitleRes(R.string.legal_notice_title);

        hideIcons();

        Button doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

		textView = (TextView) findViewById(R.id.header_text);
        // The header resource is a format pattern whose placeholder receives the app name, so one
        // string serves every app label.
        textView.setText(String.format(getString(R.string.legal_notice_header), getString(R.string.app_name)));
 
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        final String url = getString(R.string.legal_notice_url);

        webView.setWebViewClient(new WebViewClient() {
            // A missing status provider counts as online. When online, the link is loaded and
            // false is returned so the WebView goes on with the navigation. When offline, an error
            // dialog naming the app is shown and true is returned to cancel the load.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean overrideUrlLoading = false;
                if (mWifiStatusProvider == null || mWifiStatusProvider.isWifiConnected()
                        || mWifiStatusProvider.isActiveNetworkConnected()) {
                    webView.loadUrl(url);
                } else {
                    showErrorDialog(R.string.no_connection_title, R.string.no_connection_message,
                            MctUtils.getAppLabel(getApplicationContext()));
                    overrideUrlLoading = true;
                }

                return overrideUrlLoading;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a failure of the notice URL itself triggers the asset fallback; failures of
                // links opened from within the page are left alone.
                if (failingUrl.equals(url)) {
                    webView.loadUrl("file:///android_asset/legal_notice.htm");
                }
            }
        });

        webView.loadUrl(url);
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_TermsAndConditions";
    }
}
