package com.valretro.app.eventbus

/** Marks a screen whose base registers it on the EventBus while it lives. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class BindEventBus
