/*
 * Bundles the base connector parameters with an account name, a read-only flag and a sync-adapter
 * flag. All three are set once by the constructor and stay as public, mutable fields.
 */
package com.vallevel.sync.client.pim;

import android.content.Context;

import com.vallevel.sync.client.connector.TConnectorParameters;

import java.util.Map;

/**
 * The class TPimConnectorParameters extends TConnectorParameters with the
 * settings specific to the PIM connectors.
 */
public class TPimConnectorParameters
    extends TConnectorParameters
{
    public String  accountName;
    public boolean readOnly;
    public boolean useSyncAdapter;

    /**
     * Constructor
     */
    public TPimConnectorParameters(Context context, Map<String, String> parameters, String accountName, boolean readOnly, boolean useSyncAdapter)
    {
        // Java requires the base class to be given the context and the parameter map first.
        super(context, parameters);
        this.accountName = accountName;
        this.readOnly = readOnly;
        this.useSyncAdapter = useSyncAdapter;
    }

}
