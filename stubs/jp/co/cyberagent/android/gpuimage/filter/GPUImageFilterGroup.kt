// Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup);
// GL does not run here. Not the real thing; only the members the app calls. Keeps its filters in
// order.
package jp.co.cyberagent.android.gpuimage.filter

class GPUImageFilterGroup(val filters: List<GPUImageFilter>) : GPUImageFilter()
