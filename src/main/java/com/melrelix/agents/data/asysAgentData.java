package com.melrelix.agents.data;

import com.melrelix.agents.asysAgent;

/**
 * Agent data helpers: the shared clock.
 */
public class asysAgentData {
	/**
	 * This is the same clock as asysAgent, so times taken through either class compare directly.
	 */
	public static long getCurrentTimeMillis() {
		return asysAgent.getCurrentTimeMillis();
	}
}
