package com.vallevel.transfer.parser.xml;

/**
 * Exception raised by the XML parser, carrying an exception type.
 */
public class XmlParserException extends Exception {

    private static final long serialVersionUID = 0L;

    /**
     * Creates a detailed message for an exception type
     * 
     * @param eType
     *        : exception or error type
     * @param arg
     *        : detailed message/argument about the error
     * @return as string the detailed message
     */
    public static String getMessage( int eType, String arg )
    {

        StringBuilder message = new StringBuilder( 100 );

        switch ( eType )
        {
            case FILE_NOT_FOUND:
                message.append( "file " + arg + " not found" );
                break;
            case PARSING_ERROR:
                message.append( "parsing error" );
                break;
            default:
                message.append( arg != null ? arg : "Unknown error" );
                break;
        }
        return message.toString();
    }

    private int _exceptionType;

    public final static int FILE_NOT_FOUND = 2;

    public final static int PARSING_ERROR = 3;

    public final static int PARSING_STOPPED = 4;

    /**
     * The type should be one of FILE_NOT_FOUND, PARSING_ERROR or PARSING_STOPPED; any int is
     * accepted.
     */
    public XmlParserException( int exceptionType, Throwable e )
    {
        super( e );
        _exceptionType = exceptionType;
    }

    public int getExceptionType()
    {
        return _exceptionType;
    }
}
