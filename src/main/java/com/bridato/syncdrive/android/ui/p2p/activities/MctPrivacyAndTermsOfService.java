/*
 * Shows either the terms of service or the privacy policy in a WebView, chosen by the
 * "PrivacyAndTerms" intent extra ("Terms" or "Privacy"). The extra picks the page URL, the action
 * bar title and the header text. The WebViewClient handles every link itself: when connected,
 * mailto links become an email send intent and other links load in place; when offline, an error
 * dialog is shown. If the main page fails, a fallback URL for the same type is loaded.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.minonia.mct.utils.MctUtils;

public class MctPrivacyAndTermsOfService extends ContentTransferBaseActivity {
    WebView webView;


    String pageUrl;
    private TextView titleView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mct_privacy_and_terms);

        titleView = (TextView) findViewById(R.id.header_text);

        hideIcons();

        Button doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.web_view);
        // Clearing the cache, disk files included, makes each visit fetch the current version of
        // the page.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        Bundle extras = getIntent().getExtras();
        final String privacyAndTerms = extras.getString("PrivacyAndTerms");
        switch (privacyAndTerms) {
            case "Terms":
                pageUrl = getString(R.string.terms_url);
                setActionBarTitleRes(R.string.terms_title);
                titleView.setText(String.format(getString(R.string.terms_header), getString(R.string.app_name)));
                break;
            case "Privacy":
                pageUrl = getString(R.string.privacy_url);
                setActionBarTitleRes(R.string.privacy_title);
                titleView.setText(String.format(getString(R.string.privacy_header), getString(R.string.app_name)));
                break;
            // Any other value leaves pageUrl, the action bar title and the header text unset.
            default:
                break;
        }

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always returns true, so the WebView never navigates by itself; every link goes
                // through the branches below.
                boolean overrideUrlLoading = true;
                if (mWifiStatusProvider == null || mWifiStatusProvider.isWifiConnected()
                        || mWifiStatusProvider.isActiveNetworkConnected()) {
                    // A mailto link is parsed into recipient, body and subject and sent as an
                    // ACTION_SEND intent of type message/rfc822, so email apps are offered to
                    // handle it.
                    if (url.startsWith("mailto:")) {
                        final Activity activity = MctPrivacyAndTermsOfService.this;
                        if (activity != null) {
                            MailTo m = MailTo.parse(url);
                            Intent email = new Intent(Intent.ACTION_SEND);
                            email.putExtra(Intent.EXTRA_EMAIL, new String[]{m.getTo()});
                            email.putExtra(Intent.EXTRA_TEXT, m.getBody());
                            email.putExtra(Intent.EXTRA_SUBJECT, m.getSubject());
                            email.setType("message/rfc822");
                            activity.startActivity(email);
                        }
                    } else {
                        view.loadUrl(url);
                    }
                } else {
                    showErrorDialog(R.string.no_connection_title, R.string.no_connection_message,
                            MctUtils.getAppLabel(getApplicationContext()));

                }
                return overrideUrlLoading;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a failure of the main page falls back, and the fallback follows the same
                // extra that chose the page; for example, a failed terms_url loads
                // terms_fallback_url.
                if (failingUrl.equals(pageUrl)) {
                    switch (privacyAndTerms) {
                        case "Terms":
                            webView.loadUrl(getString(R.string.terms_fallback_url));
                            break;
                        case "Privacy":
                            webView.loadUrl(getString(R.string.privacy_fallback_url));
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        webView.loadUrl(pageUrl);
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_PrivacyPolicy";
    }
}
