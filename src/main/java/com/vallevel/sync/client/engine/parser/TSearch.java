package com.vallevel.sync.client.engine.parser;

// Search element
public class TSearch {
}
