/*
 * Uploads a local file to the storage service, either in a single request or as a resumable
 * session sent in chunks. run() measures the file and then takes one of three paths: a single
 * upload, creating a session and reading its Location into uploadUrl, or, when a previous run
 * failed, asking the session's status to recover offset and etag. The two session paths continue
 * into uploadChunks(), which sends one request per chunk and ends in finalizeUpload(). Every
 * request runs synchronously through currentOperation.run(); its callback stores any failure in a
 * one-element array, and that failure is rethrown once run returns. The fields offset, etag,
 * uploadUrl and checksumStream carry state between these steps and across runs.
 */
package com.bridato.lcc.osg;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.io.BoundedInputStream;
import com.bridato.lcc.io.ChecksumInputStream;
import com.bridato.lcc.osg.user.useruid.Objects;
import com.bridato.lcc.osg.user.useruid.objects.resumable.Create;
import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The definition of a Synchronous Operation
 * 
 * 
 */
public class UploadOperation implements LCCOperation {
	private String localFilePath;
	private String contentType;

	/**
	 * Receives the final JSON response, and is handed to factory.handleError when run fails.
	 */
	LCCCallback callback;
	/**
	 * The request now in flight; the error path in run cancels it and clears it.
	 */
	RESTOperation currentOperation;
	/**
	 * Reads the file from offset while computing a SHA-256 digest. It is closed and set to null
	 * whenever its position stops matching offset, so the next chunk reopens it at the right
	 * place.
	 */
	ChecksumInputStream checksumStream;
	long totalSize;
	/**
	 * Index of the next byte to send, one past the last inclusive Content-Range end the server
	 * reported.
	 */
	long offset;

	private String expectedChecksum;

	private boolean resumable;
	String uploadUrl;
	String etag;

	/**
	 * Set by run's error path; each request step checks it after run returns and returns without
	 * reporting anything when it is set.
	 */
	volatile boolean cancelled;
	/**
	 * Set when run starts with cancelled still set from a failed run, which sends a resumable
	 * upload to the status query instead of creating a new session.
	 */
	private boolean resumed;
	private int chunkSize;
	/**
	 * When true, chunk ETags are checked against the local digest, and finalize sends the file
	 * checksum as If-Match instead of the last ETag.
	 */
	boolean checksumRequired;
	Object requestTag;

	private HttpUtils httpUtils;
	RESTDispatcher dispatcher;
	OSGOperationFactory factory;
	Log log;
	private Platform platform;

	UploadOperation(OSGOperationFactory factory, String localFilePath, String contentType, boolean resumable,
			int chunkSize, String expectedChecksum) {
		this.factory = factory;
		this.dispatcher = factory.dispatcher;
		this.httpUtils = factory.httpUtils;
		this.platform = factory.platform;
		this.log = factory.log;
		this.localFilePath = localFilePath;
		this.contentType = contentType;
		this.resumable = resumable;
		this.chunkSize = chunkSize;
		this.expectedChecksum = expectedChecksum;
	}

