/*
 * Imports call log, SMS or MMS records from a JSON backup file into a client message store,
 * reading the file as a stream one message at a time. importMessages picks the attribute
 * description tables and client level from the store type, then walks the top-level "messages"
 * array. createMessage builds each Message, using readAttributes, readAttachments and
 * addMatchingAttributes to keep only the attributes the descriptions allow at that level. Messages
 * below the resume index are parsed but not stored, and messages the store already lists are not
 * added again. Progress, cancellation, errors and completion are reported to the listener.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.MctJsonStreamParser;
import com.minonia.mct.sdk.content.extraction.MctJsonStreamParser.AttrPair;
import com.minonia.mct.sdk.content.extraction.messages.call.CallClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.utils.MctUtils;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class MctMessagesJsonStreamParser extends MctJsonStreamParser {
  
  private static final String TAG = "MctMSGJsonStreamParser";
  
  /**
   * Base attribute descriptions for the current import; set by importMessages and read by
   * createMessage, so they are per-call state held in the instance.
   */
  private AttributeDescription[] attributeDescriptions;
  /**
   * Store-specific descriptions, checked before the base ones for each attribute; a name found in
   * both tables yields two Attribute entries.
   */
  private AttributeDescription[] specificAttributeDescriptions;
  
  /**
   * Only non-null for MMS imports; when null, the attributes of attachments are dropped.
   */
  private AttributeDescription[] attachmentDescriptions;
  /**
   * The store's level; an attribute description applies only when its minLevel is at or below this
   * value.
   */
  private int clientVersion;
  
  public MctMessagesJsonStreamParser(Log safeLog) {
    super(safeLog);
  }
  
  /**
   * startImportFrom is the zero-based index of the first message to store on a resumed import, and
   * totalMessages is used only for progress and the remaining count reported on cancel.
   */
  public final void importMessages(Result reportForDocId, String docType, ClientMessageStore msgStore, MctMessagesUtil.ProgressListener listener, MctMessagesUtil.CancelHandler cancelHandler, int totalMessages, int startImportFrom) {
    // Reset first so that tables from an earlier import with another store type are not reused.
    attributeDescriptions = null;
    specificAttributeDescriptions = null;
    attachmentDescriptions = null;
    clientVersion = 0;
    
    String attachmentBasePath = null;
    
    try {
      // The docType decides which store class msgStore is cast to; a mismatched store throws
      // ClassCastException, which the IO catches below do not handle.
      if("calllogs.sync".equals(docType)) {
        CallClientMessageStore callMsgStore = (CallClientMessageStore)msgStore;
        attributeDescriptions = callMsgStore.getBaseDescriptions();
        specificAttributeDescriptions = callMsgStore.getExtendedDescriptions();
        
        attachmentDescriptions = null;
        
        clientVersion = callMsgStore.level;
      } else if("sms.sync".equals(docType)) {
        SmsClientMessageStore callMsgStore = (SmsClientMessageStore)msgStore;
        attributeDescriptions = callMsgStore.getBaseDescriptions();
        specificAttributeDescriptions = callMsgStore.getExtendedDescriptions();
        
        attachmentDescriptions = null;
        
        clientVersion = callMsgStore.level;
      } else if("mms.sync".equals(docType)) {
        MmsClientMessageStore mmsMsgStore = (MmsClientMessageStore)msgStore;
        attributeDescriptions = mmsMsgStore.getBaseDescriptions();
        specificAttributeDescriptions = mmsMsgStore.getExtendedDescriptions();
        
        attachmentDescriptions = MmsClientMessageStore.ATTACHMENT_DESCRIPTIONS;
        
        clientVersion = mmsMsgStore.level;
        
        File messagesFile = reportForDocId.getLastFile();
        if(messagesFile != null) {
          // base folder of the MMS attachment files
          attachmentBasePath = messagesFile.getAbsolutePath();
        }
      } else {
        /* hold on, there is nothing to do here */
        return;
      }
      
      // Reading begins only after the docType check, so an unknown type returns without opening a
      // file or calling the listener.
      File sourceMessagesFile = reportForDocId.getFileForType(docType);
      
      log.trace(TAG, "path to file is " + sourceMessagesFile.getPath());
      
      FileInputStream in = new FileInputStream(sourceMessagesFile);
      
      Gson gson = new Gson();
      // JsonReader pulls tokens on demand, so only one message is held in memory at a time;
      // closing it at the end also closes the file stream.
      JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
      
      log.d(TAG, "Start Parsing " + sourceMessagesFile.getName());
      
      int totalImportedMsgs = 0;
      int processedCount = 0;
      int addedMsgCount = 0;
      
      // Only the first field of the top-level object is examined; if it is not "messages", nothing
      // is imported and the listener is told the import completed.
      if (readToken(reader).equals(JsonToken.BEGIN_OBJECT)) {
        reader.beginObject();
        if (readToken(reader).equals(JsonToken.NAME)) {
          String name = reader.nextName();
          if (name.equals("messages")) {
            if (readToken(reader).equals(JsonToken.BEGIN_ARRAY)) {
              log.d(TAG, "messages : (BEGIN_ARRAY) ");
              
              reader.beginArray();
              
              int count = 0;
              for (;;) {
                
                JsonToken token = reader.peek();
                if (token.equals(JsonToken.END_ARRAY)) {
                  log.d(TAG, "messages : (END_ARRAY) ");
                  
                  reader.endArray();
                  break;
                } else if (token.equals(JsonToken.BEGIN_OBJECT)) {
                  log.d(TAG, "messages : (BEGIN_OBJECT) ");
                  
                  reader.beginObject();
                  
                  // Every message is parsed, even one that is skipped, because the reader has to
                  // move past it to reach the next one.
                  Message msg = createMessage(reader);
                  
                  if(count < startImportFrom) {
                    log.trace(TAG, "Ignoring this %s record:%d as its already restored. Will restore from:%d", docType, (count + 1), startImportFrom);
                  } else {
                    log.trace(TAG, "importMessages: " +  docType + " " + count +" message: " + msg.toString());
                    
                    // Each attachment's content token is rebuilt from the base path plus the last
                    // path element of its file path, e.g. base "/restore/mms" and path
                    // "parts/img1.jpg" give "/restore/mms/img1.jpg".
                    if("mms.sync".equals(docType) && attachmentBasePath != null) {
                      final Vector<Attachment> attachmentsVector = msg.getAttachments();
                      for(Attachment att : attachmentsVector) {
                        final String attPath = att.getFilePath();
                        if(attPath != null) {
                          log.trace(TAG, "importMessages: " +  docType + " " + count +" message att: " + attPath);
                          att.setContentToken(attachmentBasePath + "/" + new File(attPath).getName());
                        }
                      }
                    }
                    try{
                      // Each break below leaves the loop for good. Worked number for the remaining
                      // count: totalMessages 100, startImportFrom 20 and 30 added gives 100-20-30
                      // = 50.
                      if (cancelHandler.isCancelled()) {
                        // only stop reason 1 reports the cancel; with a requested stop, call logs keep importing
                        if(TransferHandler.stopReason != 1) {
                          break;
                        }
                        // So the loop goes on, with only a log line, only when stop reason 1 comes
                        // with a requested stop during a call log import.
                        if(!TransferHandler.stopRequested || !docType.equalsIgnoreCase("calllogs.sync")) {
                          listener.onCancelled(totalMessages-startImportFrom-addedMsgCount);
                          break;
                        }
                        log.trace(TAG, "importMessages: Restore Cancelled" + TransferHandler.stopReason);
                      }
                      // processedCount counts from the start of the file, skipped messages
                      // included, so a resume at 20 reports 21 after its first stored message.
                      processedCount = count+1;
                      
                      log.trace(TAG, "importMessages: " +  docType + " " + count +" message progress: " + processedCount + " " + totalMessages + " " + startImportFrom);
                      
                      // An empty id list means the message is not yet in the store; addMessage
                      // then adds it and addedMsgCount counts it.
                      Collection<?> messageIds = msgStore.listMessageIds(msg, 0L);
                      if(messageIds.size() == 0) {
                        msgStore.addMessage(msg);
                        addedMsgCount++;
                        totalImportedMsgs = addedMsgCount + startImportFrom;
                        
                        listener.onProgress(processedCount, totalMessages);
                        log.trace(TAG, "importMessages: " +  docType + " " + count +" message ADDED " + " count=" + addedMsgCount + " " + totalImportedMsgs);
                      } else {
                        // On a fresh import, messages that are already present still move progress
                        // forward; on a resume they are passed over silently.
                        if(0 == startImportFrom) {
                          log.trace(TAG, "importMessages: " +  docType + " " + count +" message progress: " + startImportFrom + " ");
                          listener.onProgress(processedCount, totalMessages);
                        }
                      }
                    } catch (Exception ex) {
                      // A failure on one message is reported and the loop moves on to the next
                      // message, so a single bad record does not stop the import.
                      listener.onError(ex);
                    }
                  }
                  count++;
                  
                  // createMessage stops at the first token that is not a name, which for a
                  // well-formed object is its END_OBJECT; this step consumes that token.
                  if (reader.peek().equals(JsonToken.END_OBJECT)) {
                    log.d(TAG, "messages : (END_OBJECT) ");
                    reader.endObject();
                  }
 
                } else {
                  // Anything other than an object or the end of the array aborts parsing; the
                  // IOException reaches the catch below, so onError is called instead of
                  // onComplete.
                  throw new IOException("JSON Parse Error (4)");
                }
              }
            }
          } else if (name.equals("wallpaper")) {
            // wallpaper entries are not handled here
          }
          
        }
      }
      
      log.d(TAG, "end2 " + "startJsonStreamParsingMct() ");
      
      // With a resume at 20 and 5 added, totalImportedMsgs is 25 and onComplete gets
      // processedCount; with no resume it gets the number added.
      if (cancelHandler.isCancelled()) {
        listener.onCancelled(totalMessages-startImportFrom-addedMsgCount);
      } else if(startImportFrom > 0 && totalImportedMsgs > 0){
        listener.onComplete(processedCount);
      } else {
        listener.onComplete(totalImportedMsgs);
      }
      
      MctUtils.closeQuietly(reader);
    } catch(FileNotFoundException ex) {
      listener.onError(ex);
    } catch(IOException ex) {
      listener.onError(ex);
    }
  }
  
  /**
   * Reads fields until the next token is not a name; the caller must have entered the object and
   * must consume its END_OBJECT. The values of unknown field names are skipped.
   */
  private Message createMessage(JsonReader reader) throws IOException {
    log.d(TAG, "createMessageFromJSONStream() start");
    
    Message msg = new Message();
    
    // The stop condition depends on what readToken reports; any value whose field name is not
    // listed is skipped, so unknown fields do not break parsing.
    while (readToken(reader).equals(JsonToken.NAME)) {
      
      String name = reader.nextName();
      if (name.equals("id")) {
        msg.setId(reader.nextString());
      } else if (name.equals("type")) {
        msg.setType(reader.nextString());
      } else if (name.equals("subtype")) {
        msg.setSubtype(reader.nextString());
      } else if (name.equals("title")) {
        msg.setTitle(reader.nextString());
      } else if (name.equals("sender")) {
        msg.setSender(reader.nextString());
      } else if (name.equals("body")) {
        msg.setBody(reader.nextString());
      } else if (name.equals("direction")) {
        msg.setDirection(reader.nextString());
      } else if (name.equals("sent")) {
        // The times are read as epoch milliseconds, which is the unit java.util.Date takes.
        long sent = reader.nextLong();
        msg.setSent(new Date(sent));
      } else if (name.equals("received")) {
        long received = reader.nextLong();
        msg.setReceived(new Date(received));
      } else if (name.equals("duration")) {
        long duration = reader.nextLong();
        msg.setDuration(Long.valueOf(duration));
      } else if (name.equals("recipients")) {
        List<String> recipientList = readStringList(reader);
        for(int i=0; i<recipientList.size() ; i++) {
          String recipient = recipientList.get(i);
          msg.getRecipients().add(recipient);
        }
      } else if (name.equals("attributes")) {
        // Each pair is offered to both description tables, so it can be added zero, one or more
        // times, depending on how many descriptions match its name at this level.
        List<AttrPair> attributeList = readAttributes(reader);
        for(int i=0; i<attributeList.size() ; i++) {
          AttrPair attr = attributeList.get(i);
          if(specificAttributeDescriptions != null) {
            addMatchingAttributes(attr, msg.getAttributes(), specificAttributeDescriptions);
          }
          addMatchingAttributes(attr, msg.getAttributes(), attributeDescriptions);
        }
      } else if (name.equals("attachments")) {
        List<MessageAttachment> attachmentList = readAttachments(reader);
        for(int i=0; i<attachmentList.size(); i++) {
          Attachment msgAtt = new Attachment();
          MessageAttachment attachment = attachmentList.get(i);
          // Only five content keys are mapped; if a key repeats, the last value wins because each
          // setter overwrites.
          for(int j=0; j<attachment.contentPairs.size(); j++) {
            AttrPair attr = attachment.contentPairs.get(j);
            if(attr.name.equals("att_content")) {
              msgAtt.setContent(attr.value);
            }
            if(attr.name.equals("att_content_type")) {
              msgAtt.setContentType(attr.value);
            }
            if(attr.name.equals("att_filename")) {
              msgAtt.setFilename(attr.value);
            }
            if(attr.name.equals("att_checksum")) {
              msgAtt.setChecksum(attr.value);
            }
            if(attr.name.equals("att_content_token")) {
              msgAtt.setContentToken(attr.value);
            }
          }
          if(attachmentDescriptions != null) {
            for(int j=0; j<attachment.attributes.size(); j++) {
              AttrPair attr = attachment.attributes.get(j);
              addMatchingAttributes(attr, msgAtt.getAttributes(), attachmentDescriptions);
            }
          }
          msg.getAttachments().add(msgAtt);
        }
      } else {
        reader.skipValue();
      }
    }
    
    log.d(TAG, "createMessageFromJSONStream() end");
    return msg;
  }
  
  /**
   * The result is one flat list built from every object in the array. Inside an object, each
   * string value closes the pair with the most recent name, so {"a":"1","b":"2"} yields two pairs.
   * A value that is not a string raises error (2).
   */
  private List<AttrPair> readAttributes(JsonReader reader) throws IOException {
    List<AttrPair> attrs = new ArrayList<AttrPair>();
    
    reader.beginArray();
    for (;;) {
     
      JsonToken token = reader.peek();
      if (token.equals(JsonToken.END_ARRAY)) {
        reader.endArray();
        break;
      } else if (token.equals(JsonToken.BEGIN_OBJECT)) {
       
        AttrPair item = new AttrPair();
        
        reader.beginObject();
        
        while (reader.hasNext()) {
          token = reader.peek();
          if (token.equals(JsonToken.NAME)) {
            item.name = reader.nextName();
          } else if (token.equals(JsonToken.STRING)) {
            item.value = reader.nextString();
            attrs.add(item);
            
            item = new AttrPair();
          } else {
            throw new IOException("JSON Parse Error (2)");
          }
        }
        
        reader.endObject();
      } else {
        throw new IOException("JSON Parse Error (3)");
      }
    }
    
    return attrs;
  }
  
  /**
   * The "attributes" key goes through readAttributes; every other key is read with nextString into
   * contentPairs, so a value that is an object, array or null makes Gson throw.
   */
  private List<MessageAttachment> readAttachments(JsonReader reader) throws IOException {
    List<MessageAttachment> attachments = new ArrayList<MessageAttachment>();
    
    reader.beginArray();
    for (;;) {
      
      JsonToken token = reader.peek();
      if (token.equals(JsonToken.END_ARRAY)) {
        reader.endArray();
        break;
      } else if (token.equals(JsonToken.BEGIN_OBJECT)) {
        
        MessageAttachment attachment = new MessageAttachment(this);
        
        reader.beginObject();
        
        while (reader.hasNext()) {
          token = reader.peek();
          
          if (token.equals(JsonToken.NAME)) {
            String name = reader.nextName();
            if(name.equals("attributes")) {
              attachment.attributes = readAttributes(reader);
            } else {
              AttrPair item = new AttrPair();
              item.name = name;
              item.value = reader.nextString();
              attachment.contentPairs.add(item);
            }
          } else {
            throw new IOException("JSON Parse Error (2)");
          }
        }
        
        attachments.add(attachment);
        reader.endObject();
      } else {
        throw new IOException("JSON Parse Error (3)");
      }
    }
    
    return attachments;
  }
  
  /**
   * A description is matched by exact name and by level, e.g. minLevel 3 with clientVersion 2
   * drops the attribute; duplicate descriptions add duplicate Attribute entries.
   */
  private void addMatchingAttributes(AttrPair attr, Vector attrVector, AttributeDescription[] desc) {
    for(int i = 0; i < desc.length; i++) {
      if((desc[i].minLevel <= clientVersion) && attr.name.equals(desc[i].name)) {
        Attribute attrObj = new Attribute();
        attrObj.setName(attr.name);
        attrObj.setValue(attr.value);
        attrVector.add(attrObj);
      }
    }
  }

  /**
   * Raw attachment data collected by readAttachments, before createMessage turns it into an
   * Attachment.
   */
  static class MessageAttachment {

    final MctMessagesJsonStreamParser parser;
    public List<AttrPair> contentPairs;
    public List<AttrPair> attributes;

    public MessageAttachment(MctMessagesJsonStreamParser parser) {
      this.parser = parser;
      contentPairs = new ArrayList<AttrPair>();
      attributes = new ArrayList<AttrPair>();
    }
  }
}
