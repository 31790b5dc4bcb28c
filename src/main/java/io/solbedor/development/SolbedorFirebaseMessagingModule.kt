/*
 * Exposes getToken to React Native JavaScript, which resolves a promise with a Firebase Cloud
 * Messaging device token. Firebase options are read from Android resources. A FirebaseApp under a
 * fixed name is then reused or created under a shared lock, after any existing app with that name
 * is checked against those options. Every failure rejects the promise with its own code, either
 * initialization-error, token-error or empty-token.
 */
package io.solbedor.development

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

class SolbedorFirebaseMessagingModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "SolbedorFirebaseMessaging"

    @ReactMethod
    fun getToken(promise: Promise) {
        try {
            // fromResource yields null when the resources lack Firebase values; throwing turns
            // that into an initialization-error rejection.
            val explicitOptions = FirebaseOptions.fromResource(reactApplicationContext)
                ?: throw IllegalStateException("Firebase options are missing from Android resources")

            val token = getOrCreateApp(explicitOptions)
                .get(FirebaseMessaging::class.java)
                .token

            // The listeners run later, after getToken has returned, and exactly one of them
            // settles the promise.
            token.addOnSuccessListener { deviceToken ->
                if (deviceToken.isNullOrBlank()) {
                    promise.reject("empty-token", "Firebase returned an empty SOLBEDOR token")
                } else {
                    promise.resolve(deviceToken)
                }
            }.addOnFailureListener { error ->
                promise.reject("token-error", error)
            }
        } catch (error: Exception) {
            promise.reject("initialization-error", error)
        }
    }

    private fun getOrCreateApp(expectedOptions: FirebaseOptions): FirebaseApp =
        synchronized(INITIALIZATION_LOCK) {
            // return@synchronized leaves the lock block with the found app, which skips
            // initialization.
            findExistingApp()?.also { app ->
                verifyOptions(app.options, expectedOptions)
                return@synchronized app
            }

            try {
                // initializeApp throws IllegalStateException when an app with this name already
                // exists.
                FirebaseApp.initializeApp(reactApplicationContext, expectedOptions, APP_NAME)
            } catch (initializationError: IllegalStateException) {
                // The named app may have been created elsewhere in the meantime; reuse it if so.
                findExistingApp()?.also { app ->
                    verifyOptions(app.options, expectedOptions)
                    return@synchronized app
                } ?: throw initializationError
            }
        }

    private fun findExistingApp(): FirebaseApp? =
        FirebaseApp.getApps(reactApplicationContext).firstOrNull { app -> app.name == APP_NAME }

    /**
     * Only these four fields are compared; other options may differ without an error.
     */
    private fun verifyOptions(actual: FirebaseOptions, expected: FirebaseOptions) {
        val matches =
            actual.applicationId == expected.applicationId &&
                actual.projectId == expected.projectId &&
                actual.gcmSenderId == expected.gcmSenderId &&
                actual.apiKey == expected.apiKey

        if (!matches) {
            throw IllegalStateException(
                "Existing SOLBEDOR Firebase app uses different Firebase options"
            )
        }
    }

    companion object {
        /**
         * A named app is kept apart from the default FirebaseApp and its options.
         */
        private const val APP_NAME = "SOLBEDOR_FIREBASE_INSTANCE"
        /**
         * The lock lives in the companion object, so every module instance shares it.
         */
        private val INITIALIZATION_LOCK = Any()
    }
}
