package com.minonia.mct.sdk.content.extraction.messages;

import com.minonia.mct.sdk.content.extraction.MctJsonStreamParser$AttrPair;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed attachment object: the plain string members and its nested "attributes" list, both
 * empty until filled by readAttachments.
 */
class MctMessagesJsonStreamParser$MessageAttachment {
  
  final MctMessagesJsonStreamParser parser;
  public List<MctJsonStreamParser$AttrPair> contentPairs;
  public List<MctJsonStreamParser$AttrPair> attributes;
  
  public MctMessagesJsonStreamParser$MessageAttachment(MctMessagesJsonStreamParser parser) {
    this.parser = parser;
    contentPairs = new ArrayList<MctJsonStreamParser$AttrPair>();
    attributes = new ArrayList<MctJsonStreamParser$AttrPair>();
  }
}
