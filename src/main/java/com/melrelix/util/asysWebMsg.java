package com.melrelix.util;

import java.util.Hashtable;

/**
 * Message texts of the administration pages, by page and message key.
 */
public class asysWebMsg {
	private Hashtable m_msgs = new Hashtable();

	// msgs: "page.msg" keys to their texts
	public asysWebMsg(Hashtable msgs) {
		// A null table keeps the empty one, so every lookup returns msg itself.
		if (msgs != null)
			m_msgs = msgs;
	}

	// The text for msg on that page, msg itself when none is known
	public String getMsg(String page, String msg) {
		String text = (String) m_msgs.get(page + "." + msg);
		return (text != null) ? text : msg;
	}
}
