/*
 * Turns each notification that OneSignal delivers into a flat map and appends it to the cache
 * through NotificationsCacheManager. Keys are filled in priority order: the typed notification
 * fields first, then additionalData, then the parsed raw payload. A later source never overwrites
 * a key that is already present. The raw payload string is also stored whole. Any exception is
 * swallowed, so a failure to cache is never passed back to OneSignal.
 */
package io.solbedor.development

import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension

import org.json.JSONObject

class SolbedorNotificationServiceExtension : INotificationServiceExtension {

    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        // runCatching also swallows file write errors from saving the cache.
        runCatching {
            val notificationData = buildNotificationData(event.notification)
            // OneSignal may process pushes in parallel, and each manager reads the file when it is
            // made: one load-and-add at a time keeps every entry.
            synchronized(NotificationsCacheManager::class.java) {
                NotificationsCacheManager(event.context.applicationContext).addNotification(notificationData)
            }
        }
    }

    private fun buildNotificationData(notification: INotification): MutableMap<String, Any> {
        val data = mutableMapOf<String, Any>()
        notification.notificationId?.let { notificationId ->
            data["notificationId"] = notificationId
            // Setting id makes the cache keep the OneSignal id instead of generating a UUID.
            data["id"] = notificationId
        }
        notification.title?.let { title -> data["title"] = title }
        // The body is stored under three key names.
        notification.body?.let { body ->
            data["body"] = body
            data["text"] = body
            data["message"] = body
        }
        notification.launchURL?.let { launchUrl ->
            if (launchUrl.startsWith("http://") || launchUrl.startsWith("https://")) {
                data["clickUrl"] = launchUrl
                data["url"] = launchUrl
            } else {
                data["deepLink"] = launchUrl
                data["deeplink"] = launchUrl
            }
        }
        mergeJsonObject(data, notification.additionalData)
        mergeRawPayload(data, notification.rawPayload)
        // This is assigned after both merges, so it replaces any rawPayload key those merges
        // added.
        data["rawPayload"] = notification.rawPayload
        return data
    }

    private fun mergeRawPayload(target: MutableMap<String, Any>, rawPayload: String?) {
        if (rawPayload.isNullOrBlank()) return
        // A payload that is not a JSON object is ignored, and the map keeps what it already has.
        runCatching { mergeJsonObject(target, JSONObject(rawPayload)) }
    }

    // Copies non-null JSON values without overwriting keys already present in the target.
    private fun mergeJsonObject(target: MutableMap<String, Any>, jsonObject: JSONObject?) {
        if (jsonObject == null) return
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.opt(key)
            // If title is already "Hi", an additionalData title "Other" is skipped; JSON nulls are
            // never copied.
            if (value != null && value != JSONObject.NULL && !target.containsKey(key)) {
                target[key] = value
            }
        }
    }
}
