package com.vallevel.sync.client.engine.parser;

import java.util.Hashtable;

/** Tag */
class WbXmlParser$Tag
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

        public Hashtable<Integer,WbXmlParser$Attribute> attributes;

        public WbXmlParser$Tag() {
            attributes = new Hashtable<Integer,WbXmlParser$Attribute>();
        }
    }
