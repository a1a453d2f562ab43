// Stand-in for Play services module install
// (com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse of play-services-base, not
// served). Not the real thing: it holds nothing, as the project reads nothing from it.
package com.google.android.gms.common.moduleinstall

class ModuleAvailabilityResponse
