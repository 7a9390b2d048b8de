package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Context;
import android.content.Intent;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.content.transfer.db.DB_SOURCE_SIDE;
import com.minonia.p2p.callbacks.GetContactsInfo;
import com.minonia.p2p.callbacks.IGetItemCollectionResult;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.callbacks.RawContentResult;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.containers.Content;
import com.minonia.p2p.containers.FeedbackScore;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.handlers.server.ChunkedResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

/**
 * The sending phone's side of the p2p server: answers each request of the peer from the inventory
 * the extraction engine built, the category files it wrote (calls, messages, contacts ...) and
 * the rows of the source database.
 */
public class TransferServerCallback implements IServerCallback {

    private final Context context;
    private volatile String pin;
    private volatile String dataCollection;
    private volatile Status status;

    public TransferServerCallback(Context context) {
        this.context = context;
    }

    /** The PIN shown on this phone; null leaves the server without a PIN barrier. */
    final void setPin(String pin) {
        this.pin = pin;
    }

    final void setDataCollection(String dataCollectionJson) {
        this.dataCollection = dataCollectionJson;
    }

    final Status getStatus() {
        return status;
    }

    @Override
    public IGetItemCollectionResult getItemCollection(Map<String, String> headers, Map<String, String> filter) {
        final Mct mct = Mct.getInstance();
        return new IGetItemCollectionResult() {
            @Override
            public ItemCollection getPrimaryItems() {
                // the inventory is served once the extraction has completed
                return mct.getInventoryProgress() == 100 ? mct.getExtractionItems() : null;
            }

            @Override
            public ItemCollection getSecondaryItems() {
                return mct.getExtractionItems();
            }

            @Override
            public int getTotalCount() {
                return mct.getInventoryProgress();
            }
        };
    }

    @Override
    public FeedbackScore getFeedbackScore() {
        return Mct.getInstance().getFeedbackScore();
    }

    @Override
    public Item getItem(String itemId) {
        DB db = new DB_SOURCE_SIDE(context);
        try {
            return db.getItem(itemId);
        } finally {
            db.close();
        }
    }

    @Override
    public String generatePin(int length) {
        // the peer asks for a PIN (generatePin): this phone makes one of that many digits and shows it
        if (pin == null) {
            StringBuilder digits = new StringBuilder();
            java.security.SecureRandom random = new java.security.SecureRandom();
            for (int i = 0; i < length; i++) {
                digits.append(random.nextInt(10));
            }
            pin = digits.toString();
            context.startActivity(new Intent("com.minonia.p2p.ACTION_SERVER_PIN_ACTIVITY").putExtra("pin", pin).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        return pin;
    }

    /**
     * The messages file of a type as the peer names it: "sms", "mms", "call" or the category.
     */
    @Override
    public InputStream getMessagesOfType(String messageType) {
        String category = messageType;
        if ("call".equals(messageType)) {
            category = "calllogs.sync";
        } else if (!messageType.endsWith(".sync")) {
            category = messageType + ".sync";
        }
        return categoryStream(category);
    }

    @Override
    public void updateStatus(Status newStatus) {
        status = newStatus;
        // the receiving phone's state moves this phone's screens on: transferring, end, stopped
        String action = newStatus.getStatus() == Status.Statuses.started ? "com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY"
                : newStatus.getStatus() == Status.Statuses.complete ? "com.minonia.p2p.ACTION_SERVER_END_ACTIVITY"
                : newStatus.getStatus() == Status.Statuses.cancelled ? "com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY" : null;
        if (action != null) {
            context.startActivity(new Intent(action).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    @Override
    public SourceInfo getSourceInfo(Map<String, String> headers) {
        try {
            return new SourceInfo(new JSONObject().put("os", SourceInfo.Os.android.toString())
                    .put("internalVersion", ServiceWrapper.LOCAL_VERSION).put("compatibilityVersion", ServiceWrapper.LOCAL_VERSION)
                    .put("fileSharing", FileShareContent.getInstance().isFileShareMode()));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public Settings getSettings() {
        return DB.loadSettings(context);
    }

    @Override
    public InputStream getApplicationShortcuts() {
        return categoryStream("application_shortcuts.sync");
    }

    @Override
    public InputStream getCalls() {
        return categoryStream("calllogs.sync");
    }

    @Override
    public InputStream getMessages() {
        return categoryStream("sms.sync");
    }

    @Override
    public Content getContent() {
        // thumbnails are not served (the reply is 204)
        return null;
    }

    @Override
    public RawContentResult getRawContent() {
        return new RawContentResult(false);
    }

    @Override
    public GetContactsInfo getContactsInfo() {
        Item contacts = item("contacts.sync");
        if (contacts == null || contacts.getPath() == null || contacts.getPath().length() == 0) {
            return null;
        }
        return new GetContactsInfo(contacts.getCount(), contacts.getCount(), contacts.getPath());
    }

    @Override
    public Contact[] getContacts() {
        // contacts go to the peer as vCards (getContactsInfo / getVCards)
        return null;
    }

    @Override
    public InputStream getVCards() {
        return categoryStream("contacts.sync");
    }

    @Override
    public InputStream getMessageAttachments() {
        return categoryStream("mms.sync.attachments");
    }

    @Override
    public ChunkedResponse getChunkedResponse() {
        return null;
    }

    @Override
    public DataCollection getDataCollection() {
        String json = dataCollection;
        if (json == null) {
            return null;
        }
        try {
            return new DataCollection(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public InputStream getRawStream() {
        return categoryStream("contacts.sync");
    }

    @Override
    public void release() {
        // streams are opened per request and closed by the handlers: nothing is held
    }

    private Item item(String category) {
        ItemCollection items = Mct.getInstance().getExtractionItems();
        return items == null ? null : items.getItem(category);
    }

    private InputStream categoryStream(String category) {
        Item item = item(category);
        if (item == null || item.getPath() == null || item.getPath().length() == 0) {
            return null;
        }
        try {
            return new FileInputStream(item.getPath());
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
