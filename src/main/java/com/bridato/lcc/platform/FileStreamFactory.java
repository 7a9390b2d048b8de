package com.bridato.lcc.platform;

import java.io.IOException;

/**
 * Opens local files for reading; open and openFile are the two spellings its callers use.
 */
public interface FileStreamFactory {

	FileInputStream open(String path) throws IOException;

	default FileInputStream openFile(String path) throws IOException {
		return open(path);
	}
}
