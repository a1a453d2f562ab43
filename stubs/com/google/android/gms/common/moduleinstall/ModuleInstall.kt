// Stand-in for Play services module install (com.google.android.gms.common.moduleinstall.ModuleInstall
// of play-services-base, not served). Not the real thing: every module is available.
package com.google.android.gms.common.moduleinstall

import android.content.Context

object ModuleInstall {
    @JvmStatic
    fun getClient(context: Context): ModuleInstallClient = ModuleInstallClient()
}
