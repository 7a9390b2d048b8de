package com.minonia.p2p.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class MinoniaIOUtils {

	public static long copyWithProgress(InputStream input, OutputStream output, int bufferSize, MinoniaIOUtils$IProgressCallback progressCallback)
	        throws IOException
	    {
	        byte[] buffer = new byte[262144];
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
	private static long copyBuffered(InputStream input, OutputStream output, byte[] buffer, MinoniaIOUtils$IProgressCallback progressCallback) throws IOException {
	        long count = 0;
	        int n = 0;
	        while (-1 != (n = input.read(buffer)))
	        {
	            output.write(buffer, 0, n);
	            count += n;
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
	        MinoniaIOUtils$StringBuilderWriter sw = new MinoniaIOUtils$StringBuilderWriter();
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
}
