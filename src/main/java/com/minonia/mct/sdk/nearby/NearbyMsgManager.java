/*
 * Keeps the local and remote NearbyMessage in step with a nearby peer through the Google Nearby
 * Messages API, and stores both in the DB. The constructor loads the last saved local and remote
 * records. startPublishing then runs a timer that, every 5 seconds on the UI thread, raises the
 * local counter, encrypts the JSON text if encryption is on, and publishes it. After each
 * successful publish it saves the local record and subscribes again. Incoming messages are
 * decrypted and parsed, and one replaces the remote message and is saved only if its counter moved
 * ahead or restarted at zero. The activity field must be set through startPublishing or
 * startSubscribing before any subscribe, and unsubscribe stops the timer and drops the listener.
 */
package com.minonia.mct.sdk.nearby;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.PublishCallback;
import com.google.android.gms.nearby.messages.PublishOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeCallback;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.util.Log;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class NearbyMsgManager {
    /**
     * Static, so it is one lock for all instances; it guards the activity and timer changes in
     * startPublishing, startSubscribing and unsubscribe.
     */
    private static final Object sLock = new Object();
    /**
     * Used for both publishing and subscribing; the 13 second TTL is the value both expiry
     * callbacks log.
     */
    private static final Strategy STRATEGY = new Strategy.Builder()
            .setDiscoveryMode(Strategy.DISCOVERY_MODE_DEFAULT)
            .setTtlSeconds(13)
            .build();

    Log log;

    /** Timer to launch publish task */
    private Timer timer;
    /**
     * Set only in setSessionId; until then crypt returns its input unchanged.
     */
    private boolean encryptionEnabled = false;
    private Context context;

    /**
     * The outgoing message; the timer task raises its counter in place on every tick.
     */
    NearbyMessage mLocalMessage;
    /**
     * The last accepted incoming message; onFound compares incoming counters against its counter.
     */
    private NearbyMessage remoteMessage;

    /**
     * Built lazily by doSubscribe and reused for each later subscribe, until unsubscribe clears it
     * and the next subscribe builds a new one.
     */
    private MessageListener mMessageListener;
    private SubscribeOptions subscribeOptions;
    PublishOptions publishOptions;
    DB db;
    /**
     * The activity that Nearby calls run against; while it is null the timer task skips its tick.
     */
    Activity activity;

    public NearbyMsgManager(Log log, Context context, DB db) {
        this.log = log;
        this.context = context;
        this.db = db;

        publishOptions = new PublishOptions.Builder()
                .setStrategy(STRATEGY)
                .setCallback(new PublishCallback() {
                    @Override
                    public final void onExpired() {
                        super.onExpired();
                        log.d("NearbyMsgManager", "onExpired() publishing after %d sec", 13);
                    }
                })
                .build();

        subscribeOptions = new SubscribeOptions.Builder()
                .setStrategy(STRATEGY)
                .setCallback(new SubscribeCallback() {
                    @Override
                    public final void onExpired() {
                        super.onExpired();
                        log.d("NearbyMsgManager", "onExpired() subscribing after %d sec", 13);
                    }
                })
                .build();

        // Loading from the DB lets counters go on from saved values; with no record, the
        // constructor's counter of 0 stays.
        mLocalMessage = new NearbyMessage("local");
        mLocalMessage.loadFromDb(this.db);

        remoteMessage  = new NearbyMessage("remote");
        remoteMessage.loadFromDb(this.db);
    }

    /**
     * must be called to provide session id if created outside
     * @param sessionId session id to pass to both messages
     */
    public final void setSessionId(String sessionId) {
        mLocalMessage.setOriginId(sessionId);
        remoteMessage.setOriginId(sessionId);
        // The ciphers are checked only at this moment, so ciphers made ready later are used only
        // after setSessionId runs again.
        encryptionEnabled = (Encryption.decryptCipher != null
                && Encryption.encryptCipher != null);
    }

    /**
     * encrypt or decrypt per demand
     * @param encrypt flag - encrypt or decrypt
     * @param bytes data to be encrypted or decrypted
     * @return bytes of encryption result
     */
    final byte[] crypt(boolean encrypt, byte[] bytes) {
        // While disabled, messages go out and are read as plain JSON bytes.
        if (!encryptionEnabled) {
            log.d("NearbyMsgManager", "encryption is not enabled yet");
        } else {
            try {
                bytes = (encrypt ? Encryption.encryptCipher.doFinal(bytes) : Encryption.decryptCipher.doFinal(bytes));
            } catch (Exception e) {
                log.d("NearbyMsgManager", "crypto throws exception", e);
                // Both callers catch Exception, so a message that can't be encrypted or decrypted
                // is logged and dropped and neither the timer nor the listener stops.
                throw new IllegalStateException("unable to " + (encrypt ? "encrypt" : "decrypt") + " message", e);
            }
        }
        return bytes;
    }


    /**
     * Starts periodical publishing of messages.
     */
    public final void startPublishing(Activity act) {
        log.d("NearbyMsgManager", "startPublishMessages(%s)", act);
        synchronized (sLock) {
            this.activity = act;

            log.i("NearbyMsgManager", "immediately launch timer task with interval=%d sec", 5);
            // Cancelling first means repeated calls leave only one timer running.
            cancelTimer();
            timer = new Timer("NearbyMsgManager_Timer");
            // A delay of 0 and a period of 5000 ms publish at once and then every 5 seconds.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Reads the field once, so the null check and runOnUiThread use the same
                    // reference.
                    Activity current = activity;
                    if (current != null) {
                        current.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    NearbyMessage currentOutgoingMsg = mLocalMessage;
                                    // Raised before publishing, so a failed publish still uses up
                                    // a number: if the counter is 4, 5 goes out, and the next tick
                                    // sends 6 either way.
                                    currentOutgoingMsg.putInt("CT_MESSAGE_COUNTER", currentOutgoingMsg.getInt("CT_MESSAGE_COUNTER") + 1);
                                    log.d("NearbyMsgManager", "About to sendMessage %s", currentOutgoingMsg.toString());

                                    // onFound on the peer parses this text back with new
                                    // JSONObject.
                                    final byte[] bytes = crypt(true, currentOutgoingMsg.toString().getBytes());
                                    final Message message = new Message(bytes);

                                    Nearby.getMessagesClient(activity)
                                            .publish(message, publishOptions)
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public final void onSuccess(Void aVoid) {
                                                    log.d("NearbyMsgManager", "...successfully published: %s", message.toString());
                                                    // Saving the counter lets a restart go on from it;
                                                    // doSubscribe then renews the subscription after
                                                    // every successful publish.
                                                    setLocalMessage(currentOutgoingMsg);
                                                    db.putMessageRecord(getLocalMessage());
                                                    doSubscribe();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public final void onFailure(@NonNull Exception e) {
                                                    log.d("NearbyMsgManager", "...unable to publish: ", e);
                                                }
                                            });
                                } catch (Exception e) {
                                    log.d("NearbyMsgManager", "sendMessage exception: ", e);
                                }
                            }
                        });
                    }
                }
            }, 0, TimeUnit.SECONDS.toMillis(5));
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Stops periodical publishing and unsubscribes from messages
     */
    public final void unsubscribe() {
        // The timer is cancelled outside sLock, before the listener is removed.
        cancelTimer();
        synchronized (sLock) {
            log.d("NearbyMsgManager", "unsubscribe (real) from msgs for activity=%s", activity);
            if ((activity != null) && (mMessageListener != null)) {
                Nearby.getMessagesClient(activity)
                        .unsubscribe(mMessageListener)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public final void onFailure(@NonNull Exception e) {
                                log.d("NearbyMsgManager", "...unable to unsubscribe: ", e);
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public final void onSuccess(Void aVoid) {
                                log.d("NearbyMsgManager", "...successfully unsubscribed!");
                            }
                        });
            }
        }
        // Cleared even when the unsubscribe call was skipped or fails, so the next subscribe makes
        // a new listener.
        mMessageListener = null;
    }

    /**
     * (re)subscribes to messages and remembers activity
     */
    public final void startSubscribing(Activity act) {
        log.d("NearbyMsgManager", "subscribeForMessages(%s)", act);
        synchronized (sLock) {
            activity = act;
            doSubscribe();
        }
    }

    /**
     * Needs activity to be set. It is called under sLock from startSubscribing, but without the
     * lock from the publish success callback on the UI thread.
     */
    final void doSubscribe() {
        log.d("NearbyMsgManager", "real subscribe(%s)", activity);
        MessagesClient mc = Nearby.getMessagesClient(activity);
        if (mMessageListener == null) {
            mMessageListener = new MessageListener() {
                @Override
                public final void onFound(Message message) {
                    try {
                        final byte[] bytes = crypt(false, message.getContent());
                        final String json = new String(bytes);
                        NearbyMessage incomingMessage;
                        log.d("NearbyMsgManager", "onFound() message=%s", json);

                        // The JSON constructor gives the parsed message the role "remote".
                        incomingMessage = new NearbyMessage(new JSONObject(json));

                        int currentCounter = getRemoteMessage().getInt("CT_MESSAGE_COUNTER");
                        int newCounter =  incomingMessage.getInt("CT_MESSAGE_COUNTER");

                        // Accepts a counter that moved ahead or a counter of 0, which a peer that
                        // starts again from 0 sends: with a stored 7, an incoming 8 or 0 is taken
                        // and an incoming 7 is logged and ignored.
                        if ((currentCounter < newCounter) || (newCounter == 0)) {
                            setRemoteMessage(incomingMessage);
                            db.putMessageRecord(getRemoteMessage());
                            log.d("NearbyMsgManager", "currentIncomingMsg=%s", getRemoteMessage().toString());
                        } else {
                            log.d("NearbyMsgManager","currentCounter=%d >= newCounter=%d", currentCounter, newCounter);
                        }
                    } catch (Exception e) {
                        log.e("NearbyMsgManager", "onFound():", e);
                    }
                }

                @Override
                public final void onLost(Message message) {
                    // Only logs; the stored remote message is kept.
                    log.d("NearbyMsgManager", "onLost() [encrypted] message...");
                }
            };
        }

        mc
                .subscribe(mMessageListener, subscribeOptions)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public final void onSuccess(Void aVoid) {
                        log.d("NearbyMsgManager", "...successfully subscribed %s!", activity);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public final void onFailure(@NonNull Exception e) {
                        log.d("NearbyMsgManager", "...unable to subscribe: ", e);
                    }
                });
    }

    /**
     * dummy handling of unsubscription
     */
    public final void unsubscribeStub(Activity act) {
        // Only logs; the timer and subscription go on.
        log.d("NearbyMsgManager", "unsubscribe (dummy) from msgs for activity=%s", act);
        // nothing to do here
    }


    /**
     * Synchronized on this instance rather than sLock; the getters are not synchronized.
     */
    public final synchronized void setLocalMessage(NearbyMessage message) {
        mLocalMessage = message;
    }

    public final NearbyMessage getLocalMessage() {
        return mLocalMessage;
    }

    /**
     * Replaces the reference that onFound's next counter check reads.
     */
    public final synchronized void setRemoteMessage(NearbyMessage message) {
        remoteMessage = message;
    }

    public final NearbyMessage getRemoteMessage() {
        return remoteMessage;
    }
}
