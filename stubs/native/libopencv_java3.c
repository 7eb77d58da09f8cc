/*
 * Stand-in for the server's native library libopencv_java3.so (OpenCV's Java bindings, built for
 * the device's CPU): a library of no content that the build compiles with this machine's C
 * compiler into each CPU folder the stand-in server serves, so that the JVM can load it.
 */
