/*
 * Decodes a WBXML-encoded SyncML message into holder objects and hands each finished one to an
 * ISyncHandler. parse() runs a WbXmlParser that calls back into openStream, closeStream,
 * handleText and writeData. Opening a tag creates or selects a holder, text and opaque data fill
 * fields of the holder that is current, and closing a tag attaches the holder to its parent or
 * delivers it. Nesting is tracked through the inherited current object, the parents stack and
 * currentTag, so the callbacks must arrive in document order. Item data can skip the holders and
 * go straight to a preset TOutputStream when the item's target URI matches.
 */
package com.vallevel.sync.client.engine.parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * parse() does not reset the fields, so flags such as hasMoreData and startSyncHandled carry over
 * between calls until the tags that reset them (42 and 40) appear.
 */
public class BSyncMLReader extends BSyncMLCommonReader implements IWbXmlEvent {

    /**
     * Receives each completed holder; every delivery happens inside an openStream or closeStream
     * callback while parse() runs.
     */
    protected ISyncHandler syncHandler;

    /**
     * Optional destination for raw item data; openStream returns it for a data element whose item
     * target URI equals its locUri, and sets it to null the first time an eligible item targets a
     * different URI.
     */
    protected TOutputStream outputStream;

    /**
     * When set, the whole message is read from here and inputStream is ignored.
     */
    protected byte[] inputBytes;
    /**
     * Byte count handed to the parser for whichever input source is used; it may be smaller than
     * the array.
     */
    protected int inputLength;
    /**
     * Read only when inputBytes is null.
     */
    protected InputStream inputStream;
    /**
     * Set by tag 15 anywhere in the message, cleared when a new TSyncHeader opens (tag 42), and
     * passed to the handler when tag 41 closes.
     */
    protected boolean hasMoreData;
    /**
     * True once the current TStartSync was delivered early because a command opened inside it;
     * stops closing tag 40 from delivering it a second time.
     */
    protected boolean startSyncHandled;
    /**
     * True between the opening and closing of tag 12; together with inItemElement it makes
     * writeData treat opaque bytes as item data.
     */
    protected boolean inDataElement;
    /**
     * A plain boolean, not a depth count, so any closing tag 17 clears it.
     */
    protected boolean inItemElement;

    public BSyncMLReader(ISyncHandler syncHandler) {

        this.syncHandler = syncHandler;
    }

    /**
     * Calling this again after a mismatch enables streaming again, because openStream only ever
     * clears the field.
     */
    public final void setOutputStream(TOutputStream outputStream) {

        this.outputStream = outputStream;
    }

    /**
     * The array is stored by reference, so its contents must stay unchanged until parse() returns.
     */
    public final void setInput(byte[] input, int length) {

        inputBytes = input;
        inputLength = length;
    }

    /**
     * Builds a new WbXmlParser on each call but reuses this reader's fields; if neither input is
     * set, nothing is parsed and no handler method is called.
     */
    public final void parse()
    throws IOException {

        // The parser gets this reader as its event sink, so every tag, text and opaque chunk comes
        // back through the methods below.
        final WbXmlParser parser = new WbXmlParser(this, SYNCMLENUM.syncMLPublicId);

        // Byte input wins when both sources are set.
        if (inputBytes != null) {

            parser.parse(inputBytes, inputLength);
        } else if (inputStream != null) {

            parser.parseStream(inputStream, inputLength);
        }
    }

