/*
 * Builds a SyncML message in WBXML form by appending tags to one shared WbXmlWriter, which callers
 * then read back through getBytes and getLength. writeSyncHeader leaves the body tag 41 open, and
 * writeSyncFooter closes it together with the outer tag 43, so the two must bracket every command
 * call. The command writers share the private helpers writeItem, writeMetaInf and
 * writeSourceTarget, which skip null parts so that optional fields produce no output. The
 * size-checked commands first compare an estimate against getFreeSpaceBase, which depends on
 * setMaxSize. If the estimate is larger they throw SyncParserException before writing anything.
 */
package com.vallevel.sync.client.engine.parser;

import java.io.OutputStream;

public class BSyncMLWriter
{

    /**
     * The single encoder that every write method appends to; getLength and both free-space methods
     * read its byte count.
     */
    protected WbXmlWriter writer;
    /**
     * Message size limit for the free-space methods. It stays 0 until setMaxSize is called, which
     * makes both free-space results negative, so writeSyncCmd, writeReplaceCmd and writeDeleteCmd
     * throw, and writeResults throws on its first item.
     */
    protected int maxSize;

    public BSyncMLWriter()
    {
        writer = new WbXmlWriter();
    }

    public BSyncMLWriter(int i)
    {
        writer = new WbXmlWriter(i);
    }

    public final void setMaxSize(int i)
    {
        maxSize = i;
    }

    public final void writeTo(OutputStream outputstream)
    {
        writer.setOutput(null);
    }

    public final byte[] getBytes()
    {
        return writer.takeBytes();
    }

    public final int getLength()
    {
        return writer.getByteCount();
    }

    /**
     * Space left for the caller: maxSize minus the bytes already written minus reserves of 80 and
     * 90. For example, maxSize 1000 with 300 bytes written gives 530; the result can go negative.
     */
    public final int getFreeSpace()
    {
        return maxSize - writer.getByteCount() - 80 - 90;
    }

    /**
     * Same as getFreeSpace without the 90 reserve, so the numbers above give 620; the command
     * writers check their estimates against this value.
     */
    private int getFreeSpaceBase()
    {
        return maxSize - writer.getByteCount() - 80;
    }

    /**
     * Writes a target block under tag i: its URI and name strings, then an optional filter block.
     * A null argument writes nothing, not even tag i, because the break leaves label0 before
     * openTag.
     */
    private void writeSourceTarget(int i, TSourceTarget tsourcetarget)
    {
label0:
        {
label1:
            {
                if(tsourcetarget == null)
                    break label0;
                writer.openTag(i);
                if(tsourcetarget.locUri != null)
                    writer.writeStringTag(20, tsourcetarget.locUri);
                if(tsourcetarget.locName != null)
                    writer.writeStringTag(19, tsourcetarget.locName);
                TFilter tfilter = tsourcetarget.filter;
                // A missing filter jumps straight to closing tag i, skipping the filter block and
                // its closing tag 106.
                if(tfilter == null)
                    break label1;
                writer.openTag(106);
                if(tfilter.filterName != null)
                {
                    // The filter name travels as the type field of a one-off meta block written
                    // inside the filter.
                    TMetaInf tmetainf = new TMetaInf();
                    tmetainf.type = tfilter.filterName;
                    writeMetaInf(tmetainf);
                }
                if(tfilter.filterField != null)
                    writer.writeStringTag(122, tfilter.filterField);
                // An empty filter value is treated like null and produces no tag 107. The value
                // becomes item data through String.getBytes, so its bytes follow the platform
                // default charset.
                if(tfilter.filterValue != null && tfilter.filterValue.length() > 0)
                {
                    writer.openTag(107);
                    TItem titem = new TItem();
                    if(tfilter.filterType != null && tfilter.filterType.length() > 0)
                    {
                        titem.metaInf = new TMetaInf();
                        titem.metaInf.type = tfilter.filterType;
                    }
                    if(tfilter.filterValue != null && tfilter.filterValue.length() > 0)
                        titem.data = tfilter.filterValue.getBytes();
                    writeItem(titem);
                    writer.closeTag(107);
                }
                // Properties are handed to the item rather than encoded here; writeItem turns them
                // into the item's data with BDevInfPropertyWriter.
                if(tfilter.properties != null && tfilter.properties.length > 0)
                {
                    writer.openTag(123);
                    TItem propertiesItem = new TItem();
                    if(tfilter.filterFormat != null && tfilter.filterFormat.length() > 0)
                    {
                        propertiesItem.metaInf = new TMetaInf();
                        propertiesItem.metaInf.type = tfilter.filterFormat;
                    }
                    if(tfilter.properties != null && tfilter.properties.length > 0)
                        propertiesItem.properties = tfilter.properties;
                    writeItem(propertiesItem);
                    writer.closeTag(123);
                }
                writer.closeTag(106);
            }
            writer.closeTag(i);
        }
    }

