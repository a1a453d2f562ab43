// Stand-in for Play services (com.google.android.gms.common.api.OptionalModuleApi of
// play-services-base, not served): an API whose module is installed on demand. Not the real thing;
// it has no members the project calls.
package com.google.android.gms.common.api

interface OptionalModuleApi
