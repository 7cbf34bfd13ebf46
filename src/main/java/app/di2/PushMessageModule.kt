/*
 * Returns the PushMessageHandler given at construction, the same instance on every call.
 */
package app.di2

import push.PushMessageHandler

class PushMessageModule(private val pushMessageHandler : PushMessageHandler) {

    fun providePushMessageHandler() : PushMessageHandler {
        return pushMessageHandler
    }
}
