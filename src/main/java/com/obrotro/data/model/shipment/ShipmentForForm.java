/*
 * Holds the sender and recipient addresses of a shipment form, tagging each address with its role
 * as it is stored.
 */
package com.obrotro.data.model.shipment;

import com.obrotro.data.model.address.TCAddress;

public class ShipmentForForm {

    TCAddress sender;
    TCAddress recipient;

    /**
     * Marks the address as SENDER before storing it, so a null address throws NullPointerException
     * rather than clearing the field.
     */
    public void setSenderAddress(TCAddress sender) {
        sender.setIsRecipient(TCAddress.SENDER);
        this.sender = sender;

    }

    public void setRecipientAddress(TCAddress recipient) {
        recipient.setIsRecipient(TCAddress.RECIPIENT);
        this.recipient = recipient;

    }

    public boolean hasSender() {

        return this.sender != null;
    }

    public boolean hasRecipient() {

        return this.recipient != null;
    }

    public TCAddress getSenderAddress() {

        return this.sender;
    }

    public TCAddress getRecipientAddress() {

        return this.recipient;
    }

}