    /**
     * Writes a meta block under tag 23, taking each field in a fixed order and only when it is
     * non-null; a null block writes nothing. Callers build short-lived TMetaInf objects just to
     * reuse this encoding.
     */
    private void writeMetaInf(TMetaInf tmetainf)
    {
label0:
        {
            if(tmetainf == null)
                break label0;
            writer.openTag(23);
            if(tmetainf.maxMsgSize != null)
                writer.writeAttribute(1, true, 56, tmetainf.maxMsgSize);
            if(tmetainf.maxObjSize != null)
                writer.writeAttribute(1, true, 102, tmetainf.maxObjSize);
            if(tmetainf.type != null)
                writer.writeAttribute(1, true, 63, tmetainf.type);
            if(tmetainf.format != null)
                writer.writeAttribute(1, true, 51, tmetainf.format);
            if(tmetainf.version != null)
                writer.writeAttribute(1, true, 64, tmetainf.version);
            if(tmetainf.size != null)
                writer.writeAttribute(1, true, 62, tmetainf.size);
            if(tmetainf.emi != null)
                writer.writeAttribute(1, true, 50, tmetainf.emi);
            if(tmetainf.nextNonce != null)
                writer.writeAttribute(1, true, 60, tmetainf.nextNonce);
            // The anchor group opens when either anchor is set, and inside it lastAnchor comes
            // before nextAnchor.
            if(tmetainf.nextAnchor != null || tmetainf.lastAnchor != null)
            {
                writer.writeOpenTag(1, true, 49);
                if(tmetainf.lastAnchor != null)
                    writer.writeAttribute(1, false, 54, tmetainf.lastAnchor);
                if(tmetainf.nextAnchor != null)
                    writer.writeAttribute(1, false, 59, tmetainf.nextAnchor);
                writer.writeEnd();
            }
            // fieldLevel is a flag, so it becomes an empty tag 108 with no value.
            if(tmetainf.fieldLevel)
                writer.writeEmptyTag(1, true, 108);
            writer.closeTag(23);
        }
    }

    /**
     * A null array writes nothing, and writeItem skips null entries inside it.
     */
    private void writeItems(TItem atitem[])
    {
label0:
        {
            if(atitem == null)
                break label0;
            for(int i = 0; i < atitem.length; i++)
                writeItem(atitem[i]);

        }
    }

    /**
     * Writes one item under tag 17: up to four target blocks, then meta, then a payload taken from
     * altMetaInf, data or encoder in that order of priority. A null item writes nothing.
     */
    private void writeItem(TItem titem)
    {
label0:
        {
            if(titem == null)
                break label0;
            writer.openTag(17);
            if(titem.sourceTarget != null)
                writeSourceTarget(45, titem.sourceTarget);
            if(titem.sourceParentTarget != null)
                writeSourceTarget(120, titem.sourceParentTarget);
            if(titem.targetTarget != null)
                writeSourceTarget(37, titem.targetTarget);
            if(titem.targetParentTarget != null)
                writeSourceTarget(119, titem.targetParentTarget);
            // devInf wins over properties. Whichever is present is encoded by its own writer and
            // stored into titem.data, which replaces any data the caller set and changes the
            // caller's object.
            if(titem.devInf != null)
            {
                BDevInfWriter bdevinfwriter = new BDevInfWriter();
                bdevinfwriter.writeDevInf(titem.devInf);
                titem.data = bdevinfwriter.getBytes();
            } else
            if(titem.properties != null)
            {
                BDevInfPropertyWriter bdevinfpropertywriter = new BDevInfPropertyWriter();
                bdevinfpropertywriter.writeProperties(titem.properties);
                titem.data = bdevinfpropertywriter.getBytes();
            }
            if(titem.metaInf != null)
                writeMetaInf(titem.metaInf);
            // When altMetaInf is set, titem.data is not written even if present. Tag 12 then holds
            // only an anchor group, and that group appears only when nextAnchor is set.
            if(titem.altMetaInf != null)
            {
                TMetaInf tmetainf = titem.altMetaInf;
                if(tmetainf != null)
                {
                    writer.openTag(12);
                    if(tmetainf.nextAnchor != null)
                    {
                        writer.writeOpenTag(1, true, 49);
                        if(tmetainf.lastAnchor != null)
                            writer.writeAttribute(1, false, 54, tmetainf.lastAnchor);
                        writer.writeAttribute(1, false, 59, tmetainf.nextAnchor);
                        writer.writeEnd();
                    }
                    writer.closeTag(12);
                }
            } else
            if(titem.data != null)
                writer.writeOpaqueTag(12, titem.data);
            else
            if(titem.encoder != null)
            {
                // Without data, the encoder contributes only its getPosition value as an opaque
                // integer, not its content.
                writer.openTag(12);
                writer.writeOpaqueInt(titem.encoder.getPosition());
                writer.closeTag(12);
            }
            // hasMoreData adds empty tag 101 after the payload, before the item closes.
            if(titem.hasMoreData)
                writer.writeEmptyTagById(101);
            writer.closeTag(17);
        }
    }

