package com.obrotro.data.network

/** One item of a delivery note: item number, quantity (negative for outgoing goods), time and kind. */
data class ShippingDto(
    val itemNumber: Int,
    val quantity: Int,
    val datetime: String,
    val isElectroNumeric: Boolean
)
