package com.bridato.lcc.cs;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.cs.model.Members;
import com.bridato.lcc.cs.model.Notification;
import com.bridato.lcc.cs.model.Resources;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.DateFormatter;
import com.bridato.rest.RESTDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class CSOperationFactory {
    /**
     * Only the first entry is ever read, by getShareContentType, and every operation sends it.
     */
    private static final String shareContentTypes[] = {"application/vnd.bridato.cloud.share-1.0+xml"};

    Configuration configuration;
    RESTDispatcher dispatcher;
    HttpUtils httpUtils;

    DateFormatter dateFormatter;
    static String dateFormatPattern = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Operations read this when they run, not when they are built, so a later token applies to
     * them.
     */
    String accessToken;
    String userUid;


    static String getShareContentType()   { return shareContentTypes[0];  }


    public final String getAccessToken()                   { return this.accessToken;  }

    public CSOperationFactory(RESTDispatcher dispatcher, HttpUtils httpUtils, Configuration configuration,
            DateFormatter dateFormatter) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.configuration = configuration;
        this.dateFormatter = dateFormatter;
    }

    /** Sets the token and user of a session signed in elsewhere. */
    public final void setSession(String accessToken, String userUid) {
        this.accessToken = accessToken;
        this.userUid = userUid;
    }

    public final String getUserUid() { return this.userUid; }

    /** Reads the whole stream as UTF-8 and closes it. */
    static String readStream(InputStream is) throws IOException {
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuffer buf = new StringBuffer();
        char[] cbuf = new char[2048];
        int r;
        while ((r = reader.read(cbuf)) != -1) {
            buf.append(cbuf, 0, r);
        }
        is.close();
        return buf.toString();
    }

    /** The text of the first &lt;name&gt; element of xml (no attributes, no nesting), or null. */
    static String element(String xml, String name) {
        if (xml == null) {
            return null;
        }
        int start = xml.indexOf("<" + name + ">");
        int end = start < 0 ? -1 : xml.indexOf("</" + name + ">", start);
        return end < 0 ? null : xml.substring(start + name.length() + 2, end);
    }

    /** Signs in; the access token answered is used by the operations that follow. */
    public final LCCOperation login(String username, String password, String clientId, String deviceId,
            Object body, LCCCallback callback) {
        CSOperationFactory$1 op = new CSOperationFactory$1();
        op.factory = this;
        op.username = username;
        op.password = password;
        op.clientId = clientId;
        op.deviceId = deviceId;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Trades a refresh token for a new access token. */
    public final LCCOperation refresh(String refreshToken, Object body, LCCCallback callback) {
        CSOperationFactory$2 op = new CSOperationFactory$2();
        op.factory = this;
        op.refreshToken = refreshToken;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Lists shares by filter, sort order, creation dates and limit. */
    public final LCCOperation getShares(String filter, String sortBy, Date createdAfter, Date createdBefore,
            Integer limit, Object body, LCCCallback callback) {
        CSOperationFactory$3 op = new CSOperationFactory$3();
        op.factory = this;
        op.filter = filter;
        op.sortBy = sortBy;
        op.createdAfter = createdAfter;
        op.createdBefore = createdBefore;
        op.limit = limit;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** One share by uid. */
    public final LCCOperation getShare(String shareUid, Object body, LCCCallback callback) {
        CSOperationFactory$4 op = new CSOperationFactory$4();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** GET of a full URL (e.g. a link of an earlier answer). */
    public final LCCOperation get(String shareUid, Object body, LCCCallback callback) {
        CSOperationFactory$5 op = new CSOperationFactory$5();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Creates a share owned by the factory's user. */
    public final LCCOperation createShare(Share share, Object body, LCCCallback callback) {
        CSOperationFactory$6 op = new CSOperationFactory$6();
        op.factory = this;
        op.share = share;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** One share of the factory's user. */
    public final LCCOperation getUserShare(String shareUid, Object body, LCCCallback callback) {
        CSOperationFactory$7 op = new CSOperationFactory$7();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Counts the shares a listing would give. */
    public final LCCOperation countShares(String filter, String sortBy, Date createdAfter, Date createdBefore,
            Object body, LCCCallback callback) {
        CSOperationFactory$8 op = new CSOperationFactory$8();
        op.factory = this;
        op.filter = filter;
        op.sortBy = sortBy;
        op.createdAfter = createdAfter;
        op.createdBefore = createdBefore;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Adds members to a share. */
    public final LCCOperation addMembers(String shareUid, Members members, Object body, LCCCallback callback) {
        CSOperationFactory$9 op = new CSOperationFactory$9();
        op.factory = this;
        op.shareUid = shareUid;
        op.members = members;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Changes the status and role of a membership. */
    public final LCCOperation updateMember(String shareUid, String status, String role, Object body,
            LCCCallback callback) {
        CSOperationFactory$10 op = new CSOperationFactory$10();
        op.factory = this;
        op.shareUid = shareUid;
        op.status = status;
        op.role = role;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Removes members from a share. */
    public final LCCOperation removeMembers(String shareUid, String[] memberIds, Object body, LCCCallback callback) {
        CSOperationFactory$11 op = new CSOperationFactory$11();
        op.factory = this;
        op.shareUid = shareUid;
        op.memberIds = memberIds;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Adds resources to a share. */
    public final LCCOperation addResources(String shareUid, Resources resources, Object body, LCCCallback callback) {
        CSOperationFactory$12 op = new CSOperationFactory$12();
        op.factory = this;
        op.shareUid = shareUid;
        op.resources = resources;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Lists the resources of a share, a page at a time. */
    public final LCCOperation getResources(String shareUid, String type, String sortBy, String pageToken,
            String pageSize, Object body, LCCCallback callback) {
        CSOperationFactory$13 op = new CSOperationFactory$13();
        op.factory = this;
        op.shareUid = shareUid;
        op.type = type;
        op.sortBy = sortBy;
        op.pageToken = pageToken;
        op.pageSize = pageSize;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Lists the resources of a share with the given ids. */
    public final LCCOperation getResourcesById(String shareUid, String[] resourceIds, Object body,
            LCCCallback callback) {
        CSOperationFactory$14 op = new CSOperationFactory$14();
        op.factory = this;
        op.shareUid = shareUid;
        op.resourceIds = resourceIds;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Sets the visibility of a share. */
    public final LCCOperation setVisibility(String shareUid, String visibility, Object body, LCCCallback callback) {
        CSOperationFactory$15 op = new CSOperationFactory$15();
        op.factory = this;
        op.shareUid = shareUid;
        op.visibility = visibility;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Sends a notification to the members of a share. */
    public final LCCOperation sendNotification(String shareUid, Notification notification, Object body,
            LCCCallback callback) {
        CSOperationFactory$16 op = new CSOperationFactory$16();
        op.factory = this;
        op.shareUid = shareUid;
        op.notification = notification;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Has the PIN of an invitation sent. */
    public final LCCOperation sendPin(String inviteKey, Object body, LCCCallback callback) {
        CSOperationFactory$17 op = new CSOperationFactory$17();
        op.factory = this;
        op.inviteKey = inviteKey;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Checks the PIN of an invitation. */
    public final LCCOperation verifyPin(String inviteKey, String pinCode, Object body, LCCCallback callback) {
        CSOperationFactory$18 op = new CSOperationFactory$18();
        op.factory = this;
        op.inviteKey = inviteKey;
        op.pinCode = pinCode;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** The share an invitation key opens. */
    public final LCCOperation getInvitation(String inviteKey, Object body, LCCCallback callback) {
        CSOperationFactory$19 op = new CSOperationFactory$19();
        op.factory = this;
        op.inviteKey = inviteKey;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Accepts an invitation to a share. */
    public final LCCOperation acceptShare(String shareUid, Object body, LCCCallback callback) {
        CSOperationFactory$20 op = new CSOperationFactory$20();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Declines an invitation to a share. */
    public final LCCOperation declineShare(String shareUid, Object body, LCCCallback callback) {
        CSOperationFactory$21 op = new CSOperationFactory$21();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Leaves a share. */
    public final LCCOperation leaveShare(String shareUid, Object body, LCCCallback callback) {
        CSOperationFactory$22 op = new CSOperationFactory$22();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Lists an organisation's shares for its admin. */
    public final LCCOperation getEnterpriseShares(String tenantId, String orgId, String adminUid, String filter,
            String sortBy, String createdAfter, String createdBefore, String offset, String limit,
            String pageToken, String fields, Object body, LCCCallback callback) {
        CSOperationFactory$23 op = new CSOperationFactory$23();
        op.factory = this;
        op.tenantId = tenantId;
        op.orgId = orgId;
        op.adminUid = adminUid;
        op.filter = filter;
        op.sortBy = sortBy;
        op.createdAfter = createdAfter;
        op.createdBefore = createdBefore;
        op.offset = offset;
        op.limit = limit;
        op.pageToken = pageToken;
        op.fields = fields;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** The share as its members see it. */
    public final LCCOperation viewShare(String shareUid, Object body, LCCCallback callback) {
        CSOperationFactory$24 op = new CSOperationFactory$24();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** The share as its members see it, opened from a notification. */
    public final LCCOperation openShare(String shareUid, Object body, LCCCallback callback) {
        CSOperationFactory$25 op = new CSOperationFactory$25();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Gives the operation its callback and runs it. */
    private static LCCOperation start(CSOperationFactory$CSLCCOperation op, LCCCallback callback) {
        op.callback = callback;
        op.run();
        return op;
    }
}