    /**
     * Calls startTag with the flag, then writes the header fields inside tags 43 and 42;
     * tsyncheader must not be null.
     */
    public final void writeSyncHeader(TSyncHeader tsyncheader, boolean flag)
    {
        writer.startTag(0, 4609, flag);
        writer.openTag(43);
        writer.openTag(42);
        if(tsyncheader.verDTD != null)
            writer.writeStringTag(47, tsyncheader.verDTD);
        if(tsyncheader.verProto != null)
            writer.writeStringTag(48, tsyncheader.verProto);
        if(tsyncheader.sessionId != null)
            writer.writeStringTag(35, tsyncheader.sessionId);
        // respMsgId is written even when it is 0, unlike the optional string fields above.
        writer.writeStringTag(24, Integer.toString(tsyncheader.respMsgId));
        // tsyncheader.sourceTarget goes under tag 37 and targetTarget under tag 45; each is
        // skipped when null.
        writeSourceTarget(37, tsyncheader.sourceTarget);
        writeSourceTarget(45, tsyncheader.targetTarget);
        if(tsyncheader.respUri != null && tsyncheader.respUri.length() > 0)
            writer.writeStringTag(30, tsyncheader.respUri);
        TMetaInf tmetainf = new TMetaInf();
        // The meta block is only written when at least one size limit is set
        boolean noSizeLimit = true;
        // For example, msgId 0 with maxMsgSize 4000 gives a meta block holding only maxObjSize
        // "4000".
        if(tsyncheader.msgId > 0)
        {
            tmetainf.maxMsgSize = Integer.toString(tsyncheader.msgId);
            noSizeLimit = false;
        }
        if(tsyncheader.maxMsgSize > 0)
        {
            tmetainf.maxObjSize = Integer.toString(tsyncheader.maxMsgSize);
            noSizeLimit = false;
        }
        writeMetaInf(noSizeLimit ? null : tmetainf);
        // The credential's username and password are carried in the type and format fields of a
        // meta block inside tag 11, followed by authScheme when it is set.
        if(tsyncheader.credentials != null)
        {
            writer.openTag(11);
            TCredential tcredential = tsyncheader.credentials;
            TMetaInf credentialMetaInf = new TMetaInf();
            credentialMetaInf.type = tcredential.username;
            credentialMetaInf.format = tcredential.password;
            writeMetaInf(credentialMetaInf);
            if(tsyncheader.credentials.authScheme != null)
                writer.writeStringTag(12, tsyncheader.credentials.authScheme);
            writer.closeTag(11);
        }
        writer.closeTag(42);
        writer.openTag(41);
    }

    /**
     * A true flag adds empty tag 15 inside the body just before the body closes.
     */
    public final void writeSyncFooter(boolean flag)
    {
        if(flag)
            writer.writeEmptyTagById(15);
        writer.closeTag(41);
        writer.closeTag(43);
    }

