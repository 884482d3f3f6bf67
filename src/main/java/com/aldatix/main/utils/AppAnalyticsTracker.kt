package com.aldatix.main.utils

import com.microsoft.appcenter.analytics.Analytics

/**
 * Hands screen and button events on to App Center Analytics, each with the page it came from.
 */
object AppAnalyticsTracker {

    enum class AnalyticsActionType { didLoad, didAppear }

    @JvmStatic
    fun trackAction(action: String, page: String?) = Analytics.trackEvent(action, mapOf("page" to (page ?: "")))

    @JvmStatic
    fun trackEvent(event: String, page: String?) = trackAction(event, page)

    @JvmStatic
    fun trackLifecycle(type: AnalyticsActionType, page: String?) = trackAction(type.name, page)
}
