/*
 * Runs the device-side HTTP endpoint of the peer link. start opens the listening socket through
 * the inherited Engine, retrying, and Engine then hands each request to handleRequest.
 * handleRequest matches the path for GET or POST and delegates to a handler object. Each handler
 * is built from the shared logging, configuration, server callback, session id and encryption, and
 * is run through compatibilityCallback. The pin field is the state shared between requests:
 * /generatePin stores it and /auth checks against it, so a pin request must come before
 * authentication.
 */
package com.minonia.p2p;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.handlers.server.Authenticate;
import com.minonia.p2p.handlers.server.GeneratePin;
import com.minonia.p2p.handlers.server.GetAggregatedContacts;
import com.minonia.p2p.handlers.server.GetApplicationShortcuts;
import com.minonia.p2p.handlers.server.GetCalls;
import com.minonia.p2p.handlers.server.GetCapabilities;
import com.minonia.p2p.handlers.server.GetContactCards;
import com.minonia.p2p.handlers.server.GetContacts;
import com.minonia.p2p.handlers.server.GetDataCollection;
import com.minonia.p2p.handlers.server.GetDeviceInfo;
import com.minonia.p2p.handlers.server.GetFeedbackScore;
import com.minonia.p2p.handlers.server.GetGlobalStatus;
import com.minonia.p2p.handlers.server.GetItemContent;
import com.minonia.p2p.handlers.server.GetItemContentChunked;
import com.minonia.p2p.handlers.server.GetItemThumb;
import com.minonia.p2p.handlers.server.GetItems;
import com.minonia.p2p.handlers.server.GetItemsAsZip;
import com.minonia.p2p.handlers.server.GetMessageAttachments;
import com.minonia.p2p.handlers.server.GetMessages;
import com.minonia.p2p.handlers.server.GetPing;
import com.minonia.p2p.handlers.server.GetRawContent;
import com.minonia.p2p.handlers.server.GetRawStream;
import com.minonia.p2p.handlers.server.GetSettings;
import com.minonia.p2p.handlers.server.GetSourceInfo;
import com.minonia.p2p.handlers.server.GetStorageSpace;
import com.minonia.p2p.handlers.server.GetVCards;
import com.minonia.p2p.handlers.server.Responder;
import com.minonia.p2p.handlers.server.SetGlobalStatus;
import com.minonia.p2p.handlers.server.SetInventoryFilter;
import com.minonia.p2p.helpers.SNCRCipherInputStream.Callback;
import com.minonia.p2p.server.HttpEngine.Method;
import com.minonia.p2p.server.HttpEngine.Response;

import java.io.IOException;
import java.util.Map;

public class Server extends Engine {
	/**
	 * Platform API level, read once when the class is initialised.
	 */
	public static int sdkInt = android.os.Build.VERSION.SDK_INT;
	/**
	 * Written by each /generatePin request, replacing any earlier value, and passed to
	 * Authenticate by /auth. It stays null until the first pin request on this instance.
	 */
	String pin;

	/**
	 * Set by start, which rejects null, and passed to every handler as the data source.
	 */
	IServerCallback callback;

	/**
	 * Passed only to GetItems. Nothing in this class assigns it, so it keeps Java's default of
	 * false.
	 */
	private boolean includeContent;

	/**
	 * 1 * 1024 * 1024 = 1,048,576, given as the first argument to setCipherCallback by the three
	 * streaming routes.
	 */
	long chunkSize = 1 * 1024 * 1024;

	/**
	 * Only logs; no socket exists until start is called.
	 */
	public Server(IConfiguration configuration, ILogging logging) {
		super(configuration, logging);

		logging.logDebug("Server.Server()");
	}



	/**
	 * Returns an empty string while no server socket is held; otherwise returns the socket address
	 * in its toString form.
	 */
	public final String getLocalAddress(){
		if (serverSocket==null) return "";
		return serverSocket.getLocalSocketAddress().toString();
	}

