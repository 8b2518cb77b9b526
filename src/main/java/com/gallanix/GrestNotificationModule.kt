package com.gallanix

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class GrestNotificationModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * React Native registers the module under this name, so JavaScript reaches it as
   * NativeModules.GrestNotifications.
   */
  override fun getName(): String = "GrestNotifications"

  @ReactMethod
  fun consumeInitialDeeplink(promise: Promise) {
    try {
      val activity = currentActivity
      val launchIntent = activity?.intent

      val deeplink = extractDeeplink(launchIntent)
      Log.d(TAG, "consumeInitialDeeplink called, deeplink: $deeplink")

      // Strip the deeplink from the launch intent so it is only consumed once
      if (launchIntent != null && deeplink != null) {
        launchIntent.removeExtra(EXTRA_DEEPLINK)

        val intentData = launchIntent.data
        // Only our own notification URI is cleared, so any other URI the activity was launched
        // with stays in place.
        if (intentData?.scheme == SCHEME && intentData.authority == AUTHORITY) {
          launchIntent.data = null
        }

        activity?.intent = launchIntent
      }

      promise.resolve(deeplink)
    } catch (error: Exception) {
      Log.e(TAG, "consumeInitialDeeplink error", error)
      promise.reject("notification_deeplink_error", error)
    }
  }

  @ReactMethod
  fun show(title: String?, body: String?, deeplink: String?, promise: Promise) {
    try {
      Log.d(TAG, "show() called: title=$title body=$body deeplink=$deeplink")
      // The millisecond clock truncated to Int can wrap to a negative number. The id is also the
      // PendingIntent request code, so two calls in the same millisecond share an id and the
      // second replaces the first.
      promise.resolve(
        showNotification(
          context = reactContext,
          title = title,
          body = body,
          deeplink = deeplink,
          notificationId = System.currentTimeMillis().toInt(),
        ),
      )
    } catch (error: Exception) {
      Log.e(TAG, "show() error", error)
      promise.reject("notification_error", error)
    }
  }

  private fun extractDeeplink(intent: Intent?): String? {
    val extraDeeplink = intent
      ?.getStringExtra(EXTRA_DEEPLINK)
      ?.takeIf(String::isNotBlank)
    if (extraDeeplink != null) return extraDeeplink

    val data = intent?.data
    if (data?.scheme != SCHEME || data.authority != AUTHORITY) return null

    return data.getQueryParameter(QUERY_DEEPLINK)?.takeIf(String::isNotBlank)
  }

  companion object {
    const val CHANNEL_ID = "gallanix-default"
    private const val SCHEME = "gallanix"
    private const val AUTHORITY = "notification"
    private const val QUERY_DEEPLINK = "deeplink"
    private const val EXTRA_DEEPLINK = "deeplink"

    fun ensureChannel(context: Context) {
      // Notification channels exist only on API 26 and above; below that, the builder's priority
      // applies instead.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val existingChannel = manager.getNotificationChannel(CHANNEL_ID)
      // An existing channel is returned untouched, so its settings are never overwritten here.
      if (existingChannel != null) {
        Log.d(TAG, "channel '$CHANNEL_ID' already exists, importance=${existingChannel.importance}")
        return
      }

      val channel = NotificationChannel(
        CHANNEL_ID,
        context.getString(R.string.default_notification_channel_name),
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Order updates, cart reminders, and Gallanix alerts"
        enableVibration(true)
      }
      manager.createNotificationChannel(channel)
      Log.d(TAG, "channel '$CHANNEL_ID' created with importance HIGH")
    }

    fun showNotification(
      context: Context,
      title: String?,
      body: String?,
      deeplink: String?,
      notificationId: Int,
    ): Boolean {
      ensureChannel(context)

      // From API 33, posting needs runtime permission; returning false tells JavaScript that
      // nothing was shown.
      if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED
      ) {
        Log.w(TAG, "POST_NOTIFICATIONS permission not granted, returning false")
        return false
      }

      // A null or blank title or body falls back to fixed text, so the notification is never
      // empty.
      val safeTitle = title?.takeIf(String::isNotBlank) ?: "Gallanix"
      val safeBody = body?.takeIf(String::isNotBlank) ?: "Tap to open"
      // Prefers the package's launch intent; MainActivity is used only when the package manager
      // returns none.
      val launchIntent = context.packageManager
        .getLaunchIntentForPackage(context.packageName)
        ?.apply {
          action = Intent.ACTION_VIEW
          data = Uri.Builder()
            .scheme(SCHEME)
            .authority(AUTHORITY)
            .appendQueryParameter(QUERY_DEEPLINK, deeplink.orEmpty())
            .build()
          putExtra(EXTRA_DEEPLINK, deeplink)
          // With CLEAR_TOP and SINGLE_TOP, an existing instance of the activity at the top of the
          // task receives the intent instead of a new instance being created.
          addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        ?: Intent(context, MainActivity::class.java).apply {
          action = Intent.ACTION_VIEW
          data = Uri.Builder()
            .scheme(SCHEME)
            .authority(AUTHORITY)
            .appendQueryParameter(QUERY_DEEPLINK, deeplink.orEmpty())
            .build()
          putExtra(EXTRA_DEEPLINK, deeplink)
          addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

      // UPDATE_CURRENT refreshes the extras of a PendingIntent that already has this request code.
      // Apps targeting API 31 and above must set IMMUTABLE.
      val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      val pendingIntent = PendingIntent.getActivity(
        context,
        notificationId,
        launchIntent,
        pendingFlags,
      )

      val notification = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_grest_notification)
        .setContentTitle(safeTitle)
        .setContentText(safeBody)
        .setStyle(NotificationCompat.BigTextStyle().bigText(safeBody))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build()

      // Posting again with the same id replaces the earlier notification instead of adding
      // another.
      NotificationManagerCompat.from(context).notify(notificationId, notification)
      Log.d(TAG, "notification displayed: id=$notificationId title=$safeTitle body=$safeBody")
      return true
    }

    private const val TAG = "[GrestNotification]"
  }
}
