package com.bridato.lcc.platform;

/**
 * Gives the file at a local path.
 */
public interface FileFactory {

	java.io.File getFile(String path);
}