	/**
	 * Makes up to three attempts to open the socket. It returns on the first success. An
	 * IOException or IllegalArgumentException counts one attempt and retries at once, with no
	 * wait. Any other exception records itself and ends the loop. For example, three IOExceptions
	 * take counter to 1, 2 and 3, and the loop exits. A RuntimeException on the first try sets
	 * counter to 3 and exits with no retry.
	 */
	public final void start(int port, IServerCallback callback) throws P2PException {
		if (callback == null)
			throw new IllegalArgumentException("callback cannot be null");

		this.callback = callback;

		logging.logMessage("entered Server.start()");

		setPort(port);

		// an I/O failure keeps the previously recorded exception
		Exception lastException = new P2PException("UNABLE TO START SERVER!");

		int counter = 0;

		do {
			try {
				// Resets through Engine before every attempt, so each try starts from the stopped
				// state.
				stop();

				openSocket();

				// Success skips every failure check below.
				return;

			}
			catch (IllegalArgumentException | IOException e) {
				counter++;

				logging.logMessageWithException("Server IO Exception, attempt=" + counter, e);
			} catch (Exception e) {
				logging.logMessageWithException("Server Exception: ", e);
				logging.logWarning("Server Exception!!!!!!!!!!!!!!!!!!!!!!!");
				lastException = e;
				// Forcing the counter to the limit ends the loop, so errors outside I/O are never
				// retried.
				counter = 3;
			}
		}
		while (counter < 3);

		logging.logMessage("Server.start() - were too many attempts to start servers...");

		// Even after the attempts failed, start returns normally if Engine reports an HTTP server
		// running. It throws, wrapping lastException, only when none is running.
		if (!isHttpRunning()) {
			logging.logMessage("Server.start(): failed to start ANY server, throwing [last] exception");

			throw new P2PException(lastException);
		}
		else {
			logging.logMessage("Server.start(): looks like HTTP server IS running - proceed without HTTPS!");
		}
	}

	/**
	 * Logs and delegates to Engine. start calls it before each attempt, so the log line repeats
	 * once per try.
	 */
	@Override
	public final void stop() {
		logging.logMessage("Server.stop()");

		super.stop();
	}

