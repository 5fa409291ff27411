/*
 * Wraps one coworker entry from a JSON object. The constructor reads names, member id, last
 * message, its datetime and message count once, using the JsonData getters. A member id of 0 makes
 * the entry invalid.
 */
package com.obrotro.ui.message;

import com.obrotro.ui.utilities.JsonData;
import com.obrotro.utilities.logging.TCLogger;

import org.json.simple.JSONObject;

public class Coworker extends JsonData {
	private final String firstname;
	private final String lastname;
	private final int memberId;
	private final String lastMessage;
	private final String lastMessageDatetime;
	private final int messageCount;

	public Coworker(final JSONObject jsonObject) {
		super(jsonObject);

		this.firstname = getString("firstname");
		this.lastname = getString("lastname");
		this.memberId = getInt("member_id");
		this.lastMessage = getString("last_message");
		this.lastMessageDatetime = getString("last_message_datetime");

		TCLogger.logd(this, "memberID: " + memberId);
		this.messageCount = getInt("message_count");
	}

	@Override
	public boolean isValid() {
		return memberId != 0;
	}

	public String getFullName() {
		// The member id is appended to the name. For example, firstname "x", lastname "y" and id
		// 42 give "x y 42".
		return firstname + " " + lastname + " " + getMemberId();
	}

	public String getInitials() {
		// A null or empty name part adds nothing. For example, "x" with a null lastname gives "x".
		return getFirstChar(firstname) + getFirstChar(lastname);
	}

	private static String getFirstChar(String text) {
		return text == null || text.isEmpty() ? "" : text.substring(0, 1);
	}

	public String getLastMessageShortDateString() {
		// The date comes from the message stored in KeyValueStorage, not from lastMessageDatetime.
		// It is empty when no date has been stored.
		return Message.getLastMessage(memberId).getShortDateString();
	}

	public String getLastMessageDatetime() {
		return lastMessageDatetime;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public int getMemberId() {
		return memberId;
	}
}
