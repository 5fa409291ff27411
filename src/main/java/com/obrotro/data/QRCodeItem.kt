package com.obrotro.data

import java.io.Serializable

/** A scanned code of the outgoing goods and how often its item number was scanned. */
data class QRCodeItem(val qrCodeValue: String, val count: Int) : Serializable