	/**
	 * The whole url must equal a route, ignoring case only, so "/GETITEMS" and "/getitems" both
	 * reach GetItems. The result is null when nothing matches or a handler returns null, and that
	 * null becomes a 400 response below. Requests with neither GET nor POST get the same 400.
	 */
	@Override
	protected final Response handleRequest(String url, Method method, Map<String, String> headers, Map<String, String> params) {
		Response response = null;

		try {
			// Runs before routing, so even unknown or failing requests count as activity.
			updateLastActivity();

			if (method == Method.GET) {
				if (url.compareToIgnoreCase("/getitems") == 0)
					response = (new GetItems(logging, configuration, callback, super.getSessionId(), encryption, includeContent, headers, params)).handle(compatibilityCallback);

				else
					if (url.compareToIgnoreCase("/getfeedbackscore") == 0)
						response = (new GetFeedbackScore(logging, configuration, callback, super.getSessionId(), encryption, headers, params)).handle(compatibilityCallback);

					else
						if (url.compareToIgnoreCase("/getItemContent") == 0) {
							GetItemContent request = new GetItemContent(logging, configuration, callback, super.getSessionId(), encryption, headers, params);
							// Progress events during the encrypted transfer refresh the activity
							// time, so a long download keeps counting as active until it ends.
							request.setCipherCallback(chunkSize, new Callback() {
								@Override
								public void onProgress() {
									updateLastActivity();
								}
							});
							response = request.handle(compatibilityCallback);
						}
						else
							if (url.compareToIgnoreCase("/getItemContentChunked") == 0)
								response = (new GetItemContentChunked(logging, configuration, callback, super.getSessionId(), encryption, headers, params)).handle(compatibilityCallback);

							else
								if (url.compareToIgnoreCase("/getItemThumb") == 0){
									GetItemThumb request = new GetItemThumb(logging, configuration, callback, super.getSessionId(), encryption, headers, params);
									// Same progress hook as /getItemContent.
									request.setCipherCallback(chunkSize, new Callback() {
										@Override
										public void onProgress() {
											updateLastActivity();
										}
									});
									response = request.handle(compatibilityCallback);
								}
								else
									if (url.compareToIgnoreCase("/ping") == 0)
										response = (new GetPing(logging, configuration, callback, super.getSessionId(), encryption, headers, params)).handle(compatibilityCallback);

									else
										if (url.compareToIgnoreCase("/generatePin") == 0)
											response = generatePin(headers, params);

										else
											if (url.compareToIgnoreCase("/auth") == 0)
												response = authenticate(headers);

											else
												if (url.compareToIgnoreCase("/getContacts") == 0)
													response = (new GetContacts(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);

												else
													if (url.compareToIgnoreCase("/getContactsCards") == 0)
														response = (new GetContactCards(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);

													else
														if (url.compareToIgnoreCase("/getCalls") == 0)
															response = (new GetCalls(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);

														else
															if (url.compareToIgnoreCase("/getdeviceinfo") == 0)
																response = (new GetDeviceInfo(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);
															else
																if (url.compareToIgnoreCase("/getsourceinfo") == 0)
																	response = (new GetSourceInfo(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);
																else
																	if (url.compareToIgnoreCase("/getmessages") == 0)
																		response = (new GetMessages(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);
																	else
																		if (url.compareToIgnoreCase("/getmessageattachments") == 0)
																			response = (new GetMessageAttachments(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);

																		else
																			if (url.compareToIgnoreCase("/getApplicationShortcuts") == 0)
																				response = (new GetApplicationShortcuts(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);

																			else
																				if (url.compareToIgnoreCase("/getRawContent") == 0)
																					response = (new GetRawContent(logging, configuration, callback, super.getSessionId(), encryption, headers, params)).handle(compatibilityCallback);

																				else
																					if (url.compareToIgnoreCase("/getvcards") == 0)
																						response = (new GetVCards(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);

																					else
																						if (url.compareToIgnoreCase("/getdatacollection") == 0)
																							response = (new GetDataCollection(logging, configuration, callback, super.getSessionId(), encryption, headers, params)).handle(compatibilityCallback);
																						else
																							if (url.compareToIgnoreCase("/getglobalstatus") == 0)
																								response = (new GetGlobalStatus(logging, configuration, callback, super.getSessionId(), encryption, headers, params)).handle(compatibilityCallback);
																							else
																								if(url.compareToIgnoreCase("/getaggregatedcontacts") == 0)
																									response = (new GetAggregatedContacts(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);
																								else
																									if(url.compareToIgnoreCase("/getStorageSpace") == 0)
																										response = (new GetStorageSpace(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);
																									else
																										if(url.compareToIgnoreCase("/getSettings") == 0)
																											response = (new GetSettings(logging, configuration, callback, super.getSessionId(), encryption, headers, params)).handle(compatibilityCallback);
																										else
																											if(url.compareToIgnoreCase("/getItemsZipped") == 0)
																											{
																												GetItemsAsZip request = new GetItemsAsZip(logging, configuration, callback, super.getSessionId(), encryption, headers, params);
																												// Same progress hook as /getItemContent, for the
																												// zipped multi-item transfer.
																												request.setCipherCallback(chunkSize, new Callback() {
																													@Override
																													public void onProgress() {
																														updateLastActivity();
																													}
																												});
																												response = request.handle(compatibilityCallback);
																											}
																											else
																												if(url.compareToIgnoreCase("/getRawStream") == 0)
																													response = (new GetRawStream(logging, configuration, callback, super.getSessionId(), encryption, headers, params)).handle(compatibilityCallback);
																												else
																													if(url.compareToIgnoreCase("/getCapabilities") == 0)
																														response = (new GetCapabilities(logging, configuration, callback, super.getSessionId(), encryption, headers, params)).handle(compatibilityCallback);



			}
			else
				if (method == Method.POST) {
					// /generatePin and /auth are the only routes accepted under both GET and POST.
					// Both methods use the same private helpers and so share one stored pin.
					if (url.compareToIgnoreCase("/generatePin") == 0)
						response = generatePin(headers, params);

					else
						if (url.compareToIgnoreCase("/auth") == 0)
							response = authenticate(headers);

						else {
							// POST handlers receive headers only and no params.
							if (url.compareToIgnoreCase("/setglobalstatus") == 0){
								response = (new SetGlobalStatus(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);
							}
							else{
								if (url.compareToIgnoreCase("/setInventoryFilter") == 0){
									response = (new SetInventoryFilter(logging, configuration, callback, super.getSessionId(), encryption, headers)).handle(compatibilityCallback);
								}
							}
						}
				}


			// A null response falls through to the 400 response after the try block.
			if (response != null)
				return response;
		}
		catch (Exception e) {
			// Any exception thrown by routing or a handler becomes an internal-error response. The
			// exception is not logged here.
			return new Responder(logging, configuration, callback, super.getSessionId(), encryption).internalError();
		}

		// For example, a POST to "/getitems" matches no POST route and gets the message "Method
		// /getitems not found".
		return new Responder(logging, configuration, callback, super.getSessionId(), encryption).badRequest("Method " + url + " not found");
	}

	/**
	 * Unlike the other handlers, GeneratePin gets no session id.
	 */
	private Response generatePin(Map<String, String> headers, Map<String, String> params) {
		GeneratePin handler = new GeneratePin(logging, configuration, callback, encryption, headers, params);

		Response response = handler.handle(compatibilityCallback);

		// Read after handle() has run, so the stored pin is the one from this request. It
		// overwrites the previous pin even if another client requested it.
		pin = handler.getPin();

		return response;
	}

	/**
	 * Authenticate gets the last stored pin, which is null if no pin has been requested yet.
	 */
	private Response authenticate(Map<String, String> headers) {
		return (new Authenticate(logging, configuration, callback, encryption, pin, headers)).handle(compatibilityCallback);
	}
}