    /**
     * Opens tag 40 and leaves it open, so commands can be written inside it until endStartSync
     * closes it.
     */
    public final void writeStartSync(TStartSync tstartsync)
    {
        writer.openTag(40);
        writer.writeStringTag(8, Integer.toString(tstartsync.sessionDepth));
        if(tstartsync.noResponse)
            writer.writeEmptyTagById(26);
        writeSourceTarget(45, tstartsync.targetTarget);
        writeSourceTarget(37, tstartsync.sourceTarget);
        TMetaInf tmetainf = null;
        // A meta block appears only for a positive maxMsgSize, and the mode tag only for a
        // non-negative syncMode, so -1 omits it.
        if(tstartsync.maxMsgSize > 0)
        {
            tmetainf = new TMetaInf();
            tmetainf.maxObjSize = Integer.toString(tstartsync.maxMsgSize);
        }
        writeMetaInf(tmetainf);
        if(tstartsync.syncMode >= 0)
            writer.writeStringTag(100, Integer.toString(tstartsync.syncMode));
    }

    public final void endStartSync()
    {
        writer.closeTag(40);
    }

    /**
     * Writes exactly one item: the caller's first item when it is present and non-null, otherwise
     * one built from the alert's fields. Any further entries of items are ignored.
     */
    public final void writeAlert(TAlert talert)
    {
        writer.writeOpenTag(0, true, 2);
        writer.writeStringTag(8, Integer.toString(talert.alertCode));
        writer.writeStringTag(12, Integer.toString(talert.alertDataType));
        TItem titem;
        if(talert.items != null && talert.items.length > 0 && talert.items[0] != null)
        {
            titem = talert.items[0];
        } else
        {
            // In the built item, sourceSpec fills the target slot and targetSpec the source slot,
            // so writeItem emits sourceSpec under tag 37 and targetSpec under tag 45.
            titem = new TItem();
            titem.targetTarget = talert.sourceSpec;
            titem.sourceTarget = talert.targetSpec;
            if(talert.alertMetaType != null || talert.displayName != null || talert.alertLevel > 0)
            {
                // alertMetaType and displayName reuse the anchor fields, so writeMetaInf emits
                // them inside its anchor group.
                titem.metaInf = new TMetaInf();
                titem.metaInf.lastAnchor = talert.alertMetaType;
                titem.metaInf.nextAnchor = talert.displayName;
            }
            // This dereferences metaInf, which is created above whenever alertLevel is positive.
            if(talert.alertLevel > 0)
                titem.metaInf.maxObjSize = Integer.toString(talert.alertLevel);
        }
        writeItem(titem);
        writer.closeTag(2);
    }

    /**
     * Writes the status fields in a fixed order. cmd is written by name through SyncCmd.toName, so
     * an unlisted code appears as "Unknown".
     */
    public final void writeStatus(TStatus tstatus)
        throws SyncParserException
    {
        writer.openTag(39);
        writer.writeStringTag(8, Integer.toString(tstatus.cmdId));
        writer.writeStringTag(25, Integer.toString(tstatus.msgRef));
        writer.writeStringTag(9, Integer.toString(tstatus.cmdRef));
        writer.writeStringTag(7, PARSERENUM.SyncCmd.toName(tstatus.cmd));
        if(tstatus.targetRef != null)
            writer.writeStringTag(46, tstatus.targetRef);
        if(tstatus.sourceRef != null)
            writer.writeStringTag(38, tstatus.sourceRef);
        // A challenge is wrapped in tag 6 around its own meta block.
        if(tstatus.chal != null)
        {
            writer.openTag(6);
            writeMetaInf(tstatus.chal);
            writer.closeTag(6);
        }
        writer.writeStringTag(12, Integer.toString(tstatus.code));
        writeItems(tstatus.items);
        writer.closeTag(39);
    }

