package com.valretro.app.net

import com.valretro.app.bean.BaseBean

/** Answer of an API call whose data is a list reply. */
abstract class JsonResultCallback<T> {
    abstract fun success(bean: BaseBean<T>)

    open fun fail(msg: String?) {}
}
