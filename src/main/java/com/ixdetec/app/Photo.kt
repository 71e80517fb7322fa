package com.ixdetec.app

/** Fotoğraf: yerel (local) ve uzak (remote) adresi. */
data class Photo(val local: String, val remote: String)
