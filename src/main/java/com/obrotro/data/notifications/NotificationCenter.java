/*
 * Keeps one shared list of listeners and forwards each notification, with its key, success flag
 * and content, to every registered listener in registration order.
 */
package com.obrotro.data.notifications;

import com.obrotro.utilities.logging.TCLogger;

import java.util.ArrayList;
import java.util.List;

public final class NotificationCenter {

    private static final NotificationCenter instance = new NotificationCenter();

    private final List<Notifyable> notifyables = new ArrayList<Notifyable>();

    private NotificationCenter() {
    }

    public static NotificationCenter getInstance() {
        return instance;
    }

    public void notify(String notificationKey, boolean success, Object content) {
        TCLogger.logd(this, notificationKey + " " + success);
        List<Notifyable> notified = new ArrayList<Notifyable>();
        // Iterating over an array copy lets a listener register or unregister during its callback
        // without a ConcurrentModificationException; such changes take effect from the next
        // notify.
        for (Notifyable notifyable : getNotifyables().toArray(new Notifyable[0])) {
            // ensure every Notifyable is notified only once
            if (!notified.contains(notifyable)) {
                notifyable.notify(notificationKey, success, content);
                notified.add(notifyable);
            }
        }
    }

    private List<Notifyable> getNotifyables() {
        return notifyables;
    }

    /**
     * Duplicates are judged with equals, so an object equal to a registered one is not added
     * again.
     */
    public void register(Notifyable notifyable) {
        // don't register same implementation more than once
        if (!notifyables.contains(notifyable))
            notifyables.add(notifyable);
    }

    public void unregister(Notifyable notifyable) {
        notifyables.remove(notifyable);
    }
}
