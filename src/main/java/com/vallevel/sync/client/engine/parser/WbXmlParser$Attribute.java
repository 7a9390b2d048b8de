package com.vallevel.sync.client.engine.parser;

/** Attribute */
public class WbXmlParser$Attribute
    {
        public Integer attributeId;
        public String tableValue;
        public String inlineValue;
    }
