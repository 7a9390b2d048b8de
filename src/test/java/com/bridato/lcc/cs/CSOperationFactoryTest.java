package com.bridato.lcc.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LccServerTestBase;
import com.bridato.lcc.cs.model.Members;
import com.bridato.lcc.cs.model.Notification;
import com.bridato.lcc.cs.model.Resources;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.platform.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CSOperationFactoryTest extends LccServerTestBase {

	private CSOperationFactory alice;
	private CSOperationFactory bob;

	@Before
	public void setUp() {
		alice = factory("alice");
		bob = factory("bob");
	}

	private CSOperationFactory factory(String user) {
		CSOperationFactory f = new CSOperationFactory(dispatcher(configuration("/cs")), httpUtils, configuration("/cs"),
				new DateFormatter());
		Result r = new Result();
		f.login(user, "pw", "client", "dev-" + user, null, r);
		r.object();
		return f;
	}

	private String createShare(String name) {
		Share share = new Share();
		share.setProperty("name", name);
		Result r = new Result();
		alice.createShare(share, null, r);
		return CSOperationFactory.element(r.text(), "shareUid");
	}

	private String invite(String shareUid, String member) {
		Members members = new Members();
		members.setProperty("member", new Vector<String>(Arrays.asList(member)));
		Result r = new Result();
		alice.addMembers(shareUid, members, null, r);
		return CSOperationFactory.element(r.text(), "inviteKey");
	}

	@Test
	public void loginAndRefreshGiveTokensUsedByLaterCalls() {
		Result login = new Result();
		alice.login("alice", "pw", "client", "dev", null, login);
		String first = alice.getAccessToken();
		assertEquals("alice", alice.getUserUid());
		assertEquals("alice", server.cs.tokens.get(first));
		Result r = new Result();
		alice.refresh(CSOperationFactory.element(login.text(), "refreshToken"), null, r);
		r.object();
		assertFalse(first.equals(alice.getAccessToken()));
		assertEquals("alice", server.cs.tokens.get(alice.getAccessToken()));
		Result stale = new Result();
		alice.refresh("unknown", null, stale);
		assertEquals(401, ((LCCException) stale.error).getStatusCode());
	}

	@Test
	public void browseListsCountsAndGetsShares() {
		String uid = createShare("Holiday");
		createShare("Work");
		Result list = new Result();
		alice.getShares(null, null, new Date(0), null, Integer.valueOf(1), null, list);
		assertTrue(list.text().startsWith("<shares total=\"2\"><share><shareUid>" + uid));
		assertEquals(1, CsServiceXml.count(list.text(), "<share>"));
		Result count = new Result();
		alice.countShares(null, null, null, null, null, count);
		assertEquals("2", CSOperationFactory.element(count.text(), "count"));
		Result one = new Result();
		alice.getShare(uid, null, one);
		assertEquals("Holiday", CSOperationFactory.element(one.text(), "name"));
		Result byUrl = new Result();
		alice.get(server.getBaseUrl() + "/cs/user/alice/shares/" + uid, null, byUrl);
		assertEquals(uid, CSOperationFactory.element(byUrl.text(), "shareUid"));
		Result view = new Result();
		alice.viewShare(uid, null, view);
		assertEquals("private", CSOperationFactory.element(view.text(), "visibility"));
	}

	@Test
	public void sharesAreFilteredSortedAndBoundedByCreationDate() throws Exception {
		String old = createShare("Beach 2019");
		String recent = createShare("Beach 2024");
		String other = createShare("Work");
		invite(other, "bob");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		server.cs.shares.get(old).created = "2019-06-01T10:00:00+0000";
		server.cs.shares.get(recent).created = "2024-06-01T10:00:00+0000";
		server.cs.shares.get(other).created = "2022-06-01T10:00:00+0000";
		Result sorted = new Result();
		alice.getShares("Beach", "-name", null, null, null, null, sorted);
		assertTrue(sorted.text().startsWith("<shares total=\"2\"><share><shareUid>" + recent));
		Result bounded = new Result();
		alice.getShares(null, "created", f.parse("2020-01-01"), f.parse("2025-01-01"), null, null, bounded);
		assertTrue(bounded.text().startsWith("<shares total=\"2\"><share><shareUid>" + other));
		assertTrue(bounded.text().contains("<created>2024-06-01T10:00:00+0000</created>"));
		Result shared = new Result();
		bob.countShares("shared", null, null, f.parse("2020-01-01"), null, shared);
		assertEquals("0", CSOperationFactory.element(shared.text(), "count"));
		bob.countShares("shared", null, null, null, null, shared = new Result());
		assertEquals("1", CSOperationFactory.element(shared.text(), "count"));
	}

	@Test
	public void createThenModifyShareResourcesAndVisibility() {
		String uid = createShare("Photos");
		Resources resources = new Resources();
		resources.setProperty("resourceId", new Vector<String>(Arrays.asList("r1", "r2", "r3")));
		Result added = new Result();
		alice.addResources(uid, resources, null, added);
		assertEquals(3, CsServiceXml.count(added.text(), "<resource>"));
		Result page = new Result();
		alice.getResources(uid, "file", null, null, "2", null, page);
		assertEquals("2", CSOperationFactory.element(page.text(), "nextPageToken"));
		Result byId = new Result();
		alice.getResourcesById(uid, new String[] { "r3" }, null, byId);
		assertEquals("r3", CSOperationFactory.element(byId.text(), "resourceId"));
		Result vis = new Result();
		alice.setVisibility(uid, "public", null, vis);
		assertEquals("public", server.cs.shares.get(uid).visibility);
	}

	@Test
	public void membersAreAddedUpdatedAndRemoved() {
		String uid = createShare("Family");
		invite(uid, "bob");
		invite(uid, "carol");
		Result update = new Result();
		bob.updateMember(uid, "active", "editor", null, update);
		assertEquals("editor", server.cs.shares.get(uid).members.get("bob")[1]);
		Result removed = new Result();
		alice.removeMembers(uid, new String[] { "carol" }, null, removed);
		assertEquals(1, CsServiceXml.count(removed.text(), "<member>"));
		assertFalse(server.cs.shares.get(uid).members.containsKey("carol"));
	}

	@Test
	public void notificationGoesToShare() {
		String uid = createShare("News");
		invite(uid, "bob");
		Notification n = new Notification();
		n.setProperty("message", "New photos");
		Result r = new Result();
		alice.sendNotification(uid, n, null, r);
		assertEquals(201, r.response.getStatusCode());
		assertTrue(server.cs.shares.get(uid).notifications.get(0).contains("<message>New photos</message>"));
	}

	@Test
	public void invitationPinAcceptDeclineAndLeave() {
		String uid = createShare("Trip");
		String key = invite(uid, "bob");
		Result opened = new Result();
		bob.getInvitation(key, null, opened);
		assertEquals(uid, CSOperationFactory.element(opened.text(), "shareUid"));
		bob.sendPin(key, null, new Result());
		assertEquals("true", server.cs.invitations.get(key)[2]);
		Result wrong = new Result();
		bob.verifyPin(key, "0000", null, wrong);
		assertEquals(403, ((LCCException) wrong.error).getStatusCode());
		Result right = new Result();
		bob.verifyPin(key, server.cs.invitations.get(key)[4], null, right);
		right.object();
		bob.declineShare(uid, null, new Result());
		assertEquals("declined", server.cs.shares.get(uid).members.get("bob")[0]);
		bob.acceptShare(uid, null, new Result());
		assertEquals("accepted", server.cs.shares.get(uid).members.get("bob")[0]);
		Result asMember = new Result();
		bob.openShare(uid, null, asMember);
		assertEquals("Trip", CSOperationFactory.element(asMember.text(), "name"));
		bob.leaveShare(uid, null, new Result());
		assertFalse(server.cs.shares.get(uid).members.containsKey("bob"));
	}

	@Test
	public void enterpriseAdminListsAllShares() {
		createShare("A");
		createShare("B");
		createShare("C");
		Result r = new Result();
		bob.getEnterpriseShares("tenant-1", "org-1", "admin-1", null, null, null, null, "1", "5", null, null, null, r);
		assertTrue(r.text().startsWith("<shares total=\"3\">"));
		assertEquals(2, CsServiceXml.count(r.text(), "<share>"));
	}

	/** Counts occurrences of a tag in an answer. */
	static class CsServiceXml {
		static int count(String xml, String tag) {
			return xml.split(tag, -1).length - 1;
		}
	}
}
