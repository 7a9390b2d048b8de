package com.vallevel.sync.client.engine.parser;

class WbXmlParser$Token
    {
        protected final static int TAG = 0;
        protected final static int STR_T = 1;
        protected final static int STR_I = 1;
        protected final static int OPAQUE = 2;

        public int kind;
        public WbXmlParser$Tag tag;
        public String text;
        public byte[] data;
    }
