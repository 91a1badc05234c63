package com.valretro.app.eventbus

/** An EventBus message: a code and its data. */
class MessageEventBase<T>(var code: Int, var data: T)