    /**
     * Returns a stream only for a data element that should be written straight to outputStream; in
     * every other case it returns null and the content comes through handleText or writeData.
     */
    @Override
    public final TOutputStream openStream(int codePage, int token)
    throws IOException {

        TOutputStream stream = null;

        // A zero tag means the code page and token have no entry, and the whole call then does
        // nothing, leaving currentTag as it was.
        final int tag = SYNCMLENUM.TagTable.getTag(codePage, token);

        if (tag != 0) {

            switch (tag) {

                // Tags 1, 13, 29 and 121 open commands with sequences 8, 3, 4 and 14; each
                // replaces current without pushing it, so a command holder never has a parent on
                // the stack from its own opening.
                case 1:

                    // A TStartSync still current would be lost when current is replaced, so it is
                    // delivered now, before its first command, and the flag stops tag 40 from
                    // sending it again.
                    if (current != null && current.value.getClass().isAssignableFrom(TStartSync.class)) {

                        syncHandler.handleStartSync((TStartSync) current.value);
                        startSyncHandled = true;
                    }

                    // Sequence 8 is one of the two command sequences whose items may stream in tag
                    // 12.
                    current = new TObject(new TSyncCmd(8), tag);
                    break;

                case 2:

                    current = new TObject(new TAlert(), tag);
                    break;

                case 11:

                    // Credential, item, map item, meta, source/target and property holders nest
                    // inside another holder, so the enclosing one is pushed here and popped back
                    // when the child closes.
                    parents.push(current);
                    current = new TObject(new TCredential(), tag);
                    break;

                case 12:

                    // Item data can be streamed straight to the output stream when the item targets its URI
                    if (outputStream != null && outputStream.locUri != null && outputStream.stream != null && parents.size() > 0) {

                        // Whether the item may stream depends on the holder just below it on the
                        // stack.
                        final TObject top = parents.peek();

                        if (top.value.getClass().isAssignableFrom(TSyncCmd.class) && current.value != null
                                && current.value.getClass().isAssignableFrom(TItem.class)) {

                            // Under a command, only sequences 4 and 8 (tags 29 and 1) can stream;
                            // a wrong sequence or an item with no target URI returns null and
                            // leaves outputStream untouched.
                            if (((TSyncCmd) top.value).cmdSequence != 4 && ((TSyncCmd) top.value).cmdSequence != 8
                                    || ((TItem) current.value).targetTarget == null
                                    || ((TItem) current.value).targetTarget.locUri == null) {

                                break;
                            }

                            // Example: outputStream.locUri "a" and item target locUri "a" return
                            // outputStream for the parser to write the data into.
                            if (((TItem) current.value).targetTarget.locUri.equals(outputStream.locUri)) {

                                stream = outputStream;
                                break;
                            }

                            // A mismatch discards outputStream for the rest of the parse, so a
                            // later item targeting "a" would not stream either.
                            outputStream = null;
                            break;
                        }

                        // Results items follow the same URI rule with no command-sequence check.
                        if (top.value.getClass().isAssignableFrom(TResults.class) && current.value != null
                                && current.value.getClass().isAssignableFrom(TItem.class)
                                && ((TItem) current.value).targetTarget != null
                                && ((TItem) current.value).targetTarget.locUri != null) {

                            if (((TItem) current.value).targetTarget.locUri.equals(outputStream.locUri)) {

                                stream = outputStream;
                                break;
                            }

                            outputStream = null;
                            break;
                        }
                    }
                    break;

                case 13:

                    if (current != null && current.value.getClass().isAssignableFrom(TStartSync.class)) {

                        syncHandler.handleStartSync((TStartSync) current.value);
                        startSyncHandled = true;
                    }

                    current = new TObject(new TSyncCmd(3), tag);
                    break;

                case 15:

                    // Only records the flag; it is reported when tag 41 closes.
                    hasMoreData = true;
                    break;

                case 16:

                    current = new TObject(new TGet(), tag);
                    break;

                case 17:

                    parents.push(current);
                    current = new TObject(new TItem(), tag);
                    break;

                case 21:

                    current = new TObject(new TMap(), tag);
                    break;

                case 22:

                    parents.push(current);
                    current = new TObject(new TMapItem(), tag);
                    break;

                case 23:

                    parents.push(current);
                    current = new TObject(new TMetaInf(), tag);
                    break;

                case 28:

                    current = new TObject(new TPut(), tag);
                    break;

                case 29:

                    if (current != null && current.value.getClass().isAssignableFrom(TStartSync.class)) {

                        syncHandler.handleStartSync((TStartSync) current.value);
                        startSyncHandled = true;
                    }

                    current = new TObject(new TSyncCmd(4), tag);
                    break;

                case 31:

                    current = new TObject(new TResults(), tag);
                    break;

                case 36:

                    // Marks the TSyncCmd on top of the parent stack, which is the enclosing
                    // command when this tag appears inside an item; with an empty stack or another
                    // holder on top nothing changes.
                    if (parents != null && parents.size() > 0) {

                        final TObject top = parents.peek();

                        if (top.value.getClass().isAssignableFrom(TSyncCmd.class)) {

                            ((TSyncCmd) top.value).hasMoreFlag = true;
                        }
                    }
                    break;

                case 37:

                    parents.push(current);
                    current = new TObject(new TSourceTarget(), tag);
                    break;

                case 39:

                    current = new TObject(new TStatus(), tag);
                    break;

                case 40:

                    // A new start-sync resets the flag so that its own delivery is tracked from
                    // scratch.
                    current = new TObject(new TStartSync(), tag);
                    startSyncHandled = false;
                    break;

                case 42:

                    current = new TObject(new TSyncHeader(), tag);
                    // A new header clears the more-data flag left by any earlier message.
                    hasMoreData = false;
                    break;

                case 45:

                    parents.push(current);
                    current = new TObject(new TSourceTarget(), tag);
                    break;

                case 101:

                    // Only an item that is current is marked; elsewhere the tag has no effect.
                    if (current != null && current.value.getClass().isAssignableFrom(TItem.class)) {

                        ((TItem) current.value).hasMoreData = true;
                    }
                    break;

                // Assumes the current holder is a TMetaInf; the markedFinal it sets is copied onto
                // commands of tags 1 and 29 when the meta closes.
                case 108:

                    ((TMetaInf) current.value).markedFinal = true;
                    break;

                case 109: // Property node

                    // A property element starts a BDevInfPropertyReader unless a BDevInfReader
                    // (tag 70) is current; a property nested in an open property reuses the same
                    // reader and only gets another startTag.
                    if (current != null && current.tag != 70) {
                        
                        if (current.tag != 109) {
                            
                            parents.push(current);
                            // The enclosing holder is pushed so that closing tag 12 can hand it
                            // the collected properties.
                            current = new TObject(new BDevInfPropertyReader(), tag);
                        }
                        
                        ((BDevInfPropertyReader) current.value).startTag(tag);
                        break;
                    }
                    // otherwise handled like any other tag below

                default:

                    // Tags without their own case go to a current BDevInfReader or
                    // BDevInfPropertyReader and are otherwise ignored, though currentTag is still
                    // set below so that text under them can match in applyText.
                    if (current != null) {

                        if (current.tag == 70) {

                            ((BDevInfReader) current.value).startTag(tag);
                        } else if (current.tag == 109) {

                            ((BDevInfPropertyReader) current.value).startTag(tag);
                        }
                    }
                    break;

                case 119:

                    // Tags 119 and 120 open parent-target holders, which are attached only to
                    // items on close.
                    parents.push(current);
                    current = new TObject(new TSourceTarget(), tag);
                    break;

                case 120:

                    parents.push(current);
                    current = new TObject(new TSourceTarget(), tag);
                    break;

                case 121:

                    if (current != null && current.value.getClass().isAssignableFrom(TStartSync.class)) {

                        syncHandler.handleStartSync((TStartSync) current.value);
                        startSyncHandled = true;
                    }

                    current = new TObject(new TSyncCmd(14), tag);
                    break;
            }

            // Every recognised opening tag becomes currentTag, which applyText uses to pick the
            // field for the next text.
            currentTag = tag;
            if (tag == 12) {
                
                inDataElement = true;
            } else if (tag == 17) {

            	inItemElement = true;
            }
        }

        // Null for every tag except a data element whose item target matches.
        return stream;
    }

