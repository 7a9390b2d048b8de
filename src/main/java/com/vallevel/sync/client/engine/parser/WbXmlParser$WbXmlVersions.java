package com.vallevel.sync.client.engine.parser;

/**
    * [WBXML Spec - 3.2 WBXML Version Number]
    */
    public class WbXmlParser$WbXmlVersions
    {
    }
