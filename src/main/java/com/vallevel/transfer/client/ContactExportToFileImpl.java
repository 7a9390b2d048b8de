/*
 * Export cursor over contacts: the constructor builds a contact connector through
 * BConnectorFactory with an AccountController tied to the given contact source id. It stores that
 * connector in the inherited field and leaves opening, counting and reading to the base class.
 */
package com.vallevel.transfer.client;

import android.content.Context;

import com.vallevel.service.sync.AccountController;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.contact.BContactConnector;

import java.io.IOException;
import java.util.HashMap;

public class ContactExportToFileImpl extends BPIMItemsExportToFileImpl
{
	private static final String tag = ContactExportToFileImpl.class.getSimpleName() + " - ";

	/**
	 * Both branches use the contact connector with an AccountController built from
	 * idContactSource.
	 */
	public ContactExportToFileImpl(Context context, final boolean isPPExport, final int idContactSource) throws IOException
	{
		super();

        // Both branches pass identical arguments, so the connector built does not depend on
        // isPPExport.
        if (!isPPExport)
        {
            connector = BConnectorFactory.createConnector( context,
    				BContactConnector.class.getName(),
                    2,
    				new HashMap(),
    				new AccountController(context,"accountstoolsmctprefsfile", idContactSource, null, false, false, null),
    				null );
        }
        else
        {
            connector = BConnectorFactory.createConnector( context,
    				BContactConnector.class.getName(),
                    2,
    				new HashMap(),
    				new AccountController(context,"accountstoolsmctprefsfile", idContactSource, null, false, false, null),
    				null );
        }

	}

}
