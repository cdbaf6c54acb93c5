/*
 * Holds the values AppUpdater compares against: the version below which an immediate update is
 * required, the flexible cooldown in milliseconds, and the running version. The Builder needs only
 * the current version, and its defaults of 0 and Long.MAX_VALUE switch off both kinds of update.
 */
package com.dortavik.inappupgrade

class UpdateVersionInfo constructor(val immediateUpdateVersion: Int, val flexibleUpdateFrequency: Long, val currentAppVersion: Int) {

    data class Builder(private var immediateUpdateVersion: Int = 0,
                       private var flexibleUpdateFrequency: Long = Long.MAX_VALUE,
                       private var currentAppVersion: Int) {
        constructor(currentAppVersion: Int) : this(0, Long.MAX_VALUE, currentAppVersion)

        fun immediateUpdateVersion(immediateUpdateVersion: Int) = apply { this.immediateUpdateVersion = immediateUpdateVersion }
        fun flexibleUpdateFrequency(flexibleUpdateFrequency: Long) = apply { this.flexibleUpdateFrequency = flexibleUpdateFrequency }
        fun build() = UpdateVersionInfo(immediateUpdateVersion, flexibleUpdateFrequency, currentAppVersion)
    }
}
