/*
 * Builds and at once runs requests to a share service, one public method per request. Each method
 * fills a small operation object with its arguments, the factory and the callback, and start()
 * runs it. The operation's createOperation() picks a resource class, gives it the configured
 * "defaultServer" and the factory's current access token, and runs the REST operation that comes
 * back. Answers return through CSRESTCallback, which reads the XML body into a string and, when
 * that body holds an accessToken element, stores it and any userUid on the factory. That is how
 * login and refresh give later calls their session.
 */
package com.bridato.lcc.cs;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.cs.auth.Refresh;
import com.bridato.lcc.cs.invite.invitekey.pin.Send;
import com.bridato.lcc.cs.invite.invitekey.pin.Verify;
import com.bridato.lcc.cs.model.Members;
import com.bridato.lcc.cs.model.Notification;
import com.bridato.lcc.cs.model.Resources;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.cs.shares.Count;
import com.bridato.lcc.cs.shares.ShareUid;
import com.bridato.lcc.cs.shares.shareuid.Accept;
import com.bridato.lcc.cs.shares.shareuid.Decline;
import com.bridato.lcc.cs.shares.shareuid.Leave;
import com.bridato.lcc.cs.shares.shareuid.Notifications;
import com.bridato.lcc.cs.shares.shareuid.View;
import com.bridato.lcc.cs.shares.shareuid.Visibility;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.DateFormatter;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class CSOperationFactory {
    /**
     * Only the first entry is ever read, through getShareContentType(), and every operation built
     * here passes that value to its request.
     */
    private static final String shareContentTypes[] = {"application/vnd.bridato.cloud.share-1.0+xml"};

    /**
     * Shared by all operations: dispatcher and httpUtils go to each resource class, and
     * configuration supplies "defaultServer", which is looked up again each time an operation
     * builds its request.
     */
    Configuration configuration;
    RESTDispatcher dispatcher;
    HttpUtils httpUtils;

    DateFormatter dateFormatter;
    /**
     * Handed with each Date to dateFormatter when listing or counting shares; the enterprise
     * listing takes its dates as ready-made strings and never uses it.
     */
    static String dateFormatPattern = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Read each time an operation builds its request, and overwritten by CSRESTCallback whenever
     * an answer carries an accessToken element.
     */
    String accessToken;
    /**
     * Fills the user part of the createShare and getUserShare requests; changed only by
     * setSession() or by an answer that has both an accessToken and a userUid element.
     */
    String userUid;


    static String getShareContentType()   { return shareContentTypes[0];  }


    public final String getAccessToken()                   { return this.accessToken;  }

    public CSOperationFactory(RESTDispatcher dispatcher, HttpUtils httpUtils, Configuration configuration,
            DateFormatter dateFormatter) {
        // No session is set here: accessToken and userUid stay null until setSession() or a
        // token-bearing answer.
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.configuration = configuration;
        this.dateFormatter = dateFormatter;
    }

    /** Sets the token and user of a session signed in elsewhere. */
    public final void setSession(String accessToken, String userUid) {
        // Both values are replaced as given, null included, and the next answer carrying a token
        // will replace the token again.
        this.accessToken = accessToken;
        this.userUid = userUid;
    }

    public final String getUserUid() { return this.userUid; }

    /** Reads the whole stream as UTF-8 and closes it. */
    static String readStream(InputStream is) throws IOException {
        // The charset is fixed to UTF-8; no charset the answer might declare is consulted.
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuffer buf = new StringBuffer();
        // Reads up to 2048 chars per call until read() returns -1, so a body of any length is
        // gathered, and an empty stream gives an empty string.
        char[] cbuf = new char[2048];
        int r;
        while ((r = reader.read(cbuf)) != -1) {
            buf.append(cbuf, 0, r);
        }
        // The stream is closed only after end of stream is reached; the reader wraps it and is not
        // closed on its own.
        is.close();
        return buf.toString();
    }

    /** The text of the first &lt;name&gt; element of xml (no attributes, no nesting), or null. */
    static String element(String xml, String name) {
        // The null guard lets CSRESTCallback pass the null xml of an answer that has no body,
        // getting null back.
        if (xml == null) {
            return null;
        }
        int start = xml.indexOf("<" + name + ">");
        // The closing tag is searched for starting at the opening tag, so an earlier stray closing
        // tag is skipped; an opening tag with attributes is not matched, and a missing tag of
        // either kind gives -1 and so null.
        int end = start < 0 ? -1 : xml.indexOf("</" + name + ">", start);
        // Example: for name "userUid" (7 chars) and xml "<r><userUid>u1</userUid></r>", start is
        // 3, end is 14 and the text begins at 3 + 7 + 2 = 12, just past "<userUid>", giving "u1";
        // an empty element gives an empty string, not null.
        return end < 0 ? null : xml.substring(start + name.length() + 2, end);
    }

    /** Signs in; the access token answered is used by the operations that follow. */
    public final LCCOperation login(String username, String password, String clientId, String deviceId,
            Object body, LCCCallback callback) {
        // Each public method follows this shape: copy every argument onto a fresh operation, then
        // start() runs it before returning, so the request is already under way or reported failed
        // when the caller gets it.
        LoginOperation op = new LoginOperation();
        op.factory = this;
        op.username = username;
        op.password = password;
        op.clientId = clientId;
        op.deviceId = deviceId;
        op.body = body;
        op.callback = callback;
        // Login sends no session itself; CSRESTCallback takes the accessToken, and a userUid if
        // present, from the answer before the caller's callback sees it.
        return start(op, callback);
    }

    /** Trades a refresh token for a new access token. */
    public final LCCOperation refresh(String refreshToken, Object body, LCCCallback callback) {
        RefreshOperation op = new RefreshOperation();
        op.factory = this;
        op.refreshToken = refreshToken;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Lists shares by filter, sort order, creation dates and limit. */
    public final LCCOperation getShares(String filter, String sortBy, Date createdAfter, Date createdBefore,
            Integer limit, Object body, LCCCallback callback) {
        // Dates and limit are kept as objects here and turned into strings only when the operation
        // builds its request.
        GetSharesOperation op = new GetSharesOperation();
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
        GetShareOperation op = new GetShareOperation();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** GET of a full URL (e.g. a link of an earlier answer). */
    public final LCCOperation get(String shareUid, Object body, LCCCallback callback) {
        GetOperation op = new GetOperation();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Creates a share owned by the factory's user. */
    public final LCCOperation createShare(Share share, Object body, LCCCallback callback) {
        CreateShareOperation op = new CreateShareOperation();
        op.factory = this;
        op.share = share;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** One share of the factory's user. */
    public final LCCOperation getUserShare(String shareUid, Object body, LCCCallback callback) {
        GetUserShareOperation op = new GetUserShareOperation();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Counts the shares a listing would give. */
    public final LCCOperation countShares(String filter, String sortBy, Date createdAfter, Date createdBefore,
            Object body, LCCCallback callback) {
        // Takes the same filters as getShares but no limit.
        CountSharesOperation op = new CountSharesOperation();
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
        AddMembersOperation op = new AddMembersOperation();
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
        UpdateMemberOperation op = new UpdateMemberOperation();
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
        // The id array is kept by reference and handed to the Members resource unchanged.
        RemoveMembersOperation op = new RemoveMembersOperation();
        op.factory = this;
        op.shareUid = shareUid;
        op.memberIds = memberIds;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Adds resources to a share. */
    public final LCCOperation addResources(String shareUid, Resources resources, Object body, LCCCallback callback) {
        AddResourcesOperation op = new AddResourcesOperation();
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
        // Paging values are strings passed through as given; pageToken and pageSize are not
        // checked here.
        GetResourcesOperation op = new GetResourcesOperation();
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
        GetResourcesByIdOperation op = new GetResourcesByIdOperation();
        op.factory = this;
        op.shareUid = shareUid;
        op.resourceIds = resourceIds;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Sets the visibility of a share. */
    public final LCCOperation setVisibility(String shareUid, String visibility, Object body, LCCCallback callback) {
        SetVisibilityOperation op = new SetVisibilityOperation();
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
        SendNotificationOperation op = new SendNotificationOperation();
        op.factory = this;
        op.shareUid = shareUid;
        op.notification = notification;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Has the PIN of an invitation sent. */
    public final LCCOperation sendPin(String inviteKey, Object body, LCCCallback callback) {
        SendPinOperation op = new SendPinOperation();
        op.factory = this;
        op.inviteKey = inviteKey;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Checks the PIN of an invitation. */
    public final LCCOperation verifyPin(String inviteKey, String pinCode, Object body, LCCCallback callback) {
        VerifyPinOperation op = new VerifyPinOperation();
        op.factory = this;
        op.inviteKey = inviteKey;
        op.pinCode = pinCode;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** The share an invitation key opens. */
    public final LCCOperation getInvitation(String inviteKey, Object body, LCCCallback callback) {
        GetInvitationOperation op = new GetInvitationOperation();
        op.factory = this;
        op.inviteKey = inviteKey;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Accepts an invitation to a share. */
    public final LCCOperation acceptShare(String shareUid, Object body, LCCCallback callback) {
        AcceptShareOperation op = new AcceptShareOperation();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Declines an invitation to a share. */
    public final LCCOperation declineShare(String shareUid, Object body, LCCCallback callback) {
        DeclineShareOperation op = new DeclineShareOperation();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Leaves a share. */
    public final LCCOperation leaveShare(String shareUid, Object body, LCCCallback callback) {
        LeaveShareOperation op = new LeaveShareOperation();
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
        // Every value stays a string, nulls included, and is passed on unchanged; dates here skip
        // dateFormatPattern.
        GetEnterpriseSharesOperation op = new GetEnterpriseSharesOperation();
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
        ViewShareOperation op = new ViewShareOperation();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** The share as its members see it, opened from a notification. */
    public final LCCOperation openShare(String shareUid, Object body, LCCCallback callback) {
        // Builds exactly the same View GET as viewShare; only the operation class differs.
        OpenShareOperation op = new OpenShareOperation();
        op.factory = this;
        op.shareUid = shareUid;
        op.body = body;
        op.callback = callback;
        return start(op, callback);
    }

    /** Gives the operation its callback and runs it. */
    private static LCCOperation start(CSLCCOperation op, LCCCallback callback) {
        // Each operation subclass declares its own callback field, which hides
        // CSLCCOperation.callback. The public methods set the subclass field, which is used to
        // build CSRESTCallback, and this assignment, typed as CSLCCOperation, sets the base field
        // that run() reports failures to. Without it run()'s catch would call onError on null.
        op.callback = callback;
        // run() catches every Throwable from building or running the request, so failures reach
        // the callback instead of leaving this method.
        op.run();
        return op;
    }

    /**
     * Posts the username, password, client id and device id through Auth; the factory's current
     * token goes along too and is null when no session has been set yet.
     */
    static class LoginOperation extends CSLCCOperation {
       Object body;
       LCCCallback callback;
       String username;
       String password;
       String clientId;
       String deviceId;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new Auth(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null)).post(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.username, this.password, this.clientId, this.deviceId, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * Posts the refresh token with the current access token; a new accessToken in the answer
     * replaces the factory's one through CSRESTCallback.
     */
    static class RefreshOperation extends CSLCCOperation {
       Object body;
       LCCCallback callback;
       String refreshToken;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new Refresh(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null)).post(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.refreshToken, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * Dates set are formatted with dateFormatPattern and unset ones are sent as null; a limit of
     * 25 is sent as "25", a null limit as null. The remaining positional slots of the Shares call
     * are always null.
     */
    static class GetSharesOperation extends CSLCCOperation {
        Object body;
        LCCCallback callback;
        String filter;
        String sortBy;
        Date createdAfter;
        Date createdBefore;
        Integer limit;
        CSOperationFactory factory;

        @Override
        public final RESTOperation createOperation() throws Throwable {
            return (new Shares(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null)).get(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, null, this.filter, this.sortBy, this.createdAfter != null ? this.factory.dateFormatter.format(this.createdAfter, CSOperationFactory.dateFormatPattern) : null, this.createdBefore != null ? this.factory.dateFormatter.format(this.createdBefore, CSOperationFactory.dateFormatPattern) : null, this.limit != null ? this.limit.toString() : null, null, CSOperationFactory.getShareContentType());
        }
    }

    /**
     * GETs the ShareUid resource built from shareUid; the extra slot between token and content
     * type is always null.
     */
    static class GetShareOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new ShareUid(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).get(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, null, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * The value in shareUid is whatever get() received and goes to the dispatcher unchanged; the
     * token is read through getAccessToken(), the same field the other operations use.
     */
    static class GetOperation extends CSLCCOperation {
        String shareUid;
        Object body;
        LCCCallback callback;
        CSOperationFactory factory;

        @Override
        public final RESTOperation createOperation() throws Throwable {
            // Dispatched directly, without a resource class in between
            return this.factory.dispatcher.get(false, null, this.shareUid, null, CSOperationFactory.getShareContentType(), this.factory.getAccessToken(), this.body, new CSRESTCallback(this.factory, this.callback));
        }
    }

    /**
     * Uses the user-scoped Shares resource, so the factory's userUid as it stands when the request
     * is built picks the owning user.
     */
    static class CreateShareOperation extends CSLCCOperation {
       Object body;
       LCCCallback callback;
       Share share;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new com.bridato.lcc.cs.user.useruid.Shares(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.factory.userUid)).post(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.share, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * Both the factory's userUid and the given shareUid go to the user-scoped ShareUid resource.
     */
    static class GetUserShareOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new com.bridato.lcc.cs.user.useruid.shares.ShareUid(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.factory.userUid, this.shareUid)).get(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * Same date handling as GetSharesOperation: formatted when set, null otherwise.
     */
    static class CountSharesOperation extends CSLCCOperation {
       Object body;
       LCCCallback callback;
       String filter;
       String sortBy;
       Date createdAfter;
       Date createdBefore;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new Count(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null)).get(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.filter, this.sortBy, this.createdAfter != null ? this.factory.dateFormatter.format(this.createdAfter, CSOperationFactory.dateFormatPattern) : null, this.createdBefore != null ? this.factory.dateFormatter.format(this.createdBefore, CSOperationFactory.dateFormatPattern) : null, null, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * Adding, updating and removing members all use the share's Members resource and differ only
     * in method: POST here with the Members object as payload.
     */
    static class AddMembersOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       Members members;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new com.bridato.lcc.cs.shares.shareuid.Members(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).post(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.members, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * PUT on the share's Members resource with status and role; the slot after them is always
     * null.
     */
    static class UpdateMemberOperation extends CSLCCOperation {
        String shareUid;
        Object body;
        LCCCallback callback;
        String status;
        String role;
        CSOperationFactory factory;

        @Override
        public final RESTOperation createOperation() throws Throwable {
            return (new com.bridato.lcc.cs.shares.shareuid.Members(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).put(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.status, this.role, null, CSOperationFactory.getShareContentType());
        }
    }

    /**
     * DELETE on the share's Members resource with the id array as payload.
     */
    static class RemoveMembersOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       String[] memberIds;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new com.bridato.lcc.cs.shares.shareuid.Members(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).delete(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.memberIds, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * Adding and both listings of resources use the share's Resources resource; this one POSTs the
     * Resources object.
     */
    static class AddResourcesOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       Resources resources;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new com.bridato.lcc.cs.shares.shareuid.Resources(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).post(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.resources, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * GET with type, sort, page token and page size; the slot after them is always null.
     */
    static class GetResourcesOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       String type;
       String sortBy;
       String pageToken;
       String pageSize;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new com.bridato.lcc.cs.shares.shareuid.Resources(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).get(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.type, this.sortBy, this.pageToken, this.pageSize, null, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * Calls the other get of Resources, the one taking an id array, instead of the paging form.
     */
    static class GetResourcesByIdOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       String[] resourceIds;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new com.bridato.lcc.cs.shares.shareuid.Resources(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).get(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.resourceIds, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * PUT of the visibility string on the share's Visibility resource.
     */
    static class SetVisibilityOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       String visibility;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new Visibility(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).put(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.visibility, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * POST of the Notification object on the share's Notifications resource.
     */
    static class SendNotificationOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       Notification notification;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new Notifications(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).post(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.notification, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * The invitation key goes to the Send resource; the POST carries a null payload slot.
     */
    static class SendPinOperation extends CSLCCOperation {
       String inviteKey;
       Object body;
       LCCCallback callback;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new Send(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.inviteKey)).post(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, null, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * The PIN code is the payload of a POST on the invitation's Verify resource.
     */
    static class VerifyPinOperation extends CSLCCOperation {
       String inviteKey;
       Object body;
       LCCCallback callback;
       String pinCode;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new Verify(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.inviteKey)).post(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.pinCode, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * GETs the share reached through the invitation key; the slot after the token is always null.
     */
    static class GetInvitationOperation extends CSLCCOperation {
       String inviteKey;
       Object body;
       LCCCallback callback;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new com.bridato.lcc.cs.invite.invitekey.Share(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.inviteKey)).get(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, null, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * Accept, decline and leave each POST to their own resource of the share with no payload
     * beyond the token.
     */
    static class AcceptShareOperation extends CSLCCOperation {
        String shareUid;
        Object body;
        LCCCallback callback;
        CSOperationFactory factory;

        @Override
        public final RESTOperation createOperation() throws Throwable {
            return (new Accept(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).post(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, CSOperationFactory.getShareContentType());
        }
    }

    static class DeclineShareOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new Decline(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).post(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, CSOperationFactory.getShareContentType());
       }
    }

    static class LeaveShareOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new Leave(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).post(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * Tenant, org and admin ids go to the resource's constructor, and the filter and paging
     * strings go to get in a fixed order; the slot before the content type is always null.
     */
    static class GetEnterpriseSharesOperation extends CSLCCOperation {
       String tenantId;
       String orgId;
       String adminUid;
       Object body;
       LCCCallback callback;
       String filter;
       String sortBy;
       String createdAfter;
       String createdBefore;
       String offset;
       String limit;
       String pageToken;
       String fields;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new com.bridato.lcc.cs.enterprise.tenant.tenantid.org.orgid.admin.adminuid.Shares(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.tenantId, this.orgId, this.adminUid)).get(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, this.filter, this.sortBy, this.createdAfter, this.createdBefore, this.offset, this.limit, this.pageToken, this.fields, null, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * GET on the share's View resource.
     */
    static class ViewShareOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new View(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).get(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * Same View GET as ViewShareOperation, built from the same shareUid.
     */
    static class OpenShareOperation extends CSLCCOperation {
       String shareUid;
       Object body;
       LCCCallback callback;
       CSOperationFactory factory;

       @Override
       public final RESTOperation createOperation() throws Throwable {
          return (new View(this.factory.dispatcher, this.factory.httpUtils, this.factory.configuration.getStringValue("defaultServer"), null, null, this.shareUid)).get(false, this.body, new CSRESTCallback(this.factory, this.callback), this.factory.accessToken, CSOperationFactory.getShareContentType());
       }
    }

    /**
     * Base of every operation: run() asks the subclass for its REST operation and runs it, keeping
     * it in operation.
     */
    abstract static class CSLCCOperation implements LCCOperation {
       LCCCallback callback;
       /**
        * Holds the REST operation built by the latest run(); it stays null if building failed.
        */
       RESTOperation operation;

       protected abstract RESTOperation createOperation() throws Throwable;

       /**
        * Any Throwable, whether raised while building the request (configuration lookup, date
        * formatting) or while running it, goes to callback as is, without the ThrowableMapper step
        * that CSRESTCallback.onError applies.
        */
       @Override
       public void run() {
          try {
             this.operation = this.createOperation();
             this.operation.run();
          } catch (Throwable t) {
             // Failures while building or running the request go to the callback
             this.callback.onError(t);
          }
       }
    }

    /**
     * Passes a share-service answer on with its XML body read into a String. An answer that carries
     * an accessToken (sign-in, refresh) also gives the factory that token, and its userUid, so the
     * operations run after it use them. Errors are mapped by ThrowableMapper.
     */
    static class CSRESTCallback implements RESTCallback {

    	/**
    	 * The factory whose accessToken and userUid this callback may replace.
    	 */
    	final CSOperationFactory factory;
    	/**
    	 * The caller's callback, given the answer with its body as text or the mapped error.
    	 */
    	protected LCCCallback callback;

    	public CSRESTCallback(CSOperationFactory factory, LCCCallback callback) {
    		this.factory = factory;
    		this.callback = callback;
    	}

    	public void onResponse(RESTResponse response) {
    		try {
    			// Reading consumes the stream, so the answer is rebuilt below with the text as its
    			// body; an answer without a stream gives null xml, which element() turns into
    			// null.
    			String xml = response.getInputStream() == null ? null : CSOperationFactory.readStream(response.getInputStream());
    			// The factory is updated before the caller's callback runs, so an operation
    			// started from inside that callback already sends the new token.
    			String token = CSOperationFactory.element(xml, "accessToken");
    			if (token != null) {
    				factory.accessToken = token;
    				// userUid is looked at only when a token came with it; an answer holding just
    				// a userUid leaves the factory unchanged.
    				String userUid = CSOperationFactory.element(xml, "userUid");
    				if (userUid != null) {
    					factory.userUid = userUid;
    				}
    			}
    			// Status and headers are copied unchanged; only the body is replaced, by the
    			// decoded string or null.
    			callback.onResponse(new LCCResponse(new RESTResponse(response.getStatus(), response.getHeaders(), xml)));
    		} catch (IOException e) {
    			// A failure reading or closing the body is mapped like a transport error, and the
    			// caller gets onError instead of onResponse.
    			callback.onError(ThrowableMapper.map(e));
    		}
    	}

    	public void onError(Throwable error) {
    		// Transport errors reach the caller only after ThrowableMapper.map.
    		callback.onError(ThrowableMapper.map(error));
    	}
    }
}
