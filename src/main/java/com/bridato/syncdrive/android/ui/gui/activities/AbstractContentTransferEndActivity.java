package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;

/**
 * The last screen of a transfer: a title, an icon and a message, and a button that closes the
 * application.
 */
public abstract class AbstractContentTransferEndActivity extends ContentTransferBaseActivity {

    protected View defaultLayout;
    protected TextView titleView;
    protected ImageView iconView;
    protected TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isExiting()) {
            setContentView(R.layout.activity_transfer_end);
            setupViews();
            onContentReady();
        }
    }

    protected void setupViews() {
        defaultLayout = findViewById(R.id.end_default_layout);
        titleView = (TextView) findViewById(R.id.end_title);
        iconView = (ImageView) findViewById(R.id.end_icon);
        messageView = (TextView) findViewById(R.id.end_message);
        View close = findViewById(R.id.close_button);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SyncDrive.shutdown(getApplicationContext());
                    finish();
                }
            });
        }
        initViews();
    }

    /** Fills the title, icon and message. */
    protected void initViews() {
        titleView.setText(R.string.transfer_complete_title);
    }

    /** Called once the screen is shown. */
    protected void onContentReady() {
    }
}
