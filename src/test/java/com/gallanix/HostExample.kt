package com.gallanix

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays React Native's part for this code, as the app runs it, from the input given as
 * -D properties (title, body, deeplink, url, injectedJavaScript, message), and prints what the
 * module and the view do. Left out of the default test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() = ReactNativeSide().use { reactNative ->
    val results = mutableListOf<Pair<String, Any?>>()
    // The user has allowed the app's notifications.
    shadowOf(reactNative.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    reactNative.notifications.show(
      System.getProperty("title"), System.getProperty("body"), System.getProperty("deeplink"), reactNative.promise(results))
    println("show -> ${results.last()}")

    val manager = reactNative.app.getSystemService(NotificationManager::class.java)!!
    for (notification in shadowOf(manager).allNotifications) {
      val intent = shadowOf(notification.contentIntent).savedIntent
      println("notification: title=${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}" +
        " text=${notification.extras.getCharSequence(Notification.EXTRA_TEXT)} opens ${intent.component?.className} with ${intent.dataString} deeplink=${intent.getStringExtra("deeplink")}")
      // The user taps it: the activity it opens becomes the current one.
      reactNative.context.onHostResume(Robolectric.buildActivity(Activity::class.java, intent).get())
    }
    reactNative.notifications.consumeInitialDeeplink(reactNative.promise(results))
    println("consumeInitialDeeplink -> ${results.last()}")

    val view = reactNative.createView(1, System.getProperty("url"), System.getProperty("injectedJavaScript"))
    val port = view.session?.webExtensionController?.port
    System.getProperty("message")?.let { port?.postFromPage(JSONObject().put("data", it)) }
    reactNative.events.forEach { (name, payload) -> println("event $name $payload") }
    println("page port received: ${port?.received}")
  }
}
