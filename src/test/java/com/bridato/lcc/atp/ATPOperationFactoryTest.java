package com.bridato.lcc.atp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LccServerTestBase;
import com.bridato.lcc.atp.model.AccessToken;
import com.bridato.lcc.atp.model.Auth;
import com.bridato.lcc.atp.model.Error;
import com.bridato.lcc.atp.model.Errors;
import com.bridato.lcc.atp.model.ProvisioningDetails;
import com.bridato.lcc.cloudserver.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ATPOperationFactoryTest extends LccServerTestBase {

	private ATPOperationFactory factory;

	@Before
	public void setUp() {
		server.atp.addUser("bob", "secret");
		factory = new ATPOperationFactory(dispatcher(configuration("/atp")), httpUtils, configuration("/atp"), true);
	}

	private Result login(String password) {
		Result result = new Result();
		factory.getAccessToken("bob", password, "client", "client-secret", "password", "dv", "dev-1", "phone",
				"1.0", "en", null, result);
		return result;
	}

	@Test
	public void oauth2LoginGivesAccessToken() {
		Result result = login("secret");
		assertTrue(result.object() instanceof AccessToken);
		assertEquals(200, result.response.getStatusCode());
		assertTrue(server.atp.tokens.containsValue("bob"));
	}

	@Test
	public void provisioningGivesDetailsForDevice() {
		Result result = new Result();
		factory.provision("bob", "secret", "client", "client-secret", "password", "dv", "dev-1", "phone", "1.0",
				"en", null, result);
		assertTrue(result.object() instanceof ProvisioningDetails);
		assertEquals("dev-1", server.atp.devices.get("lcid-bob"));
	}

	@Test
	public void wrapExchangeParsesAuthAndToken() {
		Result result = new Result();
		factory.wrapAuth("account-7", "msisdn-1", null, result);
		Auth auth = (Auth) result.object();
		assertEquals("account-7", auth.getUserUid());
		assertEquals("msisdn-1", auth.getMsisdn());
		assertEquals(Boolean.FALSE, auth.getToken().getExpired());
		assertEquals(3600000L, auth.getToken().getExpires().getTime() - auth.getToken().getCreated().getTime());
		assertEquals("account-7", server.atp.tokens.get(auth.getToken().getValue()));
	}

	/** Error answers (status 4xx, and a 200 without the expected key) become LCCExceptions with Errors. */
	@Test
	public void errorsAreMappedWithParsedErrorBodies() {
		Result wrong = login("nope");
		LCCException e = (LCCException) wrong.error;
		assertEquals(401, e.getStatusCode());
		assertEquals("invalid_grant", ((Error) ((Errors) e.getObject()).getErrors().get(0)).getCode());

		Result captcha = new Result();
		factory.wrapAuth("", "msisdn-1", null, captcha);
		Error error = (Error) ((Errors) ((LCCException) captcha.error).getObject()).getErrors().get(0);
		assertEquals("captcha_required", error.getCode());
		assertEquals(Integer.valueOf(403), error.getStatusCode());
		assertNotNull(error.getCaptcha().getCaptchaToken());

		server.override("POST", "/atp/oauth2/token", r -> CloudServer.Response.of(200, "application/json",
				"{\"errors\":[{\"code\":\"account_locked\",\"message\":\"Locked\"}]}"));
		LCCException locked = (LCCException) login("secret").error;
		assertEquals(200, locked.getStatusCode());
		assertEquals("account_locked", ((Error) ((Errors) locked.getObject()).getErrors().get(0)).getCode());
	}

	/** Asked for XML, an XML error answer reaches the caller as the server's error with its status. */
	@Test
	public void xmlErrorAnswerIsMappedWithItsStatus() {
		factory = new ATPOperationFactory(dispatcher(configuration("/atp")), httpUtils, configuration("/atp"), false);
		server.override("POST", "/atp/oauth2/token", r -> CloudServer.Response.of(401, "application/xml",
				"<errors><error><code>invalid_grant</code></error></errors>"));
		assertEquals(401, ((LCCException) login("nope").error).getStatusCode());
	}
}
