// Stand-in for the GPUImage library
// (jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelEdgeDetectionFilter); GL does not run
// here, so the filter is never applied. Not the real thing; only the members the app calls.
package jp.co.cyberagent.android.gpuimage.filter

class GPUImageSobelEdgeDetectionFilter : GPUImageFilter()
