/*
 * Writes every item an export cursor yields into one XML file and returns a stream over that file.
 * open() stores and opens the cursor; export() then writes an item-list element with one item
 * element for each entry that has a positive id and non-null data, and reports progress to the
 * listener after each written item. The count attribute is the cursor's count taken before
 * writing, so it can exceed the items written when entries are skipped or the run is cancelled.
 * setCancelled stops the loop between entries, and any exception makes export return null without
 * calling onFinished.
 */
package com.vallevel.transfer.client;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.transfer.ITransferListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamProcessor
{
    private final static boolean debug = CoreConfig.DEBUG && 0 != 0 ;

	private PIMItemsExportToFile exporter;

	/**
	 * Number of items written in the current export, reset by open and export; the listener gets
	 * it before each increment, so the first progress call sees 0.
	 */
	private int processedCount;

	private FileOutputStream output;

	/**
	 * Read by the export loop before each entry and never reset by export, so a cancelled
	 * processor stays cancelled until setCancelled(false).
	 */
	private boolean cancelled;

	public StreamProcessor() throws IOException
	{
		processedCount = 0;
		cancelled = false;
	}

	/**
	 * An IOException from the cursor's open leaves the cursor stored but processedCount unchanged.
	 */
	public final void open ( final PIMItemsExportToFile exporter ) throws IOException
	{
		this.exporter = exporter;
		this.exporter.open();

		processedCount = 0;
	}

	public final int getSourceCount ()
	{
		int count = ( exporter != null ) ? exporter.getCount() : 0;
		// A negative count from the cursor, or no cursor at all, is reported as 0.
		return ( count < 0 ) ? 0 : count;
	}

	public final int getProcessedCount ()
	{
		return processedCount;
	}

	public final void setCancelled ( final boolean cancelled )
	{
		this.cancelled = cancelled;
	}

    public final InputStream export(final ITransferListener listener, final String path)
    {
        InputStream result;
        try {
            // Cleared only when the last item written has closed the list, so the finally block
            // closes it in every other case (no entries, last entry skipped, cancel).
            boolean xmlFlush = true;
            processedCount = 0;
            final File xmlExport = new File( path );
            if ( xmlExport.exists() )
            {
                xmlExport.delete();
            }
            File parent = xmlExport.getParentFile();
            parent.mkdirs();

            output = new FileOutputStream( xmlExport.getAbsolutePath() );
            output.write( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>".getBytes( "UTF-8" ) );
            output.write( "<item-list count=\"".getBytes( "UTF-8" ) );
            output.write( String.valueOf( exporter.getCount() ).getBytes( "UTF-8" ) );
            output.write( "\">".getBytes( "UTF-8" ) );

            try
            {
                int total = exporter.getCount();
                // Cancel is checked only between entries, so an entry already started is written
                // in full.
                while ( exporter.hasNext() && !cancelled )
                {
                    exporter.next();

                    final long id = exporter.getId();
                    if ( id > 0 )
                    {
                        byte[] data = exporter.getData();
                        if ( data != null )
                        {
                            output.write( "<item id=\"".getBytes( "UTF-8" ) );
                            output.write( String.valueOf( id ).getBytes( "UTF-8" ) );
                            output.write( "\"><![CDATA[".getBytes( "UTF-8" ) );
                            // Data is written raw inside CDATA (ISO-8859-1 keeps every byte as it is);
                            // each "]]>" in it is split over two sections, which a reader joins back.
                            output.write( new String( data, "ISO-8859-1" ).replace( "]]>", "]]]]><![CDATA[>" ).getBytes( "ISO-8859-1" ) );
                            output.write( "]]></item>".getBytes( "UTF-8" ) );
                            // Asked again after next(), so it reports whether any entry follows
                            // this one; a written last entry closes the list at once.
                            if ( !exporter.hasNext() )
                            {
                            	xmlFlush = false;
                                output.write( "</item-list>".getBytes( "UTF-8" ) );
                            }
                            output.flush();

                            if ( listener != null )
                            {
                                // Reports the count before incrementing: with 3 entries the
                                // listener sees 0, 1 and 2 out of 3, and processedCount ends at 3.
                                listener.onProgress( processedCount++, total, 0 );
                            }
                        }
                        else
                        {
                            if ( debug )
                            {
                                Log.d( CoreConfig.logTag, "StreamProcessor - process no data" );
                            }
                            xmlFlush = true;
                        }
                    }
                    else
                    {
                        if ( debug )
                        {
                            Log.d( CoreConfig.logTag, "StreamProcessor - process syncid is null" );
                        }
                        xmlFlush = true;
                    }
                }
            }
            catch ( FileNotFoundException e )
            {
                e.printStackTrace();
                throw e;
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                throw e;
            }
            finally
            {

            	// Closes the list unless the last item written has closed it.
            	if ( xmlFlush )
            	{
	                if ( debug )
	                {
	                    Log.d( CoreConfig.logTag, "StreamProcessor - fillBuffer next id return false, we close the xml list" );
	                }
	                output.write( "</item-list>".getBytes( "UTF-8" ) );
	                output.flush();
            	}

                if ( output != null )
                {
                    try
                    {
                        output.close();
                    }
                    catch ( IOException e )
                    {
                    }
                }

                // The cursor is closed here whether the loop ends normally, by cancel or by an
                // exception.
                exporter.close();
            }
            // The file is reopened for reading only after the output stream is closed, so the
            // returned stream sees every byte written.
            result = new FileInputStream( xmlExport.getAbsolutePath() );

            if ( listener != null )
            {
                listener.onFinished();
            }
        }
        catch ( Exception e )
        {
            // Every failure, from creating the file to an exception thrown by the listener, ends
            // in null without logging.
            result = null;
        }

        return result;
    }

	/**
	 * export closes both in its finally block as well; this also covers a cursor opened but never
	 * exported.
	 */
	public final void close ()
	{
	    if( debug )
	    {
	        Log.d( CoreConfig.logTag, "StreamProcessor - close" );
	    }

		if ( exporter != null )
		{
			exporter.close();
		}
		if ( output != null )
		{
			try
			{
				output.close();
			}
			catch (IOException e)
			{
			}
		}
	}

}