    public final void writeSyncCmd(TSyncCmd tsynccmd)
        throws SyncParserException
    {
        // Estimate the encoded size and reject the command if it cannot fit into the message
        int i = getFreeSpaceBase();
        // items must hold at least one element, and only the first item's URIs count even when
        // there are more. For example, URIs of 10 and 5 characters with version "1.2" give
        // 80+10+5+3+10 = 108.
        int j = 80;
        if(tsynccmd.items[0].targetTarget != null && tsynccmd.items[0].targetTarget.locUri != null)
            j += tsynccmd.items[0].targetTarget.locUri.length();
        if(tsynccmd.items[0].sourceTarget != null && tsynccmd.items[0].sourceTarget.locUri != null)
            j += tsynccmd.items[0].sourceTarget.locUri.length();
        if(tsynccmd.metaVersion != null)
            j += tsynccmd.metaVersion.length();
        j += 10;
        if(j > i)
            throw new SyncParserException(new TBufferOverFlow(i, j, j));
        writer.openTag(13);
        writer.writeStringTag(8, Integer.toString(tsynccmd.cmdId));
        if(tsynccmd.hasMoreFlag)
            writer.writeEmptyTagById(36);
        // toMetaInf supplies the meta block; if it returns null, no meta is written.
        writeMetaInf(tsynccmd.toMetaInf());
        writeItems(tsynccmd.items);
        writer.closeTag(13);
    }

    public final void writeReplaceCmd(TSyncCmd tsynccmd)
        throws SyncParserException
    {
        // All checks run before any output. A first item without a target URI throws
        // SyncParserException(9), and an estimate beyond the free space throws an overflow, so a
        // rejected command writes nothing.
        int i = getFreeSpaceBase();
        if(tsynccmd.items[0].targetTarget == null || tsynccmd.items[0].targetTarget.locUri == null)
            throw new SyncParserException(9);
        // j counts an overhead of 100 plus the four URIs and metaType; k adds the first item's
        // data length. For example, a 20-character target URI alone with 500 data bytes gives j =
        // 120 and k = 620; the overflow receives both.
        int j = tsynccmd.items[0].targetTarget.locUri.length() + 100;
        if(tsynccmd.items[0].sourceTarget != null && tsynccmd.items[0].sourceTarget.locUri != null)
            j += tsynccmd.items[0].sourceTarget.locUri.length();
        if(tsynccmd.items[0].targetParentTarget != null && tsynccmd.items[0].targetParentTarget.locUri != null)
            j += tsynccmd.items[0].targetParentTarget.locUri.length();
        if(tsynccmd.items[0].sourceParentTarget != null && tsynccmd.items[0].sourceParentTarget.locUri != null)
            j += tsynccmd.items[0].sourceParentTarget.locUri.length();
        if(tsynccmd.metaType != null)
            j += tsynccmd.metaType.length();
        int k = j;
        if(tsynccmd.items[0].data != null)
            k += tsynccmd.items[0].data.length;
        if(k > i)
            throw new SyncParserException(new TBufferOverFlow(i, k, j));
        writer.openTag(29);
        writer.writeStringTag(8, Integer.toString(tsynccmd.cmdId));
        writeMetaInf(tsynccmd.toMetaInf());
        writeItems(tsynccmd.items);
        writer.closeTag(29);
    }

    public final void writeDeleteCmd(TSyncCmd tsynccmd)
        throws SyncParserException
    {
        // The first item needs a target URI (otherwise code 9) and a target parent URI (otherwise
        // code 10). Only the parent URI length plus 10 is checked against the free space.
        int i = getFreeSpaceBase();
        if(tsynccmd.items[0].targetTarget == null || tsynccmd.items[0].targetTarget.locUri == null)
            throw new SyncParserException(9);
        if(tsynccmd.items[0].targetParentTarget == null || tsynccmd.items[0].targetParentTarget.locUri == null)
            throw new SyncParserException(10);
        int j = tsynccmd.items[0].targetTarget.locUri.length();
        int k = tsynccmd.items[0].targetParentTarget.locUri.length() + 10;
        if(k > i)
            throw new SyncParserException(new TBufferOverFlow(i, k, k));
        writer.openTag(121);
        writer.writeStringTag(8, Integer.toString(tsynccmd.cmdId));
        writeMetaInf(tsynccmd.toMetaInf());
        writeItems(tsynccmd.items);
        writer.closeTag(121);
    }

