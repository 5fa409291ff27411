/*
 * Callback that receives a notification key, a success flag and content.
 */
package com.obrotro.data.notifications;

public interface Notifyable {

    public void notify(String notificationKey, boolean success, Object content);

}
