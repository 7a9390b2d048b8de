/*
 * Decodes a WBXML document from a byte array or stream and reports it as events to an IWbXmlEvent
 * handler. parse or parseStream set the byte budget and reset position, then parseHeader reads the
 * version, public id, charset and string table, picks the starting code page, and hands control to
 * parseBody. The starting page comes either from the configured extension's public id or from a
 * public identifier found in the string table. parseBody reads one token at a time, keeps open
 * tags on tagStack and page switches on extensionStack, and calls openStream, closeStream,
 * handleText and writeData. Opaque values either stream straight into the TOutputStream returned
 * by the last openStream or are passed to writeData as a byte array.
 */
package com.vallevel.sync.client.engine.parser;

import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

public class WbXmlParser {
    /**
     * Combined with false, so the Log.v calls guarded by it never run, whatever CoreConfig.DEBUG
     * holds.
     */
    private static final boolean debug = CoreConfig.DEBUG & false;
    protected InputStream input;
    protected IWbXmlEvent eventHandler;
    protected byte version; //WBXML version
    protected int publicId; //WBXML public identifier
    /**
     * Read from the header only when publicId is 0, and used as a byte-offset key into
     * stringTable.
     */
    protected int publicIdIndex; //if 0 is publicId then publicIdIndex is String id in String Store
    protected int charset; //Character encoding used for any strings in the WBXML body
    /** String Store (or String Table). All string values referenced in the body of the WBXML (e.g. by
    STR_T tokens) are stored in the String Store and referred to by a byte
    offset, relative to the beginning of the String Store. */
    protected SparseArray<String> stringTable;

    /**
     * Holds tags with content that still await their END token, so its size is the current nesting
     * depth, which is recorded in Extension.tagDepth.
     */
    protected Stack<Tag> tagStack;
    /**
     * Holds code pages left behind by SWITCH_PAGE, so that switching back to the page on top pops
     * it instead of pushing a new entry.
     */
    protected Stack<Extension> extensionStack;
    /**
     * Active code page; parseHeader clears it and throws if the header does not establish one.
     */
    protected Extension currentExtension;
    /**
     * Most recent tag token, flagged inExtension when a page switch follows it.
     */
    protected Tag lastTag;
    /**
     * Its publicId is matched against the header's public id, and its codePage becomes the
     * starting page on a match.
     */
    protected TWbXmlExtension extensionConfig;

    /**
     * Upper bound of the input in bytes: the array length for parse, maxBytes for parseStream;
     * checked against position to reject oversized string tables and to cap opaque reads.
     */
    protected int dataLength;
    protected int position; //number of bytes read so far
    /**
     * Set by readOpaque; parseBody passes opaque data to writeData only when it is -1.
     */
    protected int remaining; //opaque bytes beyond the available data, -1 when the opaque data was read whole

    /**
     * Replaced on every start tag by the stream openStream returns; when non-null, readOpaque
     * copies opaque bytes into it instead of returning them.
     */
    protected TOutputStream currentOutput;

    public WbXmlParser(IWbXmlEvent eventHandler, TWbXmlExtension extConf) {
        this.eventHandler = eventHandler;
        stringTable = new SparseArray<String>();
        tagStack = new Stack<Tag>();
        extensionStack = new Stack<Extension>();
        currentExtension = new Extension();
        extensionConfig = extConf;
    }

    /**
     * Advances position by one per call, which keeps position in step with the bytes consumed for
     * the dataLength checks.
     */
    private byte readByte() throws IOException {
        position++;
        return (byte) this.input.read();
    }

    /**
     * Decodes a WBXML multi-byte integer: each byte adds its low 7 bits below the earlier ones,
     * and a set high bit means another byte follows. Example: bytes 0x81 0x20 give (1<<7)|0x20 =
     * 160.
     */
    private int readMultiByteInt() throws IOException {
        int b;
        int res = 0;
        do {
            b = readByte();
            res = res << 7 | b & 0x7F;
        } while( (b & 0x80) != 0 );
        return res;
    }

    /**
     * <p>Reads a literal null-terminated UTF-8 string from the WBXML stream.</p>
     * @return null-terminated UTF-8 string
     */
    private String readInlineString() throws IOException {
        byte b;
        int c;
        ByteArrayOutputStream inlineStr = new ByteArrayOutputStream();
        do {
            position++;
            c = this.input.read();
            // A negative read means the stream ended before the terminating zero byte.
            if (c < 0) {
                throw new IOException( "Invalid data received in wbxml." );
            }
            b = (byte) c;
            if (b != 0) {
                inlineStr.write(b);
            }
        } while (b != 0);
        // The bytes are always decoded as UTF-8; the charset read from the header is not
        // consulted.
        return new String(inlineStr.toByteArray(),"UTF-8");
    }

