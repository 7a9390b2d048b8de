package com.minonia.p2p.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.io.Serializable;

public class MinoniaIOUtils {

	public static long copyWithProgress(InputStream input, OutputStream output, int bufferSize, MinoniaIOUtils.IProgressCallback progressCallback)
	        throws IOException
	    {
	        byte[] buffer = new byte[bufferSize];
	        return copyBuffered(input, output, buffer, progressCallback);
	    }
	
	public static long copy(InputStream input, OutputStream output)
	        throws IOException
	    {
	        byte[] buffer = new byte[65536];
	        return copyBuffered(input, output, buffer,null);
	    }
	
	/**
	 * Returns the total bytes copied as a long and closes neither stream.
	 */
	private static long copyBuffered(InputStream input, OutputStream output, byte[] buffer, MinoniaIOUtils.IProgressCallback progressCallback) throws IOException {
	        long count = 0;
	        int n = 0;
	        while (-1 != (n = input.read(buffer)))
	        {
	            output.write(buffer, 0, n);
	            count += n;
	            if (progressCallback != null)
	            {
	                progressCallback.onProgress(count);
	            }
	        }
	        return count;
	    }

	private static int copyChars(Reader reader, Writer writer) throws IOException {
	        // Returns -1 when more than Integer.MAX_VALUE chars were copied.
	        long count = copyChars(reader, writer, new char[65536]);
	        if (count > Integer.MAX_VALUE)
	        {
	            return -1;
	        }
	        return (int) count;
	    }
	 private static long copyChars(Reader reader, Writer writer, char[] buffer) throws IOException
	    {
	        long count = 0;
	        int n = 0;
	        while (-1 != (n = reader.read(buffer)))
	        {
	            writer.write(buffer, 0, n);
	            count += n;
	        }
	        return count;
	    }
	 
	/**
	 * Reads the whole stream into memory with the platform default charset and does not close it.
	 */
	public static String readToString(InputStream is) throws IOException {
	        MinoniaIOUtils.StringBuilderWriter sw = new MinoniaIOUtils.StringBuilderWriter();
	    if(null == null)
	        copyChars(new InputStreamReader(is), sw);
	    else
	        copyChars(new InputStreamReader(is, (String) null), sw);
	        return sw.toString();
	    }

	/**
	 * Same as readToString: the whole stream as text, left open.
	 */
	public static String readString(InputStream is) throws IOException {
		return readToString(is);
	}

	/**
	 * Told by copyWithProgress the total bytes copied so far, after each block.
	 */
	public interface IProgressCallback {
		void onProgress(long count);
		}

	/**
	 * A Writer that appends into an in-memory StringBuilder. The content stays readable after close.
	 * StringBuilder is unsynchronized, so an instance must not be shared across threads without
	 * external locking.
	 */
	static class StringBuilderWriter extends Writer implements Serializable {

		 private final StringBuilder builder;

		/**
	     * Construct a new {@link StringBuilder} instance with default capacity.
	     */
	    public StringBuilderWriter() {
	        this.builder = new StringBuilder();
	    }

	    /**
	     * Construct a new {@link StringBuilder} instance with the specified capacity.
	     *
	     * @param capacity The initial capacity of the underlying {@link StringBuilder}
	     */
	    public StringBuilderWriter(final int capacity) {
	        this.builder = new StringBuilder(capacity);
	    }

	    /**
	     * Construct a new instance with the specified {@link StringBuilder}.
	     *
	     * <p>If {@code builder} is null, a new instance with default capacity will be created.</p>
	     *
	     * @param builder The String builder. May be null.
	     */
	    public StringBuilderWriter(final StringBuilder builder) {
	        this.builder = builder != null ? builder : new StringBuilder();
	    }

	    /** {@inheritDoc} */
	    @Override
	    public Writer append(final char value) {
	        builder.append(value);
	        return this;
	    }


		/** {@inheritDoc} */
	    @Override
	    public Writer append(final CharSequence value) {
	        // A null value appends the text "null", unlike write(String).
	        builder.append(value);
	        return this;
	    }

	    /** {@inheritDoc} */
	    @Override
	    public Writer append(final CharSequence value, final int start, final int end) {
	        // end is exclusive; for example, start 1 and end 3 on "abcd" append "bc".
	        builder.append(value, start, end);
	        return this;
	    }

	    /**
	     * No-opped close.
	     */
	    @Override
	    public void close() {
	    }

	    /**
	     * No-opped flush.
	     */
	    @Override
	    public void flush() {
	    }

	    /**
	     * Write a string to the buffer.
	     *
	     * @param value The value to write
	     */
	    @Override
	    public void write(final String value) {
	        // Null strings are ignored rather than appended as "null".
	        if (value != null) {
	            builder.append(value);
	        }
	    }

	    /** {@inheritDoc} */
	    @Override
	    public void write(final char[] value, final int offset, final int length) {
	        if (value != null) {
	            // Offsets or lengths out of range throw from StringBuilder.
	            builder.append(value, offset, length);
	        }
	    }

	    /**
	     * Return the underlying builder.
	     *
	     * @return The underlying builder
	     */
	    public StringBuilder getBuilder() {
	        // This is the live builder, so changes to it show in later writes and in toString.
	        return builder;
	    }

	    /**
	     * Return the contents of the underlying builder.
	     *
	     * @return The contents of the underlying builder
	     */
	    @Override
	    public String toString() {
	        return builder.toString();
	    }
	}
}
