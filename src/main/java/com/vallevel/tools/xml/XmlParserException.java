/*
 * Checked exception for XML parsing failures that carries an int code, FILE_NOT_FOUND or
 * PARSING_ERROR, along with the underlying cause, plus a static helper that turns a code and a
 * path into a message.
 */
package com.vallevel.tools.xml;

public class XmlParserException extends Exception
{
    private static final long  serialVersionUID = 0L;
    public static final int    FILE_NOT_FOUND   = 2;
    public static final int    PARSING_ERROR    = 3;

    private int _exceptionType;

    public XmlParserException( int exceptionType, Throwable e )
    {
        super( e );
        this._exceptionType = exceptionType;
    }

    public int getExceptionType()
    {
        return _exceptionType;
    }

    /**
     * Uses no exception state: FILE_NOT_FOUND gives "file x not found" for path x, PARSING_ERROR
     * ignores the path, and any other code returns the path itself or "Unknown error" when it is
     * null.
     */
    public static String getMessage( final int error, final String path )
    {
        StringBuilder sb = new StringBuilder( 100 );

        switch ( error )
        {
            case FILE_NOT_FOUND:
            {
                sb.append( "file " + path + " not found" );
                break;
            }
            case PARSING_ERROR:
            {
                sb.append( "parsing error" );
                break;
            }
            default:
            {
                if ( path != null )
                {
                    sb.append( path );
                }
                else
                {
                    sb.append( "Unknown error" );
                }
                break;
            }
        }
        return sb.toString();
    }
}