    /**
     * <p>Reads the bytes from the WBXML stream that represent the binary object (for instance a file attachment).</p>
     * @return A binary object, or null when the data was written to the current output stream
     */
    private byte[] readOpaque() throws IOException {
        int numBytes = readMultiByteInt();
        // Rejects a negative length, which readMultiByteInt yields when enough continuation bytes
        // shift bits into the sign position.
        if( numBytes < 0 ) {
            throw new IOException( "Invalid data received in wbxml." );
        }
        // When the declared length runs past dataLength, remaining keeps the full declared length
        // and only the bytes up to dataLength are read. Example: dataLength 1000, position 900 and
        // a declared 300 give remaining 300 and numBytes 100.
        if( numBytes > this.dataLength-this.position ) {
            // only the bytes still available are read
            this.remaining = numBytes;
            numBytes = (this.dataLength-this.position);
        } else {
            this.remaining = -1;
        }

        byte[] data;
        // With an output stream open, the bytes are copied in chunks of at most 5000 and null is
        // returned; otherwise the whole value is read into a new array.
        if (this.currentOutput != null) {
            int bufferSize = numBytes > 5000  ? 5000 : numBytes;
            byte[] buffer = new byte[bufferSize];
            int read;
            long totalRead = 0;
            do {
                read = this.input.read(buffer,0,bufferSize);
                if (read > 0) {
                    totalRead += read;
                    // byteLimit grows by each chunk; if it passes bytesWritten, the chunk is cut
                    // by the excess and byteLimit is pinned to bytesWritten, so at most
                    // bytesWritten bytes in total reach the stream. Example: byteLimit 90,
                    // bytesWritten 100 and a read of 20 give byteLimit 110, so read becomes 10 and
                    // byteLimit 100.
                    currentOutput.byteLimit += read;
                    if ( currentOutput.byteLimit > currentOutput.bytesWritten ) {
                        if ( debug )
                            Log.v(CoreConfig.logTag, "WbXmlParser - SYNC - getBytes(): adjust -- read initial=" + read + ", final= " + (read - currentOutput.byteLimit +currentOutput.bytesWritten) + ", total=" + totalRead + ", current size=" + currentOutput.byteLimit + ", total size=" + currentOutput.bytesWritten);
                        read -= currentOutput.byteLimit -currentOutput.bytesWritten;
                        currentOutput.byteLimit = currentOutput.bytesWritten;
                    } else {
                        if ( debug )
                            Log.v(CoreConfig.logTag, "WbXmlParser - SYNC - getBytes(): read= " + read + ", total=" + totalRead + ", current size=" + currentOutput.byteLimit
                                + ", total size=" + currentOutput.bytesWritten);
                    }

                    int i = 0;
                    // An IllegalArgumentException from the write is retried twice more after 500
                    // ms pauses; the third failure is rethrown as an IOException.
                    boolean redo = true;
                    while(redo) {
                        redo = false;
                        try {
                            currentOutput.stream.write(buffer, 0, read);
                        } catch (IllegalArgumentException e) {
                            Log.e(CoreConfig.logTag, "getBytes(): IllegalArgumentException - read = " +read);
                            Log.e(CoreConfig.logTag, e.getMessage());
                            // retry the write a few times
                            i++;
                            if (i < 3) {
                                redo = true;
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ie) {
                                    // ignore
                                }
                            } else {
                                // throw exception when #redo is achieved
                                Log.e(CoreConfig.logTag, "WbXmlParser - SYNC - getBytes(): IllegalArgumentException - redo - cpt = " +i );
                                throw new IOException(e);
                            }
                        }
                    }

                    position += read;
                    // The next chunk request shrinks to what is left, so the loop never reads past
                    // numBytes. Example: numBytes 12000 reads chunks of 5000, 5000, then 2000.
                    if (totalRead < numBytes) {
                        if (numBytes - totalRead > buffer.length)
                            bufferSize = buffer.length;
                        else
                            bufferSize = (int)(numBytes - totalRead);
                    }
                } else {
                    // A read that returns zero or less ends the copy with an IOException instead
                    // of looping.
                    Log.e(CoreConfig.logTag, "WbXmlParser - SYNC - getBytes(): read = " + read + " => IOException!");
                    throw new IOException();
                }
            } while( totalRead<numBytes );
            data = null;
        } else {
            // Without an output stream, the bytes are read one at a time through readByte, which
            // also advances position.
            data = new byte[numBytes];
            for( int i=0; i<numBytes; i++ )
            {
                data[i] = readByte();
            }
        }

