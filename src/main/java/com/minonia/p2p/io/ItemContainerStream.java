/*
 * Streams a bundle of items in one framed format: a 4-byte big-endian length, that many bytes of a
 * JSON array describing the items, then each item's raw content in list order. The sending
 * constructor builds this frame as a SequenceInputStream over a header stream and one
 * FileInputStream per item. The receiving constructor reads the length and the JSON header at
 * once, which leaves source at the first item's content. Reads on a sending stream pass straight
 * through, while reads on a receiving stream are clipped to currentItem's size using bytesRead.
 */
package com.minonia.p2p.io;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.containers.Item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemContainerStream extends InputStream {
	
	private InputStream source;
	/**
	 * Bytes already read from currentItem; read(byte[], int, int) compares this count with the
	 * item's size.
	 */
	int bytesRead = 0;
	
	private List<Item> items;
	Iterator<Item> itemIterator;
	Item currentItem;
	
	public ItemContainerStream(InputStream source) throws JSONException, IOException {
		this.source = source;
		
		readItemList();
		
		itemIterator = items != null ? items.iterator() : null;
	}
	
	public ItemContainerStream(List<String> itemList, IServerCallback source) throws JSONException, IOException {
		buildSequence(itemList, source);
	}
	
	/**
	 * An item is skipped when the callback returns null for it or its file cannot be opened, and
	 * it is then left out of both the stream list and the JSON header, so the header and contents
	 * stay in step. Throws IOException when no item is left.
	 */
	private void buildSequence(List<String> itemList, IServerCallback source) throws JSONException, IOException {
		Vector<InputStream> streams = new Vector<InputStream>();
		JSONArray jsonItemList = new JSONArray();
		
		for (String itemId:itemList) {
			InputStream stream;
			
			try {
				Item item = source.getItem(itemId);
				
				if (item != null) {
					stream = new FileInputStream(item.getPath());
					
					streams.add(stream);
					
					jsonItemList.put(item.asJson());
				}
			} catch (FileNotFoundException ex) {}
		}
		
		if (jsonItemList.length() > 0) {
			// Encoded with the platform default charset, as is the decode in readItemList.
			byte[] jsonBytes = jsonItemList.toString().getBytes();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// header: length of the item list, then the list itself, then the item contents
			dos.writeInt(jsonBytes.length);
			baos.write(jsonBytes);
			
			// The header goes first so that a reader can parse the item list before any content.
			streams.insertElementAt(new ByteArrayInputStream(baos.toByteArray()), 0);
			
			this.source = new SequenceInputStream(streams.elements());
		}
		else {
			throw new IOException("No Items To Send");
		}
	}
	
	/**
	 * Reads the frame header. A negative length, or a stream that ends before length bytes, throws
	 * IOException; otherwise each array element becomes an Item, in order. With a null source it
	 * does nothing and items stays null.
	 */
	private void readItemList() throws IOException, JSONException {
		if (source != null) {
			DataInputStream dis = new DataInputStream(source);
			
			int length = dis.readInt();
			
			if (length < 0) {
				throw new IOException("Cannot retrieve item list");
			}
			
			byte[] jsonBytes = readBytes(source, length);
			
			if (jsonBytes.length == length) {
				JSONArray jsonItems = new JSONArray(new String(jsonBytes));
				
				items = new ArrayList<Item>(jsonItems.length());
				
				for (int i = 0; i < jsonItems.length(); i++) {
					items.add(new Item(jsonItems.getJSONObject(i)));
				}
			}
			else {
				throw new IOException("Cannot retrieve item list");
			}
			
			itemIterator = items != null ? items.iterator() : null;
		}
	}
	
	/**
	 * Reads up to length bytes in 8 KB chunks and stops early at end of stream, so the result may
	 * be shorter than length; the caller checks for this. The initial capacity is capped so that a
	 * large declared length allocates nothing up front. Example: length 20000 reads chunks of
	 * 8192, 8192 and 3616.
	 */
	private static byte[] readBytes(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			
			if (n == -1) {
				break;
			}
			
			out.write(chunk, 0, n);
			remaining -= n;
		}
		
		return out.toByteArray();
	}
	
	
	@Override
	public int read() throws IOException {
		// Single-byte reads pass straight to source, without the per-item clipping of the array
		// read.
		return source != null ? source.read() : -1;
	}

	@Override
	public int read(byte[] buffer, int off, int len) throws IOException {
		int bytes;
		
		if (source == null) {
			throw new IOException("Underlying stream is null");
		}
		else {
			if (source instanceof SequenceInputStream) {
				bytes = source.read(buffer, off, len);
			}
			else {
				if (currentItem != null) {
					// Clips the read to the bytes left in the current item. Example: with size
					// 5000 and bytesRead 4096, a len of 8192 reads at most 904 bytes. Once the
					// item is used up the method returns -1 without touching source, so the next
					// item's bytes stay unread.
					int remainingBytes = (int)(currentItem.getSize() - bytesRead);
					
					if (remainingBytes > 0) {
						if (len >= remainingBytes) {
							len = remainingBytes;
						}
						
						bytes = source.read(buffer, off, len);
						
						bytesRead += bytes;
					}
					else {
						bytes = -1;
					}
				}
				else {
					throw new IOException("A current item must be selected", new IllegalStateException());
				}
			}
		}
		
		return bytes;
	}

	
}