    public final void writeResults(TResults tresults)
        throws SyncParserException
    {
        // tresults.items and the result of toMetaInf must be non-null, because the loop reads
        // items.length and tmetainf.type.
        int i = getFreeSpaceBase();
        int j = 90;
        TMetaInf tmetainf = tresults.toMetaInf();
        // j is not reset per item, so each item's check includes every earlier item. For example,
        // two items with no URIs, cmdRef or type and 50 data bytes each give 170 after the first
        // and 250 after the second.
        for(int k = 0; k < tresults.items.length; k++)
        {
            if(tresults.items[k].targetTarget != null && tresults.items[k].targetTarget.locUri != null)
                j += tresults.items[k].targetTarget.locUri.length();
            if(tresults.items[k].sourceTarget != null && tresults.items[k].sourceTarget.locUri != null)
                j += tresults.items[k].sourceTarget.locUri.length();
            if(tresults.items[k].targetParentTarget != null && tresults.items[k].targetParentTarget.locUri != null)
                j += tresults.items[k].targetParentTarget.locUri.length();
            if(tresults.items[k].sourceParentTarget != null && tresults.items[k].sourceParentTarget.locUri != null)
                j += tresults.items[k].sourceParentTarget.locUri.length();
            // The cmdRef length is added once per item, not once per command.
            if(tresults.cmdRef != null)
                j += tresults.cmdRef.length();
            j += 10;
            int l = j + 10 + 10;
            if(tmetainf.type != null)
                l += tmetainf.type.length();
            if(tresults.items[k].data != null)
                j = tresults.items[k].data.length + l;
            else
                j = l;
            if(j > i)
                throw new SyncParserException(new TBufferOverFlow(i, j, l));
        }

        writer.openTag(31);
        writer.writeStringTag(8, Integer.toString(tresults.cmdId));
        writer.writeStringTag(25, Integer.toString(tresults.msgRef));
        writer.writeStringTag(9, Integer.toString(tresults.statusCode));
        // cmdRef is written without a null check, unlike the optional references in writeStatus.
        writer.writeStringTag(46, tresults.cmdRef);
        writeMetaInf(tmetainf);
        writeItems(tresults.items);
        writer.closeTag(31);
    }

    public final void writePut(TPut tput)
    {
        // A meta block is written only when putType is set, and an item only when devInf is set.
        // The item's target slot takes tput.sourceTarget, and writeItem encodes the devInf with
        // BDevInfWriter.
        writer.openTag(28);
        writer.writeStringTag(8, Integer.toString(tput.cmdId));
        TMetaInf tmetainf = new TMetaInf();
        if(tput.putType != null)
            tmetainf.type = tput.putType;
        else
            tmetainf = null;
        writeMetaInf(tmetainf);
        if(tput.devInf != null)
        {
            TItem titem = new TItem();
            titem.targetTarget = tput.sourceTarget;
            titem.devInf = tput.devInf;
            writeItem(titem);
        }
        writer.closeTag(28);
    }

    public final void writeGet(TGet tget)
    {
        writer.openTag(16);
        writer.writeStringTag(8, Integer.toString(tget.cmdId));
        if(tget.sourceUri != null)
            writer.writeStringTag(18, tget.sourceUri);
        // targetUri and sourceParentUri are carried in the meta block's type and emi fields. The
        // block is created on first need, so when neither is set no meta is written.
        TMetaInf tmetainf = null;
        if(tget.targetUri != null)
        {
            tmetainf = new TMetaInf();
            tmetainf.type = tget.targetUri;
        }
        if(tget.sourceParentUri != null)
        {
            if(tmetainf == null)
                tmetainf = new TMetaInf();
            tmetainf.emi = tget.sourceParentUri;
        }
        writeMetaInf(tmetainf);
        writeItems(tget.items);
        writer.closeTag(16);
    }

    public final void writeMap(TMap tmap)
    {
        // A null or empty mapItems writes nothing, not even tag 21. itemCount fills the tag 8 slot
        // that other commands use for cmdId.
        if(tmap.mapItems == null || tmap.mapItems.length <= 0)
            return;
        writer.openTag(21);
        writer.writeStringTag(8, Integer.toString(tmap.itemCount));
        writeSourceTarget(45, tmap.sourceTarget);
        writeSourceTarget(37, tmap.targetTarget);
        // Each mapping gets its own tag 22 holding that entry's source and then its target; the
        // mapItems entries must be non-null.
        for(int i = 0; i < tmap.mapItems.length; i++)
        {
            writer.openTag(22);
            writeSourceTarget(45, tmap.mapItems[i].sourceTarget);
            writeSourceTarget(37, tmap.mapItems[i].targetTarget);
            writer.closeTag(22);
        }

        writer.closeTag(21);
    }
}