    /**
     * Finishes the holder for the closing tag, then either attaches it to the parent popped from
     * the stack or hands it to syncHandler, and finally clears currentTag.
     */
    @Override
    public final void closeStream(int codePage, int token)
    throws IOException {

        final int tag = SYNCMLENUM.TagTable.getTag(codePage, token);

        if (tag != 0) {

            switch (tag) {

                // Closing a command turns its collected items into an array and fills each item's
                // missing meta type and format from the command-level meta, so item meta takes
                // priority. Example: with command meta type "text/plain", an item with no meta
                // gets a new TMetaInf of type "text/plain", while an item with its own type keeps
                // it.
                case 1:
                case 13:
                case 29:
                case 121:

                    final int size = current.values.size();
                    ((TSyncCmd) current.value).items = new TItem[size];

                    for (int i = 0; i < size; i++) {

                        ((TSyncCmd) current.value).items[i] = (TItem) current.values.get(i);

                        // Defaults are applied here, not when items close, so they hold whether
                        // the command meta closes before or after its items.
                        if (((TSyncCmd) current.value).items[i].metaInf == null) {

                            ((TSyncCmd) current.value).items[i].metaInf = new TMetaInf();
                        }

                        if (((TSyncCmd) current.value).items[i].metaInf.type == null) {

                            ((TSyncCmd) current.value).items[i].metaInf.type = ((TSyncCmd) current.value).metaType;
                        }

                        if (((TSyncCmd) current.value).items[i].metaInf.format == null) {

                            ((TSyncCmd) current.value).items[i].metaInf.format = ((TSyncCmd) current.value).metaFormat;
                        }
                    }

                    current.values.clear();

                    // After delivery no holder is current until the next top-level tag opens.
                    syncHandler.handleSyncCmd((TSyncCmd) current.value);
                    current = null;
                    break;

                // toArray fills the presized array, and every collected value must be a TItem or
                // toArray throws ArrayStoreException.
                case 2:

                    ((TAlert) current.value).items = new TItem[current.values.size()];
                    current.values.toArray(((TAlert) current.value).items);
                    current.values.clear();

                    syncHandler.handleAlert((TAlert) current.value);
                    current = null;
                    break;

                // The credential is attached only when the popped holder is a TSyncHeader (tag
                // 42); under any other holder that parent is popped and current still refers to
                // the credential.
                case 11:

                    final TObject inCredential = parents.pop();

                    switch (inCredential.tag) {

                        case 42:

                            ((TSyncHeader) inCredential.value).credentials = (TCredential) current.value;
                            current = inCredential;
                            break;
                    }
                    break;

                // Ends an embedded BDevInfReader or BDevInfPropertyReader that is current and
                // restores the holder beneath it; with any other holder current nothing changes
                // here.
                case 12:

                    if (current.tag == 70) {

                        current = parents.pop();
                    } else if (current.tag == 109) {
                        
                    	final TObject inProperty = parents.pop();
                    	
                        // Collected properties go only to an item, but the popped holder becomes
                        // current either way.
                        if (inProperty.value.getClass().isAssignableFrom(TItem.class)) {

                        	((TItem) inProperty.value).properties = ((BDevInfPropertyReader) current.value).getProperties();
                        }
                        
                        current = inProperty;
                    }
                    break;

                case 16:

                    final int getSize = current.values.size();
                    ((TGet) current.value).items = new TItem[getSize];

                    for (int i = 0; i < getSize; i++) {

                        ((TGet) current.value).items[i] = (TItem) current.values.get(i);
                    }

                    current.values.clear();

                    syncHandler.handleGet((TGet) current.value);
                    current = null;
                    break;

                // A closed item is added to the collected values of its command, alert, get,
                // results or status holder, which turns them into an array when it closes.
                case 17:

                    // For a parent tag without a case below, the parent is popped and the item
                    // stays current.
                    final TObject inItem = parents.pop();

                    switch (inItem.tag) {

                        case 1:
                        case 13:
                        case 29:
                        case 121:

                            inItem.values.add(current.value);
                            current = inItem;
                            break;

                        case 2:

                            inItem.values.add(current.value);
                            current = inItem;
                            break;

                        case 16:

                            inItem.values.add(current.value);
                            current = inItem;
                            break;

                        // A put keeps no item list: it stores the item's targetTarget as its own
                        // sourceTarget and decodes the item data straight into its devInf with a
                        // BDevInfReader.
                        case 28:

                            ((TPut) inItem.value).sourceTarget = ((TItem) current.value).targetTarget;

                            // Without item data the put's devInf is left unchanged.
                            if (((TItem) current.value).data != null) {

                                final BDevInfReader devInfReader = new BDevInfReader(((TPut) inItem.value).devInf);
                                devInfReader.parse(((TItem) current.value).data, ((TItem) current.value).data.length);
                            }
                            current = inItem;
                            break;

                        case 31:

                            inItem.values.add(current.value);
                            current = inItem;
                            break;

                        case 39:

                            inItem.values.add(current.value);
                            current = inItem;
                            break;
                    }
                    break;

                // Map items are copied into an array, but the map is not delivered here and stays
                // current.
                case 21:

                    final int mapSize = current.values.size();
                    ((TMap) current.value).mapItems = new TMapItem[mapSize];

                    for (int i = 0; i < mapSize; i++) {

                        ((TMap) current.value).mapItems[i] = (TMapItem) current.values.get(i);
                    }
                    current.values.clear();
                    break;

                case 22:

                    // Map items are collected the same way items are, for the enclosing map.
                    final TObject inMapItem = parents.pop();
                    inMapItem.values.add(current.value);
                    current = inMapItem;
                    break;

                // Meta values are kept as strings while reading and converted here; each parent
                // tag takes only the fields listed for it.
                case 23:

                    final TObject inMetaInf = parents.pop();

                    switch (inMetaInf.tag) {

                        case 1:
                        case 29:

                            ((TSyncCmd) inMetaInf.value).metaType = ((TMetaInf) current.value).type;
                            ((TSyncCmd) inMetaInf.value).metaFormat = ((TMetaInf) current.value).format;
                            ((TSyncCmd) inMetaInf.value).markedFinal = ((TMetaInf) current.value).markedFinal;

                            // Integer.parseInt throws NumberFormatException on non-numeric size
                            // text, and the exception propagates out of closeStream.
                            if (((TMetaInf) current.value).size != null) {

                                ((TSyncCmd) inMetaInf.value).size = Integer.parseInt(((TMetaInf) current.value).size);
                            }

                            if (((TMetaInf) current.value).maxSize != null) {

                                ((TSyncCmd) inMetaInf.value).maxSize = Integer.parseInt(((TMetaInf) current.value).maxSize);
                            }
                            break;

                        // The credential takes its username from the meta type text and its
                        // password from the meta password.
                        case 11:

                            ((TCredential) inMetaInf.value).username = ((TMetaInf) current.value).type;
                            ((TCredential) inMetaInf.value).password = ((TMetaInf) current.value).password;
                            break;

                        case 13:
                        case 121:

                            ((TSyncCmd) inMetaInf.value).metaType = ((TMetaInf) current.value).type;
                            ((TSyncCmd) inMetaInf.value).metaFormat = ((TMetaInf) current.value).format;
                            break;
                            
                        // A get stores the meta type as its targetUri.
                        case 16:

                            ((TGet) inMetaInf.value).targetUri = ((TMetaInf) current.value).type;
                            break;

                        case 17:

                            ((TItem) inMetaInf.value).metaInf = (TMetaInf) current.value;
                            break;

                        case 28:

                            ((TPut) inMetaInf.value).putType = ((TMetaInf) current.value).type;
                            break;

                        case 31:

                            ((TResults) inMetaInf.value).metaInfo = (TMetaInf) current.value;
                            break;

                        case 39:

                        	((TStatus) inMetaInf.value).chal = (TMetaInf) current.value;
                        	break;
                            
                        // A start-sync reads maxMsgSize and takes its maximum object size from the
                        // meta size field.
                        case 40:

                            if (((TMetaInf) current.value).maxMsgSize != null) {

                                ((TStartSync) inMetaInf.value).maxMsgSize = Integer.parseInt(((TMetaInf) current.value).maxMsgSize);
                            }
                            
                            if (((TMetaInf) current.value).size != null) {

                                ((TStartSync) inMetaInf.value).maxObjSize = Integer.parseInt(((TMetaInf) current.value).size);
                            }
                            break;

                        // Replaces any msgId already set from tag 24 text in the header.
                        case 42:

                            if (((TMetaInf) current.value).msgId != null) {

                                ((TSyncHeader) inMetaInf.value).msgId = Integer.parseInt(((TMetaInf) current.value).msgId);
                            }
                            break;
                    }

                    // The parent is restored whatever its tag, so meta under a parent with no case
                    // is dropped.
                    current = inMetaInf;
                    break;

                // Opening tag 26 goes through the default branch; its closing sets a response or
                // more-data flag on the current holder, chosen by that holder's tag.
                case 26:

                    if (current != null) {

                        switch (current.tag) {

                            case 2:

                                ((TAlert) current.value).requiresResponse = true;
                                break;

                            case 16:

                                ((TGet) current.value).noResponse = true;
                                break;

                            case 28:

                                ((TPut) current.value).hasMoreData = true;
                                break;

                            case 31:

                                ((TResults) current.value).hasMoreData = true;
                                break;

                            case 40:

                                ((TStartSync) current.value).noResponse = true;
                                break;

                            case 42:

                                ((TSyncHeader) current.value).noResp = true;
                                break;
                        }
                    }

                    break;

                // A put is delivered as it stands; its item was already applied when the item
                // closed.
                case 28:

                    syncHandler.handlePut((TPut) current.value);
                    current = null;
                    break;

                // Every item gets device-info decoding when either the results meta type or the
                // first item's meta type equals application/vnd.syncml-devinf+wbxml; items[0] is
                // already filled on each pass, so the first item decides for all of them.
                case 31:

                    final int resultsItems = current.values.size();
                    ((TResults) current.value).items = new TItem[resultsItems];

                    for (int i = 0; i < resultsItems; i++) {

                        ((TResults) current.value).items[i] = (TItem) current.values.get(i);

                        if ((((TResults) current.value).metaInfo != null && ((TResults) current.value).metaInfo.type != null && ((TResults) current.value).metaInfo.type
                                .equals("application/vnd.syncml-devinf+wbxml")) ||
                                (((TResults) current.value).items != null && ((TResults) current.value).items.length > 0 && ((TResults) current.value).items[0] != null && ((TResults) current.value).items[0].metaInf != null &&
                                ((TResults) current.value).items[0].metaInf.type != null && ((TResults) current.value).items[0].metaInf.type
                        .equals("application/vnd.syncml-devinf+wbxml"))) {

                            // Items without data keep a null devInf.
                            if (((TResults) current.value).items[i].data != null) {

                                ((TResults) current.value).items[i].devInf = new TDevInf();
                                final BDevInfReader devInfReader = new BDevInfReader(((TResults) current.value).items[i].devInf);
                                devInfReader.parse(((TResults) current.value).items[i].data, ((TResults) current.value).items[i].data.length);
                            }
                        }
                    }

                    current.values.clear();

                    syncHandler.handleResults((TResults) current.value);
                    current = null;
                    break;

                // Closing tag 37 stores its TSourceTarget as targetTarget of an item, map or map
                // item, but as sourceTarget of a start-sync or header; tag 45 below does the
                // opposite.
                case 37:

                    final TObject inTarget = parents.pop();

                    switch (inTarget.tag) {

                        case 17:

                            ((TItem) inTarget.value).targetTarget = (TSourceTarget) current.value;
                            current = inTarget;
                            break;

                        case 21:

                            ((TMap) inTarget.value).targetTarget = (TSourceTarget) current.value;
                            current = inTarget;
                            break;

                        case 22:

                            ((TMapItem) inTarget.value).targetTarget = (TSourceTarget) current.value;
                            current = inTarget;
                            break;

                        case 40:

                            ((TStartSync) inTarget.value).sourceTarget = (TSourceTarget) current.value;
                            current = inTarget;
                            break;

                        case 42:

                            ((TSyncHeader) inTarget.value).sourceTarget = (TSourceTarget) current.value;
                            current = inTarget;
                            break;
                    }
                    break;

                case 39:

                    ((TStatus) current.value).items = new TItem[current.values.size()];
                    current.values.toArray(((TStatus) current.value).items);
                    current.values.clear();

                    syncHandler.handleStatus((TStatus) current.value);
                    current = null;
                    break;

                // A start-sync with no commands is delivered here; one already sent when its first
                // command opened is not sent again, and handleEnd follows in both cases.
                case 40:

                    if (!startSyncHandled) {

                        syncHandler.handleStartSync((TStartSync) current.value);
                    }

                    syncHandler.handleEnd();
                    current = null;
                    break;

                // Reports whether any tag 15 appeared since the last header opened.
                case 41:

                    syncHandler.handleSyncEnd(hasMoreData);
                    break;

                case 42:

                    syncHandler.handleSyncHeader((TSyncHeader) current.value);
                    current = null;
                    break;

                case 45:

                    final TObject inSource = parents.pop();

                    switch (inSource.tag) {

                        case 17:

                            ((TItem) inSource.value).sourceTarget = (TSourceTarget) current.value;
                            current = inSource;
                            break;

                        case 21:

                            ((TMap) inSource.value).sourceTarget = (TSourceTarget) current.value;
                            current = inSource;
                            break;

                        case 22:

                            ((TMapItem) inSource.value).sourceTarget = (TSourceTarget) current.value;
                            current = inSource;
                            break;

                        case 40:

                            ((TStartSync) inSource.value).targetTarget = (TSourceTarget) current.value;
                            current = inSource;
                            break;

                        case 42:

                            ((TSyncHeader) inSource.value).targetTarget = (TSourceTarget) current.value;
                            current = inSource;
                            break;
                    }
                    break;

                // Parent targets are kept only for items; under another holder the parent is
                // popped and the target stays current.
                case 119:

                    final TObject inTargetParent = parents.pop();

                    switch (inTargetParent.tag) {

                        case 17:

                            ((TItem) inTargetParent.value).targetParentTarget = (TSourceTarget) current.value;
                            current = inTargetParent;
                            break;
                    }

                    break;

                case 120:

                    final TObject inSourceParent = parents.pop();

                    switch (inSourceParent.tag) {

                        case 17:

                            ((TItem) inSourceParent.value).sourceParentTarget = (TSourceTarget) current.value;
                            current = inSourceParent;
                            break;
                    }
                    break;

                // Closing tags without their own case end the matching element inside a current
                // BDevInfReader or BDevInfPropertyReader.
                default:

                    if (current != null) {

                        if (current.tag == 70) {

                            ((BDevInfReader) current.value).endTag(tag);
                        } else if (current.tag == 109) {

                            ((BDevInfPropertyReader) current.value).endTag(tag);
                        }
                    }
            }

            // With currentTag cleared, text after a closing tag and before the next opening one
            // matches no field in applyText.
            currentTag = 0;
            if (tag == 12) {
                
                inDataElement = false;
            } else if (tag == 17) {
            	
            	inItemElement = false;
            }
        }
    }

