package com.veldetix.notification.data

enum class NotificationType(val value: String) {
    ANNOUNCEMENT("announcement"),
    ALERT("alert"),
    MATCH_UPDATE("match_update"),
    GENERAL("general");

    companion object {
        /**
         * Any type without its own value is GENERAL.
         */
        fun fromString(type: String): NotificationType =
            values().firstOrNull { it.value == type } ?: GENERAL
    }
}
