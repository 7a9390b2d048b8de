/*
 * Encodes SyncML documents as WBXML bytes into an output stream, and takeBytes drains an in-memory
 * buffer when one is used. startTag writes the document header and records the tag page. After
 * that, openTag, writeStringTag, writeOpaqueTag and writeEmptyTagById emit tokens on that page,
 * and each openTag must later be balanced by closeTag or writeEnd. All output passes through
 * writeByte and writeBytes, which keep byteCount in step with the stream. Tag writers emit a page
 * switch only when the requested page differs from currentPage, and I/O errors are logged rather
 * than rethrown.
 */
package com.vallevel.sync.client.engine.parser;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The WbXml writer writes SyncML tags as WBXML to an output stream.
 */
public class WbXmlWriter{
    /** The current wbxml code page */
    protected int currentPage = 0;
    /**
     * Must be set by the sized constructor or by setOutput before any write, because the no-arg
     * constructor leaves it null.
     */
    protected OutputStream output;
    /**
     * Page used by the tag helpers such as openTag; startTag sets it to its page number.
     */
    protected int currentTag;
    /** Values saved by startTag and restored by restorePrevious */
    protected int previousPage = -1;
    /**
     * Only one level is saved, so a second startTag call overwrites the pair saved by the first.
     */
    protected int previousTag = -1;

    /** Counts bytes added to output stream */
    protected int byteCount = 0;

    public WbXmlWriter() {
    }

    /**
     * Sets up an in-memory buffer, which takeBytes needs.
     */
    public WbXmlWriter( int initialBufferSize ) {
        this();
        this.output = new ByteArrayOutputStream(initialBufferSize);
    }

    public final void setOutput(OutputStream stream)
       {
            // Resets page tracking, so the first tag on the new stream emits a page switch unless
            // that tag is on page 0.
            previousPage = -1;
        previousTag = -1;
        this.output = null;
        this.output = stream;
        this.currentPage = 0;
        this.byteCount = 0;
       }

       /**
        * Returns the buffered bytes and empties both the buffer and the counter for reuse; output
        * must be a ByteArrayOutputStream or the cast fails.
        */
       public final byte[] takeBytes()
       {
            byte[] ret = ((ByteArrayOutputStream)output).toByteArray();
            ((ByteArrayOutputStream)output).reset();
            this.byteCount = 0;
            return ret;
       }

       public final int getByteCount() {
          return this.byteCount;
       }

       public final void startTag( int pageNumber, int nameIndex, boolean staticName )
       {
           this.previousPage = this.currentPage;
           this.previousTag = this.currentTag;

           this.currentTag = pageNumber;
           this.currentPage = pageNumber;

           // A non-static name is looked up as a public identifier string and placed in the string
           // table instead of being written as a numeric id.
           String name = staticName ? null : SYNCMLENUM.SyncMLParam.getPublicId(nameIndex);

            // WBXML header
            try {
                writeByte( 2 ); // WBXML version

                if (name == null) {
                    // A numeric public identifier goes straight into the header.
                    writeMultiByteInt(nameIndex);
                } else {
                    // public identifier taken from the string table
                    writeMultiByteInt(0);
                    // With a string identifier, the 0 marker is followed by index 0 into the
                    // string table, where the name is written below.
                    writeMultiByteInt( 0 );
                }

                // 106 is the IANA MIBenum for UTF-8, matching the encoding used by
                // writeInlineString.
                writeMultiByteInt(106); // charset UTF-8

                if (name == null) {
                    writeMultiByteInt(0);
                } else {
                    // Writes the string table length and then its bytes; with no table, the length
                    // is written as 0.
                    writeMultiByteInt(name.length());
                    this.writeBytes(name.getBytes());
                }
            }
            catch (IOException ex)
            {
                Log.e( CoreConfig.logTag, "SYNC",ex );
            }
       }

    public final void restorePrevious() {
        this.currentTag = this.previousTag;
            this.currentPage = this.previousPage;
    }

    private static final byte NEW_PAGE = 0x00;
    private void writeByte(int data) throws IOException
    {
        output.write(data);
       this.byteCount++;
    }

    private void writeBytes(byte[] data) throws IOException {
      output.write(data);
      this.byteCount += data.length;
    }

    public final void writeOpenTag(int pageid, boolean wbxmlMode, int nameivd)
    {
       int tagId = SYNCMLENUM.TagTable.getToken(pageid, nameivd);

       try
       {
           //Switch page
           if( wbxmlMode && currentPage != pageid )
           {
               currentPage = pageid;
               this.writeByte(NEW_PAGE); // switching page
               this.writeByte(pageid);
           }

          // Bit 0x40 marks the tag as having content, so it must later be closed with writeEnd.
          this.writeByte( tagId | 0x40 ); // tag with content
       }
       catch (IOException ex)
       {
           Log.e( CoreConfig.logTag, "SYNC",ex );
       }
    }

