/*
 * Models the shipping reply; result is nullable, so callers check it.
 */
package com.obrotro.data.network

/** The server's answer to the shipping data: status and the number of items stored. */
data class ShippingResponse(val status: Int, val result: Result?) {
    data class Result(val count: Int)
}
