/*
 * Decides by coordinate-transform mode whether FIT bytes pass through FitGcj02Repair, and checks
 * for the FIT header signature.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.GPSCoordinateTransformMode

object FitCoordinateTransform {

    /** 按模式修复 FIT 轨迹坐标。 */
    fun repairIfNeeded(data: ByteArray, mode: GPSCoordinateTransformMode): ByteArray = when (mode) {
        GPSCoordinateTransformMode.AlwaysConvert -> FitGcj02Repair.repairIfNeeded(data)
        GPSCoordinateTransformMode.NeverConvert -> data
        GPSCoordinateTransformMode.Automatic -> data
    }

    /**
     * Maps modes the same way as repairIfNeeded: only AlwaysConvert runs the repair, while
     * NeverConvert and Automatic return the same input array.
     */
    fun repairMageneIfNeeded(data: ByteArray, mode: GPSCoordinateTransformMode): ByteArray = when (mode) {
        GPSCoordinateTransformMode.AlwaysConvert -> FitGcj02Repair.repairIfNeeded(data)
        GPSCoordinateTransformMode.NeverConvert -> data
        GPSCoordinateTransformMode.Automatic -> data
    }

    /** FIT 文件头在第 8..11 字节处带有 ".FIT" 标记。 */
    fun looksLikeFit(data: ByteArray): Boolean {
        // Arrays shorter than 12 bytes cannot hold bytes 8..11, so they are rejected before
        // slicing.
        if (data.size < 12) return false
        return data.slice(8..11) == ".FIT".encodeToByteArray().toList()
    }
}
