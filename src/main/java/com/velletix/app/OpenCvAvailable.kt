package com.velletix.app

/**
 * Set once at start from OpenCVLoader.initLocal(); false where the native library cannot load.
 */
var openCvAvailable = false
