// Stand-in for Google Nearby (Play services), not served: see the class comment.
package com.google.android.gms.nearby.messages;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Nearby's MessagesClient. Nearby (BLE/ultrasound via Play services) is not here, so
 * messages travel inside this process: a published message is found by every subscriber of
 * another client, and unpublishing tells them it is lost. Every call succeeds at once.
 */
public class MessagesClient {

    private static final Map<Activity, MessagesClient> CLIENTS = new WeakHashMap<Activity, MessagesClient>();
    private static final List<MessagesClient> ALL = new ArrayList<MessagesClient>();

    private final List<Message> published = new ArrayList<Message>();
    private final List<MessageListener> listeners = new ArrayList<MessageListener>();

    public static synchronized MessagesClient forActivity(Activity activity) {
        MessagesClient client = CLIENTS.get(activity);
        if (client == null) {
            client = new MessagesClient();
            CLIENTS.put(activity, client);
            ALL.add(client);
        }
        return client;
    }

    public Task<Void> publish(Message message, PublishOptions options) {
        List<MessageListener> targets = new ArrayList<MessageListener>();
        synchronized (MessagesClient.class) {
            published.add(message);
            for (MessagesClient other : ALL) {
                if (other != this) {
                    targets.addAll(other.listeners);
                }
            }
        }
        for (MessageListener listener : targets) {
            listener.onFound(message);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> publish(Message message) {
        return publish(message, new PublishOptions.Builder().build());
    }

    public Task<Void> unpublish(Message message) {
        List<MessageListener> targets = new ArrayList<MessageListener>();
        synchronized (MessagesClient.class) {
            if (published.remove(message)) {
                for (MessagesClient other : ALL) {
                    if (other != this) {
                        targets.addAll(other.listeners);
                    }
                }
            }
        }
        for (MessageListener listener : targets) {
            listener.onLost(message);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> subscribe(MessageListener listener, SubscribeOptions options) {
        List<Message> found = new ArrayList<Message>();
        synchronized (MessagesClient.class) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            for (MessagesClient other : ALL) {
                if (other != this) {
                    found.addAll(other.published);
                }
            }
        }
        for (Message message : found) {
            listener.onFound(message);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> subscribe(MessageListener listener) {
        return subscribe(listener, new SubscribeOptions.Builder().build());
    }

    public Task<Void> unsubscribe(MessageListener listener) {
        synchronized (MessagesClient.class) {
            listeners.remove(listener);
        }
        return Tasks.forResult(null);
    }
}