	@Override
	public void run() {

		// A cancelled flag left by an earlier failed run means a session may already exist, so
		// this run resumes it.
		if (cancelled) {
			resumed = true;
		}
		cancelled = false;

		try {
			long length = this.platform.getFileFactory()
					.getFile(this.localFilePath).length();
			// A zero-length or unreadable file is rejected here; the exception reaches the catch
			// below and is reported to the callback.
			if (length <= 0) {
				throw new IllegalArgumentException("Invalid localFilePath");
			}
			totalSize = length;

			if (!cancelled) {
				if (resumable) {
					if (resumed) {
						// The callback runs inside currentOperation.run(), so its failure is
						// captured here and rethrown on this thread afterwards.
						final Throwable[] errors = new Throwable[1];
						currentOperation = this.dispatcher.getStatus(false, null,
								uploadUrl, null, OSGOperationFactory.defaultOptions(),
								factory.getCredentials(), requestTag,
								new RESTCallback() {

									@Override
									public final void onError(Throwable e) {
										errors[0] = e;
									}

									@Override
									public final void onResponse(RESTResponse response) {
										try {
											KeyValuePair[] headers = response
													.getHeaders();
											// -1 is a sentinel: if no Content-Range header
											// arrives, the check below fails.
											offset = -1;
											etag = null;
											for (int i = 0; i < headers.length; i++) {
												KeyValuePair header = headers[i];
												String name = header.getKey();
												if ("ETag".equals(name)) {
													etag = header.getValue();
												} else if ("Content-Range"
														.equals(name)) {
													// For a value such as "bytes 0-1023/5000", the text
													// after '-' is "1023/5000", cutting at '/' leaves
													// "1023", and offset becomes 1024.
													name = header.getValue();
													name = name.substring(name
															.indexOf("-") + 1);
													int pos = name.indexOf('/');
													if (pos >= 0) {
														name = name.substring(
																0, pos);
													}
													offset = Long
															.parseLong(name) + 1;
												}
											}
											if (offset < 0) {
												throw new Exception(
														"Missing, or invalid, Content-Range header in server response");
											}
											if (etag == null) {
												throw new Exception(
														"Missing, or invalid, ETag header in server response");
											}

											// The server already holds every byte, so no chunk is
											// sent and the session is finalized at once.
											if (offset >= totalSize) {
												finalizeUpload();
											} else {
												uploadChunks();
											}
										} catch (Throwable e) {
											errors[0] = e;
										}
									}
								});
						currentOperation.run();

						// Cancellation is checked before errors, so a cancelled run reports
						// nothing from here.
						if (cancelled) {
							return;
						}
						if (errors[0] != null) {
							throw errors[0];
						}
					} else {
						Create op = new Create(dispatcher, httpUtils,
								factory.getBaseUrl(), null, null,
								factory.getUserUid());
						final Throwable[] errors = new Throwable[1];
						currentOperation = op.execute(false, requestTag,
								new RESTCallback() {

									@Override
									public final void onError(Throwable e) {
										errors[0] = e;
									}

									@Override
									public final void onResponse(RESTResponse response) {
										try {
											KeyValuePair[] headers = response
													.getHeaders();
											for (int i = 0; i < headers.length; i++) {
												KeyValuePair header = headers[i];
												String name = header.getKey();
												// The Location value is the session URL that every
												// chunk and the finalize request use.
												if ("Location".equals(name)) {
													uploadUrl = header.getValue();
													break;
												}
											}
											if (uploadUrl == null) {
												throw new NullPointerException(
														"No location header in object.upload.resumable.create response");
											}
											uploadChunks();
										} catch (Throwable e) {
											errors[0] = e;
										}
									}
								}, factory.getCredentials(), OSGOperationFactory.defaultOptions());
						currentOperation.run();

						if (cancelled) {
							return;
						}
						if (errors[0] != null) {
							throw errors[0];
						}
					}
				} else {
					// A non-resumable upload sends the whole file in one request with totalSize as
					// its length (none, sent chunked, past int's range). The JSON reply goes straight
					// to the caller's callback.
					final FileInputStream inputStream = this.platform.getFileInputStreamFactory()
							.open(this.localFilePath);
					Objects op = new Objects(dispatcher, httpUtils,
							factory.getBaseUrl(), null, null,
							factory.getUserUid());
					final Throwable[] errors = new Throwable[1];
					currentOperation = op.upload(false, requestTag, new RESTCallback() {

						@Override
						public final void onError(Throwable e) {
							errors[0] = e;
						}

						@Override
						public final void onResponse(RESTResponse response) {
							try {
								InputStream stream = null;
								try {
									stream = response.getInputStream();
									JSONObject json = new JSONObject(
											OSGJSONConvertor.read(stream));
									LCCResponse resp = new LCCResponse(
											new RESTResponse(response.getStatus(),
													response.getHeaders(),
													OSGJSONConvertor.convert(json)));
									callback.onResponse(resp);
								} finally {
									if (stream != null) {
										try {
											stream.close();
										} catch (IOException e) {
											log.error(
													"UploadOperation",
													e.getMessage(), e);
										}
									}
								}
							} catch (Throwable e) {
								errors[0] = e;
							}
						}
					}, factory.getCredentials(), inputStream, totalSize > Integer.MAX_VALUE ? -1 : (int) totalSize, contentType,
							Long.toString(totalSize),
							expectedChecksum == null ? null : expectedChecksum,
							OSGOperationFactory.defaultOptions());
					currentOperation.run();

					if (cancelled) {
						return;
					}
					if (errors[0] != null) {
						throw errors[0];
					}
				}
			}
		} catch (final Throwable e) {
			// Marking the operation cancelled makes the next run resume the session. The checksum
			// stream is closed so that the resumed run reopens it at the recovered offset.
			log.error("UploadOperation", e.getMessage(), e);
			cancelled = true;
			if (currentOperation != null) {
				currentOperation.cancel();
				currentOperation = null;
			}
			if (checksumStream != null) {
				try {
					checksumStream.close();
				} catch (IOException e1) {
					log.error("UploadOperation", e1
							.getMessage(), e1);
				}
				checksumStream = null;
			}
			this.factory.handleError(e, callback);
		}
	}

