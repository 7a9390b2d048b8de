/*
 * Groups a sync command, its returned status and the matching batch command.
 */
package com.vallevel.sync.client.engine.engineclient;

import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;

public class TBatchContext 
{
	TSyncCmd command;
	TStatus status;
	public TBatchCmd batchCmd;
}