    /**
     * Null or empty text is ignored, and the method always returns false.
     */
    @Override
    public final boolean handleText(String text)
    throws IOException {

        if (text != null && text.length() > 0) {

            applyText(text);
        }

        return false;
    }

    /**
     * Opaque bytes inside an item's data element are kept as bytes or passed to an embedded
     * reader; anywhere else they become a string in the platform default charset and are handled
     * as text.
     */
    @Override
    public final void writeData(byte[] data)
    throws IOException {

        if (data != null && data.length > 0) {

            if (inItemElement && inDataElement) {
            	
	            // When both flags are set but the current holder is neither an item nor an
	            // embedded reader, the bytes are dropped.
	            switch (current.tag) {
	
	                case 17:
	
	                    // The bytes are stored unconverted, so binary item content is kept intact.
	                    applyBytes(data);
	                    break;
	
	                case 70:
	
	                    ((BDevInfReader) current.value).readText(new String(data));
	                    break;
	                    
	                case 109:
	                	
	                	((BDevInfPropertyReader) current.value).readText(new String(data));
	                	break;
	
	                default:
	                    break;
	            }
            } else {

                applyText(new String(data));
            }
        }
    }

    /**
     * Text is routed by two keys: the current holder's tag selects the object and currentTag
     * selects the field, so one tag number can mean different fields, as tag 8 gives an alert its
     * alertCode but gives other holders their cmdId.
     */
    private void applyText(String text) {

        if (current != null) {

            switch (current.tag) {

                case 1:
                case 13:
                case 29:
                case 121:

                    switch (currentTag) {

                        // Integer.parseInt throws NumberFormatException on non-numeric text, and
                        // every numeric field in this method behaves the same way.
                        case 8:

                            ((TSyncCmd) current.value).cmdId = Integer.parseInt(text);
                            break;
                    }
                    break;

                case 2:

                    switch (currentTag) {

                        case 8:

                            ((TAlert) current.value).alertCode = Integer.parseInt(text);
                            break;

                        case 12:

                            ((TAlert) current.value).alertDataType = Integer.parseInt(text);
                            break;
                    }
                    break;

                case 11:

                    switch (currentTag) {

                        case 12:

                            ((TCredential) current.value).authScheme = text;
                            break;
                    }
                    break;

                case 16:

                    switch (currentTag) {

                        case 8:

                            ((TGet) current.value).cmdId = Integer.parseInt(text);
                            break;
                    }
                    break;

                // Item text is stored as bytes in the platform default charset, and only when it
                // falls under tag 12.
                case 17:

                    applyBytes(text.getBytes());
                    break;

                case 21:

                    switch (currentTag) {

                        case 8:

                            ((TMap) current.value).itemCount = Integer.parseInt(text);
                            break;
                    }
                    break;

                // Meta fields stay strings here; the numeric ones are parsed when the meta closes.
                case 23:

                    switch (currentTag) {

                        case 50:

                            ((TMetaInf) current.value).maxSize = text;
                            break;

                        case 51:

                            ((TMetaInf) current.value).password = text;
                            break;

                        case 54:

                            ((TMetaInf) current.value).lastAnchor = text;
                            break;

                        case 56:

                            ((TMetaInf) current.value).msgId = text;
                            break;

                        case 59:

                            ((TMetaInf) current.value).nextAnchor = text;
                            break;

                        case 60:

                            ((TMetaInf) current.value).version = text;
                            break;

                        case 62:

                            ((TMetaInf) current.value).size = text;
                            break;

                        case 63:

                            ((TMetaInf) current.value).type = text;
                            break;

                        case 64:

                            ((TMetaInf) current.value).format = text;
                            break;

                        case 102:

                            ((TMetaInf) current.value).maxMsgSize = text;
                            break;
                    }

                    break;

                case 28:

                    switch (currentTag) {

                        case 8:

                            ((TPut) current.value).cmdId = Integer.parseInt(text);
                            break;

                    }
                    break;

                case 31:

                    switch (currentTag) {

                        case 8:

                            ((TResults) current.value).cmdId = Integer.parseInt(text);
                            break;

                        // In results tag 9 sets statusCode, while in a status the same tag sets
                        // cmdRef.
                        case 9:

                            ((TResults) current.value).statusCode = Integer.parseInt(text);
                            break;

                        case 25:

                            ((TResults) current.value).msgRef = Integer.parseInt(text);
                            break;

                        case 46:

                            ((TResults) current.value).cmdRef = text;
                            break;
                    }
                    break;

                // All four source and target holder tags share the same field layout.
                case 37:
                case 45:
                case 119:
                case 120:

                    switch (currentTag) {

                        case 19:

                            ((TSourceTarget) current.value).locName = text;
                            break;

                        case 20:

                            ((TSourceTarget) current.value).locUri = text;
                            break;
                    }
                    break;

                case 39:

                    switch (currentTag) {

                        // The field holds whatever PARSERENUM.SyncCmd.fromName returns for the
                        // command name.
                        case 7:

                            ((TStatus) current.value).cmd = PARSERENUM.SyncCmd.fromName(text);
                            break;

                        case 8:

                            ((TStatus) current.value).cmdId = Integer.parseInt(text);
                            break;

                        case 9:

                            ((TStatus) current.value).cmdRef = Integer.parseInt(text);
                            break;

                        case 12:

                            ((TStatus) current.value).code = Integer.parseInt(text);
                            break;

                        case 25:

                            ((TStatus) current.value).msgRef = Integer.parseInt(text);
                            break;

                        case 38:

                            ((TStatus) current.value).sourceRef = text;
                            break;

                        case 46:

                            ((TStatus) current.value).targetRef = text;
                            break;
                    }
                    break;

                case 40:

                    switch (currentTag) {

                        case 8:

                            ((TStartSync) current.value).cmdId = Integer.parseInt(text);
                            break;

                        case 100:

                            ((TStartSync) current.value).numberOfChanges = Integer.parseInt(text);
                            break;
                    }
                    break;

                case 42:

                    switch (currentTag) {

                        // This msgId can be replaced later when a meta under the header closes
                        // with its own msgId.
                        case 24:

                            ((TSyncHeader) current.value).msgId = Integer.parseInt(text);
                            break;

                        case 30:

                            ((TSyncHeader) current.value).respUri = text;
                            break;

                        case 35:

                            ((TSyncHeader) current.value).sessionId = text;
                            break;

                        case 47:

                            ((TSyncHeader) current.value).verDTD = text;
                            break;

                        case 48:

                            ((TSyncHeader) current.value).verProto = text;
                            break;
                    }
                    break;

                // Embedded readers receive every text chunk, whatever currentTag is.
                case 70:

                    ((BDevInfReader) current.value).readText(text);
                    break;
                    
                case 109: // Property

                	((BDevInfPropertyReader) current.value).readText(text);
                	break;
            }
        }
    }

    /**
     * Stores item data only while currentTag is 12, and each call replaces earlier data instead of
     * appending, so content split over several chunks keeps only the last one; both callers reach
     * here only with an item current, which the cast relies on.
     */
    private void applyBytes(byte[] data) {

        switch (currentTag) {

            case 12:

                ((TItem) current.value).data = data;
                break;
        }
    }
}
