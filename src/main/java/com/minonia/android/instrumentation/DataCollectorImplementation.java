package com.minonia.android.instrumentation;

import com.minonia.android.instrumentation.events.IEvent;
import com.minonia.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The back end used when no Countly key is set: each event is posted as JSON ({"event": name,
 * "values": segmentation}) to the data-collection server, off the caller's thread.
 */
public class DataCollectorImplementation implements IImplementation {

    private final String url;
    private Log log;

    public DataCollectorImplementation(String url) {
        this.url = url;
    }

    @Override
    public final synchronized void init(IConfiguration configuration, Log log) {
        this.log = log;
    }

    @Override
    public final synchronized boolean addEvent(IEvent event) {
        if (event == null || event.getName() == null) {
            return false;
        }
        final byte[] body;
        try {
            // serialised now: the callers clear their collections once the events are handed on
            body = new JSONObject().put("event", event.getName())
                    .put("values", new JSONObject(event.getSegmentation())).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (IOException e) {
                    if (log != null) {
                        log.d("DataCollectorImplementation", "upload to %s failed: %s", url, e);
                    }
                }
            }
        }).start();
        return true;
    }
}
