/*
 * Base for detections: subclasses record findings under string keys in one concurrent map, and
 * getData hands out that live map, so later puts show through to whoever holds it.
 */
package com.calveria.android.detection

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

/**
 * Holds what a detection reports, key by key.
 */
abstract class DetectionBase {

    private val data = ConcurrentHashMap<String, Any>()

    /**
     * A null value is stored as "", since the map takes no nulls.
     */
    protected fun putInfo(key: String, value: Any?) {
        data[key] = value ?: ""
    }

    fun getData(): ConcurrentMap<String, Any> {
        return data
    }
}
