package com.bridato.lcc.platform;

/**
 * Access to the device's files, digests and encoder. Digests are asked for as getMessageDigest
 * (AtpPlatform, DVOperationFactory) or createMessageDigest (AndroidPlatform): an implementation
 * gives one and the other forwards to it; the file streams are also read as getFileSystem() and
 * getFileInputStreamFactory().
 */
public interface Platform {

	default MessageDigest getMessageDigest(String algorithm) {
		return createMessageDigest(algorithm);
	}

	default MessageDigest createMessageDigest(String algorithm) {
		return getMessageDigest(algorithm);
	}

	FileStreamFactory getFileStreamFactory();

	Encoder getEncoder();

	FileFactory getFileFactory();

	default FileStreamFactory getFileSystem() {
		return getFileStreamFactory();
	}

	default FileStreamFactory getFileInputStreamFactory() {
		return getFileStreamFactory();
	}
}
