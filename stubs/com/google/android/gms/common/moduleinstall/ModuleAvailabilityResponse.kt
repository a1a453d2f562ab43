// Stand-in for Play services module install
// (com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse of play-services-base, not
// served). Not the real thing; only the member the project calls.
package com.google.android.gms.common.moduleinstall

class ModuleAvailabilityResponse(private val available: Boolean) {
    fun areModulesAvailable(): Boolean = available
}
