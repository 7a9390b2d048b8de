package com.bridato.lcc.mm.model;

import java.util.Vector;

/**
 * A part of a message: inline text content, or a stored file named by its content token.
 */
public class Attachment extends MMObject {

	private String name;
	private String filename;
	private String contentType;
	private String content;
	private String contentToken;
	private String checksum;
	private Long size;
	private String localPath;
	private final Vector<Attribute> attributes = new Vector<Attribute>();

	public Attachment() {
		this.typeName = "attachment";
	}

	public final String getName() { return name; }
	public final void setName(String name) { this.name = name; }
	public final String getFilename() { return filename; }
	public final void setFilename(String filename) { this.filename = filename; }
	public final String getContentType() { return contentType; }
	public final void setContentType(String contentType) { this.contentType = contentType; }
	public final String getContent() { return content; }
	public final void setContent(String content) { this.content = content; }
	public final String getContentToken() { return contentToken; }
	public final void setContentToken(String contentToken) { this.contentToken = contentToken; }
	public final String getChecksum() { return checksum; }
	public final void setChecksum(String checksum) { this.checksum = checksum; }
	public final Long getSize() { return size; }
	public final void setSize(Long size) { this.size = size; }
	/** Where the content is on this phone (not sent). */
	public final String getLocalPath() { return localPath; }
	public final void setLocalPath(String localPath) { this.localPath = localPath; }
	/** getFilePath is the other spelling of getLocalPath. */
	public final String getFilePath() { return localPath; }
	public final Vector<Attribute> getAttributes() { return attributes; }
}
