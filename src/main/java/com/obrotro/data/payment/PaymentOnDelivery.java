/*
 * Holds a payment-on-delivery amount, kept as a string, together with a payment method, and writes
 * both into a JSON object.
 */
package com.obrotro.data.payment;

import org.json.simple.JSONObject;

public class PaymentOnDelivery {

    private String amount;
    private PaymentMethod method;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    public void setMethod(PaymentMethod method) {
        this.method = method;
    }

    public PaymentMethod getMethod() {
        return method;
    }

    @Override
    public String toString() {
        return "Amount: " + getAmount() + " Method: " + getMethod();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        json.put("amount", getAmount());
        // The method is written by its enum name, such as CASH, not by its language key.
        json.put("method", getMethod().toString());

        return json;
    }
}
