/*
 * Checks voucher codes against a server and keeps a use counter per code in a static map, saved to
 * and restored from a file in the app's cache directory. validateVoucher builds a GET URL from a
 * configured string resource, the code and a query string, and reads only the response status. On
 * success it decrements the counter and rewrites the file. loadVouchers refreshes the map from
 * that file and hasNoVouchers inspects it. Because the map is static, every instance shares it.
 */
package com.bridato.syncdrive.android.ui.p2p.vouchers;

import android.content.Context;
import android.text.TextUtils;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.transport.http.HttpRequest;
import com.minonia.android.transport.http.HttpRequestData;
import com.minonia.android.transport.http.HttpResponseData;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class VoucherHandler {

    private static final String TAG = VoucherHandler.class.getSimpleName();

    // Remaining use count per voucher code; a newly validated voucher starts at 2
    // and is decremented on each successful validation. Persisted in the cache directory.
    static Map<String, Integer> voucherCounts = new HashMap<String, Integer>();
    
    private Context context;
    private Log log;
    private final HttpRequest httpRequest;

    public VoucherHandler(Context context, Log log, HttpRequest httpRequest) {
        this.context = context;
        this.log = log;
        this.httpRequest = httpRequest;
    }

    /**
     * Without an HTTP client, validateVoucher returns -12 for an empty code and -10 for any other
     * code.
     */
    public VoucherHandler (Context context, Log log) {
        this.context = context;
        this.log = log;
        this.httpRequest = null;
    }

    /**
     * True when the string resource used as the URL prefix is non-empty. validateVoucher uses that
     * prefix without checking it.
     */
    public final boolean isConfigured() {
        return !TextUtils.isEmpty(context.getString(R.string.fu));
    }

    /**
     * Result codes: 0 on HTTP 200 once the counter is updated, -12 for a null or empty code, and
     * -10 with no client, on a request exception or on HTTP 404. It returns -11 if the counter
     * update throws, and the raw status code for any other response.
     */
    public final int validateVoucher (String voucher) {
        int iResult = -10;
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("output", "json");
        if (TextUtils.isEmpty(voucher)) {
            iResult = -12;
        } else if (httpRequest != null) {
            HttpResponseData response = null;

            try {
                // For prefix B and code ABC, the URL is B/ABC?output=json.
                String strUrl = context.getString(R.string.fu) + "/" + voucher +
                        buildQueryString(parameters);

                log.debug(TAG, "isValid url: %s", strUrl);
                HttpRequestData requestData = new HttpRequestData(strUrl);

                response = httpRequest.get(requestData);
                // only the status is read: the connection goes back to the client's pool
                httpRequest.release(response);
            } catch (Exception ex) {
                return iResult;
            }

            // Example: the first 200 for a code not yet stored seeds 2 and stores 1, and a second
            // 200 for that code stores 0.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                iResult = -11;
                try {
                    if (!voucherCounts.containsKey(voucher)) {
                        voucherCounts.put(voucher, 2);
                    }
                    int value = voucherCounts.get(voucher) - 1;
                    voucherCounts.remove(voucher);
                    voucherCounts.put(voucher, value);
                    saveVouchers();
                    return 0;
                } catch (Exception ex) {
                }
            } else if (response.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                // A 404 keeps -10, so callers see it the same as a request failure.
                iResult = response.getStatusCode();
            }

            log.debug(TAG, "isValid iResult: %d", iResult);
        }

        return iResult;
    }

    /**
     * Writes the whole shared map to vouchers.dat. Write errors are swallowed, so a failed save
     * still lets validateVoucher return 0.
     */
    private void saveVouchers() {
        File file = new File(context.getCacheDir(), "vouchers.dat");
        ObjectOutputStream ostream;
        try {
            ostream = new ObjectOutputStream(new FileOutputStream(file));
            ostream.writeObject(voucherCounts);
            ostream.flush();
            ostream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the shared map with the file's contents. A missing file, a read error or content
     * that is not a Map is caught and leaves the current map in place.
     */
    public final void loadVouchers() {
        File file = new File(context.getCacheDir(), "vouchers.dat");

        ObjectInputStream inputStream;
        try {
            inputStream = new ObjectInputStream(new FileInputStream(file));
            voucherCounts = (Map<String, Integer>) inputStream.readObject();
            inputStream.close();
        } catch (Exception e) {
        }

   }


    /**
     * True unless a stored voucher has uses left; a used-up voucher counts as none. A null map
     * (loadVouchers can leave it null if the file holds a serialized null) also counts as none.
     */
    public static boolean hasNoVouchers() {
        if (voucherCounts != null) {
            // Counts are seeded at 2 and drop by one per successful validation. A code validated
            // once (1 left) makes this return false; after a second validation it holds 0 and no
            // longer counts.
            for (Integer usesLeft : voucherCounts.values()) {
                if (usesLeft != null && usesLeft > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Entries with a null key or value are skipped. The first kept entry gets a leading ?, later
     * ones get &, and only values are URL-encoded as UTF-8. An empty map yields an empty string.
     * With several entries, their order follows HashMap iteration.
     */
    private static String buildQueryString(Map<String, String> map) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        boolean bFirstIteration = true;
        for (Map.Entry<String, String> element : map.entrySet()) {
            if (element == null || element.getKey() == null || element.getValue() == null) {
                continue ;
            }
            if (bFirstIteration) {
                builder.append("?");
                bFirstIteration = false;
            } else {
                builder.append("&");
            }
            builder.append(element.getKey().toString());
            builder.append("=");
            builder.append(URLEncoder.encode(element.getValue().toString(), "UTF-8"));
        }
        return builder.toString();
    }
}