    /** Writes close tag 0x01=END */
    public final void writeEnd()
    {
       try
       {
           this.writeByte(0x01); // END
       }
       catch (IOException ex)
       {
           Log.e( CoreConfig.logTag, "SYNC",ex );
       }
    }

    public final void writeEmptyTag(int pageid, boolean wbxmlMode, int nameid)
    {
       int tagId = SYNCMLENUM.TagTable.getToken(pageid, nameid);

       try
       {
          //Switch page
          if( wbxmlMode && currentPage != pageid )
          {
             currentPage = pageid;
             this.writeByte(NEW_PAGE); // switching page
             this.writeByte(pageid);
          }
          // Written without the 0x40 bit, so no END follows.
          this.writeByte( tagId );
       }
       catch (IOException ex)
       {
           Log.e( CoreConfig.logTag, "SYNC",ex );
       }
    }

    /** Write inline string according to Wbxml protocol */
    private void writeInlineString(String str) throws IOException
    {
       // STR_I opens an inline string, and its UTF-8 bytes follow.
       writeByte(0x03); // STR_I

          byte[] data;
          try
          {
             data = str.getBytes("UTF-8");
             this.writeBytes(data);
          }
          catch (IOException e)
          {
              Log.e( CoreConfig.logTag, "SYNC",e );
          }

          // the inline string is NULL-terminated
          this.writeByte( 0x00 );
    }

    /** Writes the OPAQUE token (0xC3) followed by the value's decimal digits as its data */
    public final void writeOpaqueInt(int value)
    {
   try
   {
          // The number is sent as its decimal text, so 42 gives C3 02 34 32.
          byte[] data = Integer.toString(value).getBytes("UTF-8");
          this.writeByte(0xC3); // OPAQUE
            this.writeMultiByteInt(data.length);
            this.writeBytes(data);
   }
   catch (IOException ex)
   {
       Log.e( CoreConfig.logTag, "SYNC",ex );
   }
    }

      public final void openTag(int id)
      {
            this.writeOpenTag(this.currentTag, true, id);
      }

      public final void closeTag(int id)
      {
            this.writeEnd();
      }

      public final void writeStringTag(int id, String data)
    {
            try
          {
                // A null value becomes an empty tag instead of an open tag holding an empty
                // string.
                if (data != null)
                {
                    this.writeOpenTag(this.currentTag, true, id);
                   this.writeInlineString(data);
                   this.writeEnd();
                }
                else
                {
                    this.writeEmptyTag(this.currentTag, true, id);
                }
          }
          catch (IOException ex)
          {
               Log.e( CoreConfig.logTag, "SYNC",ex );
          }
    }

      public final void writeOpaqueTag(int id, byte[] data)
    {
      try
      {
          if (data != null)
          {
             // Uses name index 12 on the current page.
             this.writeOpenTag(this.currentTag, true, 12);
             this.writeByte(0xC3); // OPAQUE
             this.writeMultiByteInt(data.length);
             this.writeBytes(data);
             this.writeEnd();
          }
          else
          {
             this.writeEmptyTag(this.currentTag, true, 12);
         }
      }
      catch (IOException ex)
      {
                Log.e( CoreConfig.logTag, "SYNC",ex );
          }
      }

      public final void writeEmptyTagById(int id)
      {
            this.writeEmptyTag(this.currentTag, true, id);
      }


      public final void writeAttribute(int id, boolean wbxmlMode, int attrid, String data)
    {
      try
      {
          if (data != null)
          {
              // Attributes are written as tags on page 1.
              this.writeOpenTag(1, wbxmlMode, attrid);
                this.writeInlineString(data);
                this.writeEnd();
          }
          else
          {
               this.writeEmptyTag(1, wbxmlMode, attrid);
          }
       }
       catch (IOException ex)
       {
               Log.e( CoreConfig.logTag, "SYNC",ex );
         }
    }

    /** Writes an integer as a WBXML multi-byte integer */
    private void writeMultiByteInt(int data) throws IOException
    {
       byte[] bytes = new byte[5]; //we have 32 bit max int in java
       byte pos = 0;
       do
       {
         // Collects 7-bit groups, least significant first; for example, 300 yields 0x2C and then
         // 0x02.
         bytes[pos++] = (byte) (data & 0x7f );
         data = data >> 7;
       }
       while (data != 0);

       // Writes the groups most significant first with the continuation bit 0x80 set, so 300
       // becomes 0x82 0x2C; the final group is written without that bit.
       while (pos>1) {
          this.writeByte( 0x80 | bytes[--pos]);
       }
       this.writeByte( bytes[0]);
   }
}