        return data;
    }

    /**
     * <p>Reads the WBXML Header from the input stream, then the body.</p>
     */
    private void parseHeader(InputStream input) throws IOException
    {
        // Cleared so that the check before parseBody fails unless the public id or the string
        // table names a known page.
        currentExtension = null;
        this.input = input;
        this.version = this.readByte();
        this.publicId = this.readMultiByteInt();
        // A public id of 0 means the identifier is given as a string, and the next integer is its
        // offset in the string table.
        if (this.publicId == 0)
        {
            this.publicIdIndex = this.readMultiByteInt();
        }
        this.charset = this.readMultiByteInt();
        int tableLength = this.readMultiByteInt();
        // A table longer than the bytes left is rejected before any allocation.
        if (tableLength > this.dataLength - this.position) {
            throw new IOException( "Invalid data received in wbxml." );
        }
        // A nonzero public id equal to the configured extension's id starts parsing on that
        // extension's code page at depth 0.
        if (publicId > 0 && this.publicId == this.extensionConfig.publicId) {
            // this is an extension, not the original SyncML protocol
            currentExtension = new Extension(this.extensionConfig.codePage, 0);
        }

        if (tableLength > 0)
        {
            byte[] table = new byte[tableLength];
            int bytesRead = input.read(table);
            this.position += tableLength;
            // A short read is only logged; position has already advanced by the declared table
            // length.
            if( bytesRead!=tableLength )
            {
                Log.e(CoreConfig.logTag, "WbXmlParser - SYNC - parse(): read from table="+tableLength+", read actual= " + bytesRead);
            } else {
                if ( debug )
                    Log.v(CoreConfig.logTag, "WbXmlParser - SYNC - parse(): read from table="+bytesRead);
            }

            // Splits the table at zero bytes, storing each string under the offset of its first
            // byte, which is how STR_T and publicIdIndex refer to it. Example: table "ab\0cd\0"
            // yields "ab" at 0 and "cd" at 3. Runs of zeros add no empty entries, and each byte is
            // widened to a char as is.
            int start = 0;
            StringBuffer buffer = new StringBuffer(tableLength);
            for(	int i = 0; i < tableLength; i++)
            {
                if (table[i] == 0)
                {
                    if (buffer.length() > 0)
                    {
                        this.stringTable.put(start, buffer.toString());
                        buffer = new StringBuffer(tableLength);
                    }
                }
                else
                {
                    if (buffer.length() == 0)
                    {
                        start = i;
                    }
                    buffer.append((char) table[i]);
                }
            }

            // Stores a final string that has no terminating zero.
            if (buffer.length() > 0)
            {
                this.stringTable.put(start, buffer.toString());
            }

            // if no publicid found and there is no predefined extension, exception will thrown
            // try to figure out extension based on String Table
            if ((this.publicId==0) && this.stringTable.size()>0 && currentExtension == null) {
                // Falls back to the public identifier in the string table: the SyncML 1.2 DTD
                // selects page 0 and the DevInf 1.2 DTD page 2; any other name leaves no page, so
                // the header is rejected.
                if (stringTable.get(this.publicIdIndex).equalsIgnoreCase("-//SYNCML//DTD SyncML 1.2//EN")) {
                    this.currentExtension = new Extension(0, 0);
                } else if (stringTable.get(this.publicIdIndex).equalsIgnoreCase("-//SYNCML//DTD DevInf 1.2//EN")) {
                    this.currentExtension = new Extension(2, 0);
                }
            }
        }

        if (currentExtension == null) {
            throw new IOException( "Invalid data received in wbxml." );
        }

        // WBXML HEADER has been processed, now process the body
        this.parseBody();
    }

    /**
     * <p>Reads the WBXML Body from the input stream.</p>
     */
    private void parseBody() throws IOException
    {
        // Loops while the stream reports bytes available, and stops early once handleText returns
        // true.
        Token token;
        byte pos;
        boolean handlerAsked = false;
        while (this.input.available() > 0 && !handlerAsked) {
            token = new Token();
            pos = this.readByte();
            // Global tokens are checked first: 3 is STR_I, 0x83 STR_T and 0xC3 OPAQUE; any other
            // byte is a page switch, a tag, or both.
            if (pos == 3) {
                token.kind = Token.STR_I;
                token.text = this.readInlineString();
            } else if (pos == -125) {    //Hex 83
                token.kind = Token.STR_T;
                int index = this.readMultiByteInt();
                // An offset with no stored string gives null text.
                token.text = this.stringTable == null ? null : this.stringTable.get(index);
            } else if (pos == -61) { //195
                token.kind = Token.OPAQUE;
                token.data = this.readOpaque();
            } else {
                if (pos == 0) {
                    // switch page
                    byte page = this.readByte();
                    if (page != this.currentExtension.page) {
                        // Switching to the page on top of extensionStack pops it; any other new
                        // page pushes the current one and starts a new Extension at the current
                        // tag depth. Example: on page 0, a switch to 2 pushes page 0, and a later
                        // switch back to 0 pops it.
                        if (extensionStack.size() == 0 || extensionStack.peek().page != page) {
                            // different to current stored extension
                            extensionStack.push(currentExtension);
                            currentExtension = new Extension(page, tagStack.size());
                            // the last tag before switching page
                            // make sure we know it is in extension
                            if (lastTag != null) {
                                lastTag.inExtension = true;
                            }
                        } else {
                            // last stored extension found, use it
                            currentExtension = extensionStack.pop();
                        }
                    }

                    // switch page processed - read next
                    pos = this.readByte();
                }
                // we have page processed and now the tag
                token.kind = Token.TAG;
                Tag istart;
                // An END with an empty tagStack throws EmptyStackException from pop.
                if (pos == END) {
                    // END TAG processed
                    istart = this.tagStack.pop();
                    istart.ended = true;
                } else {
                    // START TAG processed
                    istart = new Tag();
                    istart.page = currentExtension.page;
                    // The low 6 bits are the tag code, bit 0x80 flags attributes and bit 0x40
                    // flags content. Example: 0x45 is tag 5 with content and no attributes.
                    istart.token = (byte) (pos & 63);
                    if ((pos & 128) != 0) {
                        istart.hasAttributes = true;
                    }

                    // Only tags with content are pushed, since only they are closed by END; a tag
                    // opened at the depth where the current page began is marked as that page's
                    // root.
                    if ((pos & 64) != 0)
                    {
                        if (currentExtension.tagDepth == this.tagStack.size()) {
                            // this tag is root node of extension
                            istart.atExtensionRoot = true;
                        }
                        istart.hasContent = true;
                        this.tagStack.push(istart);
                    }

                    if (istart.hasAttributes) {
                        pos = this.readByte();
                        // Attributes run until an END byte; SWITCH_PAGE bytes and their page
                        // numbers are skipped without changing currentExtension.
                        while (pos != END) {
                            while (pos == 0) { //0x00
                                // SWITCH_PAGE: skip the page byte
                                this.readByte();
                                pos = this.readByte();
                            }

                            Attribute attribute = new Attribute();
                            if (pos == 4) { //0x04 - name from the string table
                                int tableIndex = this.readMultiByteInt();
                                attribute.tableValue = this.stringTable.get(tableIndex);
                            } else {
                                attribute.attributeId = (int) pos;
                            }

                            // Value tokens are consumed until a byte outside the accepted set
                            // appears, and that byte starts the next attribute; only STR_I text is
                            // kept, and the other tokens are read past.
                            pos = this.readByte(); //read the value tokens
                            while (pos > 128 || (pos == 0
                                    || pos == 2 //0x02  - ENTITY, just read number behind
                                    || pos == 3 //0x03 - STR_I
                                    || pos == -125    //0x83 - STR_T
                                    || (pos >= 64 && pos <= 66) //0x40..0x42
                                    || (pos >= -128 && pos <= -126))) { //0x80..0x82
                                switch (pos) {
                                    case -128: //0x80
                                    case -127: //0x81
                                    case -126: //0x82
                                    case -125: //0x83
                                    case EXT_0:
                                    case EXT_1:
                                    case EXT_2:
                                    case -61: //0xC3
                                    case 64: //0x40
                                    case 65: //0x41
                                    case 66: //0x42
                                        break;
                                    case 0: //0x00
                                        // SWITCH_PAGE, skip next page changed
                                        this.readByte();
                                        break;
                                    case 2: //0x02 - ENTITY
                                        this.readMultiByteInt(); //get index, not used for a moment
                                        break;
                                    case 3: //0x03 - STR_I
                                        attribute.inlineValue = this.readInlineString();
                                        break;
                                    default:
                                        int b = pos & 127;
                                        b -= 5;
                                        if (b == -1) {
                                            this.readMultiByteInt();
                                        }
                                        break;
                                }
                                pos = this.readByte();
                            }
                            // Attributes named from the string table have no attributeId and are
                            // not stored in the tag.
                            if (attribute.attributeId != null) {
                                istart.attributes.put(attribute.attributeId, attribute);
                            }
                        }
                    }
                }
                token.tag = istart;
                // Remembered so that a following page switch can mark it inExtension.
                lastTag = token.tag;
            }
            switch (token.kind)
            {
                case Token.TAG:
                    // take token
                    if (token.tag.ended) {
                        this.eventHandler.closeStream(token.tag.page, token.tag.token);
                    } else {
                        // Every start tag replaces currentOutput, and a tag without content is
                        // closed at once, since no END will come for it.
                        this.currentOutput = this.eventHandler.openStream(token.tag.page, token.tag.token);
                        if( !token.tag.hasContent ) {
                            this.eventHandler.closeStream(token.tag.page, token.tag.token);
                        }
                    }
                    break;
                case Token.STR_I: // STR_T has the same value
                    // take token
                    if( this.eventHandler.handleText(token.text) ) {
                        handlerAsked = true;
                    }
                    break;
                case Token.OPAQUE:
                    // take token
                    if (this.remaining == -1) {
                        this.eventHandler.writeData(token.data);
                    } else if (token.data != null) {
                        // read count
                        remaining -= token.data.length;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void parse(byte[] data, int len) throws IOException
    {
        // dataLength is the full array length, while the stream covers only the first len bytes.
        this.dataLength = data.length;
        this.position = 0;
        this.parseHeader(new ByteArrayInputStream(data, 0, len));
    }

    public final void parseStream(InputStream strean, int maxBytes) throws IOException
    {
        // maxBytes bounds the string table and opaque lengths as position advances.
        this.dataLength = maxBytes;
        this.position = 0;
        this.parseHeader(strean);
    }

    /**
     * END closes a tag or an attribute list; EXT_0 to EXT_2 appear only among attribute value
     * tokens here.
     */
    protected static final byte
        EXT_0 = (byte) 0xC0,
        EXT_1 = (byte) 0xC1,
        EXT_2 = (byte) 0xC2,

        END = 0x01;

    /** Attribute */
    public static class Attribute
        {
            public Integer attributeId;
            public String tableValue;
            public String inlineValue;
        }

    /**
     * A code page together with the tagStack depth at which it became active.
     */
    static class Extension {
            public int page;
            public int tagDepth;    // tag depth when current extension has started

            public Extension() {            // SYNCML code page, depth 0
                this.page = 0;
                this.tagDepth = 0;
            }

            public Extension(int page, int tagDepth) {
                this.page = page;
                this.tagDepth = tagDepth;
            }
        }

    /** Tag */
    static class Tag
        {
            public int page; //code page
            public int token; //local identifier - referenced as code

            /** Indicates if attributes follow the tag token */
            public boolean hasAttributes;
            /** Indicates if the tag has content and is closed by an END token */
            public boolean hasContent;
            /** Indicates if current tag is already closed by the END token, otherwise this is a start tag*/
            public boolean ended;
            /** Set on the last tag read before switching to an extension code page */
            public boolean inExtension;
            /** Indicates if current tag is root node of an extension, not the original SyncML protocol */
            public boolean atExtensionRoot;

            /**
             * Keyed by attributeId.
             */
            public Hashtable<Integer,Attribute> attributes;

            public Tag() {
                attributes = new Hashtable<Integer,Attribute>();
            }
        }

    /**
     * One decoded body token; kind selects which of tag, text or data is filled.
     */
    static class Token
        {
            protected final static int TAG = 0;
            protected final static int STR_T = 1;
            protected final static int STR_I = 1;
            protected final static int OPAQUE = 2;

            public int kind;
            public Tag tag;
            public String text;
            public byte[] data;
        }

    /**
    * [WBXML Spec - 3.2 WBXML Version Number]
    */
    public static class WbXmlVersions
    {
    }
}
