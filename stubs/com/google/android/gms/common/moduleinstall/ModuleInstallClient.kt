// Stand-in for Play services module install (com.google.android.gms.common.moduleinstall.ModuleInstallClient
// of play-services-base, not served). Not the real thing: every module is available here, and the
// answer is a completed task.
package com.google.android.gms.common.moduleinstall

import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ModuleInstallClient internal constructor() {
    fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse> =
        Tasks.forResult(ModuleAvailabilityResponse())
}
