/*
 * Wraps a namespace-aware SAX reader and forwards its events to one IXmlEvent listener.
 * startElement hands the listener each element's local name and attributes, characters accumulates
 * text as UTF-8 bytes in a shared buffer, and endElement delivers that buffer through onText
 * before asking shouldStop. A true answer aborts the parse with SAXStopParsing, which parse turns
 * into an XmlParserException of type PARSING_STOPPED, while I/O and other SAX failures become
 * PARSING_ERROR. The buffer is created lazily and reused across elements and across parses.
 */
package com.vallevel.transfer.parser.xml;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlParser implements ContentHandler {

    private static final boolean debugEnabled = false;
    private XMLReader reader;
    private IXmlEvent listener;
    /**
     * Text collected since the most recent start or end tag; stays null until the first characters
     * callback.
     */
    private ByteArrayOutputStream buffer;

    public XmlParser( IXmlEvent _listener )
    {
        try
        {
            // External general and parameter entities are switched off on the reader before any
            // document is parsed.
            // Namespace-aware, so that element callbacks carry the local name that listeners match.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware( true );
            reader = factory.newSAXParser().getXMLReader();
            // external entities are not resolved
            reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        }
        catch ( Exception e )
        {
            Log.e( CoreConfig.logTag, "SYNC - BXmlParser: exception", e );
        }
        reader.setContentHandler( this );
        listener = _listener;
    }

    /**
     * Blocks until the document ends or the listener asks to stop; every listener callback happens
     * synchronously inside this call.
     */
    public final void parse( InputStream stream ) throws XmlParserException
    {
        try
        {
            reader.parse( new InputSource( stream ) );
        }
        catch ( IOException e )
        {
            Log.e( CoreConfig.logTag, "SYNC", e );
            throw new XmlParserException( XmlParserException.PARSING_ERROR, e );
        }
        catch ( SAXStopParsing e )
        {
            throw new XmlParserException( XmlParserException.PARSING_STOPPED, e );
        }
        catch ( SAXException e )
        {
            Log.e( CoreConfig.logTag, "SYNC", e );
            throw new XmlParserException( XmlParserException.PARSING_ERROR, e );

        }
    }

    // -------------------------------------------------------------------------
    // Implementation of interface ContentHandler
    // -------------------------------------------------------------------------

    @Override
    public void characters( char[] ch, int start, int length )
    {
        if ( buffer == null )
        {
            buffer = new ByteArrayOutputStream();
        }
        try
        {
            // When a chunk begins with '\n' right after '\r' in the same array, each leading '\n'
            // is written as "\r\n"; the loop stops at the first other char, which falls through to
            // the plain write below.
            if ( ( start > 0 ) && ( ch[start] == '\n' ) && ( ch[start - 1] == '\r' ) )
            {
                boolean openLibraryReturn = true;
                while ( ( length > 0 ) && openLibraryReturn )
                {
                    if ( ch[start] == '\n' )
                    {
                        openLibraryReturn = true;
                        buffer.write( "\r\n".getBytes( "UTF8" ) );
                        start++;
                        length--;
                    }
                    else
                    {
                        openLibraryReturn = false;
                    }
                }
            }
            else if ( ( start == 0 ) && ( ch[0] == '\n' ) )
            {
                boolean openLibraryReturn = true;
                while ( ( length > 0 ) && openLibraryReturn )
                {
                    if ( ch[start] == '\n' )
                    {
                        openLibraryReturn = true;
                        buffer.write( "\r\n".getBytes( "UTF8" ) );
                        start++;
                        length--;
                    }
                    else
                    {
                        openLibraryReturn = false;
                    }
                }
            }
            // The remaining chars are written as UTF-8, the same encoding as the line breaks above.
            if ( length > 0 )
            {
                buffer.write( new String( ch, start, length ).getBytes( "UTF8" ) );
            }
        }
        catch ( IOException e )
        {
            Log.e( CoreConfig.logTag, "SYNC", e );
        }
    }

    @Override
    public void endDocument()
    {
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        // Text is flushed only when non-empty, so an element with no content produces no onText
        // call; the reset lets the next element reuse the buffer.
        if ( buffer != null )
        {
            if ( buffer.size() > 0 )
            {
                listener.onText( buffer.toByteArray() );
                buffer.reset();
            }
        }
        if ( debugEnabled )
        {
            Log.d( CoreConfig.logTag, "SYNC - </" + localName + ">" );
        }
        // Checked after the text flush so the listener already has the element's text when it
        // decides; the thrown exception unwinds out of reader.parse into parse.
        if ( listener.shouldStop( localName ) )
        {
            throw new SAXStopParsing();
        }
    }

    @Override
    public void endPrefixMapping( String prefix )
    {

    }

    @Override
    public void ignorableWhitespace( char[] ch, int start, int length )
    {

    }

    @Override
    public void processingInstruction( String target, String data )
    {

    }

    @Override
    public void setDocumentLocator( Locator locator )
    {

    }

    @Override
    public void skippedEntity( String name )
    {

    }

    @Override
    public void startDocument()
    {

    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes atts )
    {
        // Attributes are keyed by local name, so two attributes sharing a local name in different
        // namespaces keep only the later value.
        HashMap<String, String> map = new HashMap<String, String>( atts.getLength() );
        for ( int x = 0; x < atts.getLength(); x++ )
        {
            map.put( atts.getLocalName( x ), atts.getValue( x ) );
        }
        // Resetting here drops text gathered before a child element, such as whitespace or a
        // parent's leading text, so onText at an end tag carries only what followed the most
        // recent start or end tag.
        if ( buffer != null )
        {
            buffer.reset();
        }
        if ( debugEnabled )
        {
            Log.d( CoreConfig.logTag, "SYNC - <" + localName + ">" );
        }
        listener.onElementStart( localName, map );
    }

    @Override
    public void startPrefixMapping( String prefix, String uri )
    {
    }
}