	/**
	 * Sends chunks until offset reaches totalSize. Each chunk is a BoundedInputStream over the
	 * shared checksumStream, so reading a chunk moves the file position and the digest forward
	 * together.
	 */
	final void uploadChunks() throws Throwable {
		do {
			final Throwable[] errors = new Throwable[1];

			if (checksumStream == null) {
				openChecksumStream(offset);
			}

			// If-Match is added only once an ETag is known; the first chunk after Create has none.
			KeyValuePair[] headers = new KeyValuePair[etag != null ? 2 : 1];
			// min is exclusive; the Content-Range end sent is inclusive. With offset 1024, chunkSize
			// 1024 and totalSize 5000, min is 2048, size is 1024 and the range is "1024-2047/5000".
			// A chunkSize of 0 or less sends the remainder in one request, with no length past
			// int's range.
			final long min = chunkSize > 0 ? Math.min(offset + chunkSize,
					totalSize) : totalSize;
			// With a negative chunkSize, min already equals totalSize, so this branch builds the
			// same range as the other one.
			if (chunkSize < 0) {
				headers[0] = new KeyValuePair("Content-Range", offset + "-"
						+ (totalSize - 1) + "/" + totalSize);
			} else {
				headers[0] = new KeyValuePair("Content-Range", offset + "-"
						+ (min - 1) + "/" + totalSize);
			}

			if (etag != null) {
				headers[1] = new KeyValuePair("If-Match", etag);
			}

			long size = min - offset;
			BoundedInputStream stream = new BoundedInputStream(
					checksumStream, size);

			currentOperation = this.dispatcher.upload(false, stream, size > Integer.MAX_VALUE ? -1 : (int) size,
					contentType, null, uploadUrl, headers,
					OSGOperationFactory.defaultOptions(), factory.getCredentials(),
					requestTag, new RESTCallback() {

						@Override
						public final void onError(Throwable e) {
							errors[0] = e;
						}

						@Override
						public final void onResponse(RESTResponse response) {
							try {
								// Offset moves ahead to the chunk's end first; a Content-Range in
								// the reply can replace it.
								offset = min;
								KeyValuePair[] headers = response.getHeaders();
								// Keeps the expected offset so the checksum check can tell whether
								// the server accepted exactly this chunk.
								long oldOffset = offset;
								etag = null;
								for (int i = 0; i < headers.length; i++) {
									KeyValuePair header = headers[i];
									if ("ETag".equals(header.getKey())) {
										etag = header.getValue();
									} else if ("Content-Range"
											.equals(header.getKey())) {
										String name = header
												.getValue();
										name = name.substring(name
												.indexOf("-") + 1);
										int pos = name.indexOf('/');
										if (pos >= 0) {
											name = name.substring(0,
													pos);
										}
										long nextOffset = Long.parseLong(name) + 1;
										// The server stored a different amount, so the open
										// stream's position is wrong. Closing it makes the next
										// iteration reopen the file and skip to the server's
										// offset.
										if (nextOffset != offset) {
											offset = nextOffset;
											checksumStream.close();
											checksumStream = null;
										}
									} else if ("Location".equals(header
													.getKey())) {
										uploadUrl = header
												.getValue();
									}
								}
								if (etag == null) {
									throw new Exception(
											"Missing, or invalid, ETag header in server response");
								}

								// The digest is compared only after a non-final chunk whose end
								// matched the server's. It is compared, case-insensitively, to the
								// ETag as "SHA256-" followed by the checksum.
								if (checksumRequired && offset != totalSize
										&& checksumStream != null
										&& offset == oldOffset) {
									String checksum = checksumStream
											.getChecksum();
									if (checksum != null
											&& !("SHA256-" + checksum)
													.equalsIgnoreCase(etag)) {
										final Throwable[] checkErrors = new Throwable[1];
										// On a mismatch the server's ETag is fetched again. If it
										// differs from the chunk's ETag, the session state is
										// cleared; either way this chunk fails, with the verify
										// error when there is one.
										currentOperation = dispatcher.verify(
												false, null, uploadUrl,
												null,
												OSGOperationFactory.defaultOptions(),
												factory.getCredentials(),
												requestTag,
												new RESTCallback() {
													@Override
													public final void onError(Throwable e) {
														checkErrors[0] = e;
													}

													@Override
													public final void onResponse(RESTResponse response) {
														try {
															String etag2 = null;
															KeyValuePair[] headers = response
																	.getHeaders();
															for (int i = 0; i < headers.length; i++) {
																KeyValuePair header = headers[i];
																if ("ETag".equals(header
																		.getKey())) {
																	etag2 = header
																			.getValue();
																	break;
																}
															}
															if (!etag
																	.equalsIgnoreCase(etag2)) {
																uploadUrl = null;
																etag = null;
																throw new Exception(
																		"ETag mismatch. May be duplicate or conflicting upload attempt.");
															}
															if (checksumStream != null) {
																checksumStream
																		.close();
																checksumStream = null;
															}
														} catch (Throwable e) {
															checkErrors[0] = e;
														}
													}
												});

										currentOperation.run();

										if (!cancelled && checkErrors[0] != null) {
											throw checkErrors[0];
										}
										throw new Exception(
												"Calculated checksum does not match value returned from server");
									}
								}
							} catch (Throwable e) {
								errors[0] = e;
							}
						}
					});
			currentOperation.run();

			if (cancelled) {
				return;
			}
			if (errors[0] != null) {
				throw errors[0];
			}
		} while (offset < totalSize);

		finalizeUpload();
	}

