package com.bridato.lcc.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LccServerTestBase;
import com.bridato.lcc.atp.model.Error;
import com.bridato.lcc.atp.model.Errors;
import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.ImportResults;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.platform.DateFormatter;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMOperationFactoryTest extends LccServerTestBase {

	private MMOperationFactory mm;

	@Before
	public void setUp() {
		mm = new MMOperationFactory(dispatcher(configuration("/mm")), httpUtils, configuration("/mm"),
				new DateFormatter(), "alice", "mm-token");
	}

	private static Message message(String type, String body, long sent) {
		Message m = new Message();
		m.setType(type);
		m.setBody(body);
		m.setDirection("OUT");
		m.setSent(new Date(sent));
		m.setSender("+100");
		m.getRecipients().add("+200");
		m.getAttributes().add(new Attribute("read", "1"));
		return m;
	}

	@Test
	public void messagesAreImportedListedCountedFetchedDeletedAndPurged() {
		Messages in = new Messages();
		in.getMessages().add(message("sms", "one", 1000000L));
		in.getMessages().add(message("sms", "two", 2000000L));
		in.getMessages().add(message("sms", "three", 3000000L));
		Message mms = message("mms", "pic", 4000000L);
		Attachment photo = new Attachment();
		photo.setContentType("image/jpeg");
		photo.setContentToken("obj-1");
		mms.getAttachments().add(photo);
		in.getMessages().add(mms);
		Result imported = new Result();
		mm.importMessages(in, null, imported);
		ImportResults results = (ImportResults) imported.object();
		assertEquals(4, results.getImported());

		Result page = new Result();
		mm.getMessages(null, new String[] { "sms" }, new Date(0), new Date(5000000L), Integer.valueOf(2), null, page);
		Messages first = (Messages) page.object();
		assertEquals(2, first.getMessages().size());
		assertEquals("one", first.getMessages().get(0).getBody());
		assertEquals(new Date(1000000L), first.getMessages().get(0).getSent());

		Result rest = new Result();
		mm.getMessagesByPath(server.getBaseUrl() + "/mm/user/alice/messages?type=sms&limit=2&pageToken="
				+ first.getNextPageToken(), null, rest);
		Messages second = (Messages) rest.object();
		assertEquals("three", second.getMessages().get(0).getBody());
		assertNull(second.getNextPageToken());

		Result one = new Result();
		mm.getMessage(results.getIds().get(3), null, one);
		Message got = (Message) one.object();
		assertEquals("obj-1", got.getAttachments().get(0).getContentToken());
		assertEquals("1", got.getAttributes().get(0).getValue());
		assertEquals("+200", got.getRecipients().get(0));

		mm.deleteMessages(new String[] { "sms" }, null, new Result());
		Result counts = new Result();
		mm.getCounts(null, counts);
		MessagesCounts c = (MessagesCounts) counts.object();
		assertEquals(1, c.getTotal());
		assertEquals(Long.valueOf(1), c.getCounts().get("mms"));

		mm.purge(null, null, new Result());
		assertEquals(1, server.mm.store.get("alice").size());
	}

	@Test
	public void missingMessageGivesParsedError() {
		Result r = new Result();
		mm.getMessage("m404", null, r);
		LCCException e = (LCCException) r.error;
		assertEquals(404, e.getStatusCode());
		assertEquals("not_found", ((Error) ((Errors) e.getObject()).getErrors().get(0)).getCode());
		assertTrue(server.log.contains("GET /mm/user/alice/messages/m404"));
	}
}
