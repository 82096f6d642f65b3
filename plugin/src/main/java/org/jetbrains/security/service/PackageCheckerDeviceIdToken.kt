/*
 * Declares a DeviceIdToken implementation that only this module can instantiate.
 */
package org.jetbrains.security.service

import com.intellij.internal.statistic.DeviceIdManager.DeviceIdToken

class PackageCheckerDeviceIdToken internal constructor() : DeviceIdToken
