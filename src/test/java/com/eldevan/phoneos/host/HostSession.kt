package com.eldevan.phoneos.host

import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

/**
 * A committed install session that waits for the system's answer, as on a phone: Robolectric's own
 * session would send the status at once with no status in it, so only [Host] answers it.
 */
@Implements(PackageInstaller.Session::class)
class HostSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) = ReflectionHelpers.setField(this, "statusReceiver", statusReceiver)
}
