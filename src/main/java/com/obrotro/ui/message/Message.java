/*
 * Represents one chat message: text, sender member id and a date parsed from its string. Each JSON
 * constructor passes its fields to the main constructor, and a field whose member id is not an
 * integer makes Integer.parseInt throw. The static dialogPartnerId is shared by all instances and
 * decides isMine. persistLastMessage and getLastMessage store and rebuild the last message for
 * each member through KeyValueStorage.
 */
package com.obrotro.ui.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.utilities.date.TCDateHelper;

import java.util.Date;

import org.json.simple.JSONObject;

public class Message {
	private static Integer dialogPartnerId = 0; //necessary for showing the correct send and received icons; since we show all messages to one member (dialog partner) here

	private String message;
	private final boolean isStatusMessage;
	private final int memberId;
	private final String dateString;
	private Date date;

	public Message(final String messageStr, final int memberId, final String dateString) {
		this.message = messageStr;
		this.isStatusMessage = false;

		this.dateString = dateString;
		this.memberId = memberId;

		// A null or empty date string leaves date null, so getShortDateString and getTimeString
		// return "".
		if (dateString != null && !dateString.isEmpty()) {
			date = TCDateHelper.getDateFromString(dateString);
		}
	}

	public Message(final JsonNode jsonNode) {
		this(jsonNode.get("message").asText(), Integer.parseInt(jsonNode.get("from_member").asText()), jsonNode.get("datetime").asText());
	}

	public Message(final JSONObject jsonMessage, final JSONObject jsonMember) {
		this(jsonMessage.get("text").toString(), Integer.parseInt(jsonMember.get("member_id").toString()), jsonMessage.get("send_datetime").toString());
	}

	public Message(final JSONObject jsonMessage) {
		this(jsonMessage.get("text").toString(), Integer.parseInt(jsonMessage.get("from_member_id").toString()), jsonMessage.get("send_datetime").toString());
	}

	public static void setDialogPartnerId(final Integer dialogPartnerId) {
		Message.dialogPartnerId = dialogPartnerId;
	}

	public static Integer getDialogPartnerId() {
		return dialogPartnerId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isMine() {
		// A message counts as the user's own when its sender is 0 or is not the current dialog
		// partner. For example, with partner 7, a message from 7 is not mine, while one from 3 or
		// from 0 is.
		return memberId == 0 || memberId != dialogPartnerId;
	}

	public boolean isStatusMessage() {
		return isStatusMessage;
	}

	public String getDateString() {
		return dateString;
	}

	public static void persistLastMessage(final Message message) {
		// The current dialog partner id is used as the storage key.
		persistLastMessage(Message.getDialogPartnerId(), message);
	}

	public static void persistLastMessage(final int memberId, final Message message) {
		KeyValueStorage.getInstance().setLastMessage(memberId, message.getMessage());
		KeyValueStorage.getInstance().setLastMessageDate(memberId, message.getDateString());
	}

	public static Message getLastMessage(final int memberId) {
		final String message = KeyValueStorage.getInstance().getLastMessage(memberId);
		final String messageDate = KeyValueStorage.getInstance().getLastMessageDate(memberId);

		// The date is parsed again from the stored string, so a missing stored date yields a
		// message with a null date.
		return new Message(message, memberId, messageDate);
	}

	public String getShortDateString() {
		String dateString = "";

		if (this.date != null) {
			dateString = TCDateHelper.getShortDescriptiveDateString(this.date);
		}

		return dateString;
	}

	public Date getDate() {
		return date;
	}

	public String getTimeString() {
		String timeString = "";

		if (this.date != null) {
			timeString = TCDateHelper.getShortTimeString(this.date);
		}

		return timeString;
	}

	public boolean sameDay(final Message nextMessage) {
		// Messages count as the same day only when daysBetween returns 0.
		return TCDateHelper.daysBetween(nextMessage.getDate(), getDate()) == 0;
	}

	public int getMemberId() {
		return memberId;
	}
}
