/*
 * Checks GrestNotificationModule through ReactNativeSide. show posts a notification only when
 * POST_NOTIFICATIONS is granted, and it settles its promise with whether it posted.
 * consumeInitialDeeplink reads the deeplink from the current activity's intent only once. Every
 * promise outcome is appended to results as a resolve or reject pair, so tests compare the whole
 * list or clear it first.
 */
package com.gallanix

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GrestNotificationsTest {
  private val reactNative = ReactNativeSide()
  private val results = mutableListOf<Pair<String, Any?>>()
  private val manager = reactNative.app.getSystemService(NotificationManager::class.java)!!

  @After
  fun close() = reactNative.close()

  /**
   * Returns every notification posted so far in this test, not just the one from this call.
   */
  private fun show(title: String?, body: String?, deeplink: String?): List<Notification> {
    reactNative.notifications.show(title, body, deeplink, reactNative.promise(results))
    return shadowOf(manager).allNotifications
  }

  /**
   * Resuming the activity makes it the context's current one, which consumeInitialDeeplink reads.
   * The second call checks that the same deeplink is not handed out again.
   */
  private fun consumeTwice(activity: Activity?) {
    activity?.let(reactNative.context::onHostResume)
    repeat(2) { reactNative.notifications.consumeInitialDeeplink(reactNative.promise(results)) }
  }

  @Test
  fun mainApplicationHandsReactNativeTheGrestPackage() {
    assertTrue(reactNative.packages.any { it is GrestPackage })
    // JS looks up the module and the view by these names, so renaming either breaks the JS side.
    assertEquals("GrestNotifications", reactNative.notifications.name)
    assertEquals("GrestGeckoView", reactNative.viewManager.name)
  }

  @Test
  fun showPostsNotificationThatOpensMainActivity() {
    shadowOf(reactNative.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val notification = show("Order shipped", "On its way", "/orders/7").single()

    assertEquals(listOf("resolve" to true), results)
    assertEquals("gallanix-default", notification.channelId)
    assertEquals(reactNative.app.getString(R.string.default_notification_channel_name), manager.getNotificationChannel("gallanix-default").name)
    assertEquals(R.drawable.ic_stat_grest_notification, notification.smallIcon.resId)
    assertEquals("Order shipped", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("On its way", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    val intent = shadowOf(notification.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, intent.component?.className)
    // The deeplink travels percent-encoded in the URI's query, so /orders/7 becomes %2Forders%2F7.
    // It is also kept as a plain extra.
    assertEquals("gallanix://notification?deeplink=%2Forders%2F7", intent.dataString)
    assertEquals("/orders/7", intent.getStringExtra("deeplink"))
  }

  @Test
  fun blankTitleAndBodyGetDefaults() {
    shadowOf(reactNative.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // A whitespace-only title and an empty body both count as blank and fall back to the defaults.
    val extras = show(" ", "", null).single().extras

    assertEquals("Gallanix", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Tap to open", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
  }

  @Test
  fun withoutPermissionResolvesFalseAndPostsNothing() {
    // No permission was granted here, so nothing is posted, and the promise still resolves, with
    // false.
    assertEquals(emptyList<Notification>(), show("Order shipped", "On its way", "/orders/7"))
    assertEquals(listOf("resolve" to false), results)
  }

  @Test
  fun consumeInitialDeeplinkResolvesTheNotificationsDeeplinkOnce() {
    shadowOf(reactNative.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val intent = shadowOf(show("Cart", "Still there", "/cart").single().contentIntent).savedIntent
    // Drops the result of show so that only the two consume results are compared.
    results.clear()

    // get() builds the activity with the notification's intent without running its lifecycle.
    consumeTwice(Robolectric.buildActivity(Activity::class.java, intent).get())
    assertEquals(listOf("resolve" to "/cart", "resolve" to null), results)
  }

  @Test
  fun consumeInitialDeeplinkReadsTheUriWithoutTheExtra() {
    // Only the data URI is set, with no extra, so the module is expected to decode the query's
    // deeplink from %2Fsale to /sale.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("gallanix://notification?deeplink=%2Fsale"))

    consumeTwice(Robolectric.buildActivity(Activity::class.java, intent).get())
    assertEquals(listOf("resolve" to "/sale", "resolve" to null), results)
  }

  @Test
  fun consumeInitialDeeplinkWithoutActivityResolvesNull() {
    // No activity was ever resumed, so both calls resolve null.
    consumeTwice(null)
    assertEquals(listOf("resolve" to null, "resolve" to null), results)
  }
}