	/**
	 * Opens the file anew with a SHA-256 digest and skips to position, so the skipped bytes pass
	 * through the digest. skip is retried because it may return less than asked, and a return of 0
	 * or less stops the loop.
	 */
	private void openChecksumStream(long position) throws Throwable {
		checksumStream = new ChecksumInputStream(this.platform.getFileInputStreamFactory()
				.open(this.localFilePath), this.platform, "SHA-256");
		long skipped = 0;
		while (skipped < position) {
			long s = checksumStream.skip(position - skipped);
			if (s > 0) {
				skipped += s;
			} else {
				break;
			}
		}
	}

	/**
	 * Computes the whole-file checksum if needed, closes the stream, posts to uploadUrl plus
	 * "/finalize" with an If-Match header, and passes the JSON reply to the callback.
	 */
	final void finalizeUpload() throws Throwable {
		// If checksumStream is not open, it is reopened and skipped through the whole file. The
		// digest covers the whole file only because every byte passed through it, either by skip
		// or by read.
		if (checksumRequired && expectedChecksum == null) {
			if (checksumStream == null) {
				openChecksumStream(totalSize);
			}
			// Storing the result lets a retried finalize reuse it without reading the file again.
			expectedChecksum = "SHA256-" + checksumStream.finishChecksum();
		}

		if (checksumStream != null) {
			checksumStream.close();
			checksumStream = null;
		}

		final Throwable[] errors = new Throwable[1];

		KeyValuePair[] headers = new KeyValuePair[1];
		if (checksumRequired) {
			headers[0] = new KeyValuePair("If-Match", this.expectedChecksum);
		} else {
			headers[0] = new KeyValuePair("If-Match", this.etag);
		}

		currentOperation = this.dispatcher.post(false, null, uploadUrl
				+ "/finalize", headers, OSGOperationFactory.defaultOptions(),
				factory.getCredentials(), requestTag,
				new RESTCallback() {

					@Override
					public final void onError(Throwable e) {
						errors[0] = e;
					}

					@Override
					public final void onResponse(RESTResponse response) {
						try {
							InputStream stream = null;
							try {
								stream = response.getInputStream();
								JSONObject json = new JSONObject(
										OSGJSONConvertor.read(stream));
								LCCResponse resp = new LCCResponse(
										new RESTResponse(response.getStatus(),
												response.getHeaders(), OSGJSONConvertor
														.convert(json)));
								// An exception thrown by the caller's callback is caught below and
								// rethrown as this upload's error.
								callback.onResponse(resp);
							} finally {
								if (stream != null) {
									try {
										stream.close();
									} catch (IOException e) {
										log
												.error("UploadOperation",
														e
																.getMessage(), e);
									}
								}
							}

						} catch (Throwable e) {
							errors[0] = e;
						}
					}
				});

		currentOperation.run();

		if (cancelled) {
			return;
		}
		if (errors[0] != null) {
			throw errors[0];
		}
	}
}
