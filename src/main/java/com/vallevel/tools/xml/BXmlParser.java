/*
 * Streams an XML document through a SAX reader and turns its callbacks into calls on an IXmlEvent:
 * startElement with the element's local name and an attribute map, dataElement with the text
 * gathered since the last tag, and endElement with the local name. Character chunks collect in one
 * shared buffer. startElement discards what the buffer holds, while endElement hands any non-empty
 * text to the event before the end notice and then empties it. The constructor builds and
 * configures the reader, and parse then feeds a stream through it, with failures coming back as
 * XmlParserException with PARSING_ERROR.
 */
package com.vallevel.tools.xml;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BXmlParser implements ContentHandler
{
    private XMLReader         reader  = null;
    /**
     * False whatever CoreConfig.DEBUG holds, since 0 != 0 is false, so the log calls it guards do
     * not run.
     */
    private static final boolean debug = CoreConfig.DEBUG && 0 != 0 ;
    private IXmlEvent         event   = null;
    private StringBuffer      buffer  = null;

    public BXmlParser ( IXmlEvent event )
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handler reads local names, which a parser reports only when namespace-aware.
            factory.setNamespaceAware( true );
            SAXParser parser = factory.newSAXParser();
            reader = parser.getXMLReader();

            // external entities are not resolved
            reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        }
        catch ( Exception e )
        {
            Log.e( CoreConfig.logTag, "SYNC - BXmlParser: exception", e );
        }
        reader.setContentHandler( this );

        this.event = event;
    }

    /**
     * I/O and SAX failures are both logged and rethrown with the same PARSING_ERROR code, keeping
     * the original exception as the cause.
     */
    public final void parse ( InputStream input ) throws XmlParserException
    {
        try
        {
            reader.parse( new InputSource( input ));
        }
        catch ( IOException e )
        {
            Log.e(CoreConfig.logTag, "SYNC", e);
            throw new XmlParserException( XmlParserException.PARSING_ERROR, e );
        }
        catch ( SAXException e )
        {
            Log.e(CoreConfig.logTag, "SYNC", e);
            throw new XmlParserException( XmlParserException.PARSING_ERROR, e );
        }
    }

    // ---------------------------------------------
    // -- Interface ContentHandler
    // ---------------------------------------------
    @Override
    public void characters( final char[] cbuf, int off, int len ) 
    {
        if ( null == buffer )
        {
            buffer = new StringBuffer();
        }

        //We need to check if there is '\r\n' in the text
        if( off > 0 && cbuf[off] == '\n' && cbuf[off-1] == '\r' )
        {
            // When the chunk starts with '\n' right after a '\r' in the same array, each leading
            // '\n' becomes "\r\n": for "a\r\n\nb" with off 2 and len 3, the buffer gets "\r\n\r\n"
            // and then "b".
            while( len > 0 && cbuf[off] == '\n' )
            {
                buffer.append( "\r\n" );

                off++;
                len--;
            }
        }

        if ( len > 0 )
        {
            buffer.append( cbuf, off, len );
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) 
    {
        // Holds text since the last start or end tag, so for "<a><b>x</b>\n</a>" the "\n" after
        // </b> reaches dataElement just before endElement("a"); empty text is never reported.
        if ( buffer != null && buffer.length() > 0 )
        {
            final String data = buffer.toString();
            if( debug )
            {
                Log.d( CoreConfig.logTag, "SYNC - data = " + data );
            }
            event.dataElement ( data );

            // clear data
            buffer.delete( 0, buffer.length() );
        }

        if( debug )
        {
            Log.d( CoreConfig.logTag, "SYNC - </" + localName + '>' );
        }
        event.endElement( localName );
    }

    @Override
    public void endDocument() 
    {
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
    public void startElement( String uri, String localName, String name, Attributes atts )
    {
        // create map to save attributes
        HashMap<String, String> hash = new HashMap<String, String>( atts.getLength() );
        // Keys are local names, so two attributes sharing a local name in different namespaces
        // leave only the later value in the map.
        for ( int i = 0; i < atts.getLength(); i++ )
        {
            hash.put( atts.getLocalName( i ), atts.getValue( i ) );
        }

        // clear data
        if ( null != buffer )
        {
            // Drops text seen before this tag, such as whitespace between siblings or mixed
            // content ahead of a child, so dataElement only carries text that follows the latest
            // tag.
            buffer.delete( 0, buffer.length() );
        }

        if ( debug )
        {
            Log.d( CoreConfig.logTag, "SYNC - <" + localName + '>' );
        }
        event.startElement( localName, hash );
    }

    @Override
    public void startPrefixMapping( String prefix, String uri )
    {
    }
}
