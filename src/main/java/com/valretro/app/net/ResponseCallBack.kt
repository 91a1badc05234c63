package com.valretro.app.net

/** Answer of an API call: [success] with the reply's data (code 1), else [fail] with its message. */
abstract class ResponseCallBack<T> {
    abstract fun success(resultBean: T?)

    abstract fun fail(msg: String?)
}
