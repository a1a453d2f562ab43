/*
 * Stand-in for Arm's NE10 library (libNE10.so), which is not served here. YoloSegmenter only
 * loads it before the project's own objectdetection library and calls nothing in it; this
 * library offers NE10's initialisation call alone, which reports success.
 */
int ne10_init(void) {
    return 0;
}
