package com.valretro.app.ui.base

/** Base of the main screen: a [BaseActivity] whose handler is registered before the subclass's onCreate body. */
abstract class BaseActivity1 : BaseActivity()
