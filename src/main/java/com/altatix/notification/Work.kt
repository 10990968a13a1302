package com.altatix.notification

/** A unit of work shown to the user while it runs; [root] is the folder it runs on. */
data class Work(val id: String, val title: String, val root: String?)
