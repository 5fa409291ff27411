/*
 * Enumerates three follow-up view kinds: ready, signature and identity.
 */
package com.obrotro.ui.utilities;

public enum NextView {
    READY, SIGNATURE ,IDENTITY
}
