/*
 * Wraps either a chat message or a date-header string for the message list, with viewType telling
 * which; the message constructor leaves dateString null and the date constructor leaves message
 * null.
 */
package com.obrotro.ui.message;

public class MessageItem {

    public final static int VIEW_TYPE_MESSAGE = 0;
    public final static int VIEW_TYPE_DATE = 1;

    public int getViewType() {
        return viewType;
    }

    private String dateString;
    private Message message;
    private int viewType;

    public MessageItem(Message m) {
        this.message = m;
        this.viewType = VIEW_TYPE_MESSAGE;
    }

    public MessageItem(String date) {
        this.dateString = date;
        this.viewType = VIEW_TYPE_DATE;
    }

    public Message getMessage() {
        return message;
    }

    public String getDateString() {
        return dateString;
    }

}
