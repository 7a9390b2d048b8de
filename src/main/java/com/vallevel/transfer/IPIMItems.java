package com.vallevel.transfer;

import java.io.IOException;
import java.io.InputStream;

/**
 * One kind of PIM data that can be counted, exported to a stream, imported from one and then
 * closed.
 */
public interface IPIMItems {

    void setEnabled(final boolean enabled);

    /*
     * Prepare and export.
     */
    void prepare() throws IOException;

    /**
     * path is where the exported data is written; the returned stream reads it back.
     */
    InputStream export(final ITransferListener listener, final String path) throws IOException;

    /**
     * To get the number of items that can be imported or exported.
     * @return the number of items to export or import.
     */
    int getCount();

    /*
     * To import items at once. Take a stream
     * and obtain a minimal notification of the progression
     */
    void importFrom (final InputStream input, final ITransferListener listener) throws IOException;

    /**
     * To get the number of items whose transfer have been processed.
     * @return the number of items whose transfer have been processed.
     */
    int getTotal();

    /**
     * To close resources associated to this PIMItems. After this call, the PIMItems is not valid anymore.
     */
    void close();
}
