/*
 * Lists the payment methods, each tied to a language key for its display label.
 */
package com.obrotro.data.payment;

public enum PaymentMethod {

    CASH("tcl_cash"), CHECK("tcl_check");

    private final String languageKey;

    PaymentMethod(String languageKey) {
        this.languageKey = languageKey;
    }

    public String getLanguageKey() {
        return languageKey;
    }

}
