package com.minonia.mct.sdk.content.extraction.messages;

import com.minonia.mct.sdk.content.extraction.MctJsonStreamParser.AttrPair;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed attachment object: the plain string members and its nested "attributes" list, both
 * empty until filled by readAttachments.
 */
class MctMessagesJsonStreamParser$MessageAttachment {
  
  final MctMessagesJsonStreamParser parser;
  public List<AttrPair> contentPairs;
  public List<AttrPair> attributes;
  
  public MctMessagesJsonStreamParser$MessageAttachment(MctMessagesJsonStreamParser parser) {
    this.parser = parser;
    contentPairs = new ArrayList<AttrPair>();
    attributes = new ArrayList<AttrPair>();
  }
}
