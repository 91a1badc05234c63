/*
 * Callback pair for a request: onRequestSuccess receives the data, onRequestError the message.
 */
package com.valretro.app.net

interface RetrofitCallback<T> {
    fun onRequestSuccess(data: T)

    fun onRequestError(msg: String?)
}
