/*
 * Checks that a byte array is a well-formed FIT file and reduces it to a single FitImportSummary.
 * The header, exact total length and checksums are checked before any record is read. A single
 * pass then walks the record stream, storing definition records in 16 local slots and decoding
 * each data record against the slot its header names. Data records with global number 18 become
 * per-session summaries, those with 20 can set the position flag, and those with 0 must carry 4 in
 * field 0. Any malformed input throws IllegalArgumentException.
 */
package com.dorsator.vabridge.services

import kotlin.math.abs

object FitImportInspector {
    /**
     * The type keeps only its low five bits (see the mask applied when definitions are read).
     */
    private data class Field(val number: Int, val size: Int, val type: Int)
    /**
     * developerSize is the total byte count of developer fields, which each data record skips
     * without decoding.
     */
    private data class Definition(
        val global: Int,
        val big: Boolean,
        val fields: List<Field>,
        val developerSize: Int
    )

    fun inspect(bytes: ByteArray): FitImportSummary {
        /**
         * Byte 0 is the header length, either 12 or 14. At least 14 bytes are required even when
         * the header is 12 bytes.
         */
        requireFit(
            bytes.size >= 14 &&
                (bytes[0].toInt() == 12 || bytes[0].toInt() == 14) &&
                bytes.copyOfRange(8, 12).contentEquals(".FIT".toByteArray()),
            "文件头无效"
        )
        val headerSize = bytes[0].toInt()
        /**
         * Bytes 4..7 give the data length, and a 2-byte CRC must follow immediately. For example,
         * a 14-byte header with 1000 data bytes gives dataEnd 1014, so the file must be exactly
         * 1016 bytes.
         */
        val dataEnd = headerSize + integer(bytes, 4, 4)
        requireFit(dataEnd + 2L == bytes.size.toLong(), "文件长度不完整")
        val end = dataEnd.toInt()
        if (headerSize == 14) {
            val headerCrc = integer(bytes, 12, 2).toInt()
            // A stored header CRC of zero is accepted as unset. Otherwise it must match the
            // checksum of bytes 0..11.
            requireFit(headerCrc == 0 || crc(bytes, 12) == headerCrc, "文件头校验失败")
        }
        /**
         * The file checksum covers every byte from 0 up to dataEnd, header included.
         */
        requireFit(crc(bytes, end) == integer(bytes, end, 2).toInt(), "文件校验失败")

        var index = headerSize
        val definitions = arrayOfNulls<Definition>(16)
        val sessions = mutableListOf<FitImportSummary>()
        var isActivity = false
        var hasPosition = false
        while (index < end) {
            val record = bytes[index++].toInt() and 0xFF
            val compact = (record and 0x80) != 0
            // A compact header keeps the local number in bits 5-6. For example, 0xA5 gives (0xA5
            // ushr 5) and 3 = 1. A normal header keeps it in the low four bits.
            val local = if (compact) record ushr 5 and 3 else record and 0x0F
            // A data record that arrives before its local slot is defined throws.
            if (compact || (record and 0x40) == 0) {
                val definition = definitions[local] ?: throw IllegalArgumentException("FIT 消息没有对应定义")
                // Compressed-timestamp records omit the timestamp field (253).
                val dataFields = if (compact) {
                    definition.fields.filterNot { it.number == 253 }
                } else {
                    definition.fields
                }
                if (compact) {
                    // Compact records are accepted only if the definition has field 253 with 4
                    // bytes and base type 0x06.
                    requireFit(
                        definition.fields.any { it.number == 253 && it.size == 4 && it.type == 0x06 },
                        "压缩时间戳定义无效"
                    )
                }
                val need = dataFields.sumOf { it.size } + definition.developerSize
                // The whole record is bounds-checked once, so the per-field reads below cannot
                // pass end.
                requireFit(index + need <= end, "消息数据不完整")
                var offset = index
                val values = mutableMapOf<Int, Long>()
                dataFields.forEach { field ->
                    if (field.size <= 4) {
                        val value = integer(bytes, offset, field.size, definition.big)
                        // The sentinel is all bits set for the field width (0xFF, 0xFFFF, ...), or
                        // Int.MAX_VALUE for type 0x05. Sentinel values stay out of the map, so
                        // lookups return null.
                        val invalid = if (field.type == 0x05)
                            Int.MAX_VALUE.toLong()
                        else
                            (1L shl field.size * 8) - 1
                        if (value != invalid) values[field.number] = value
                    }
                    offset += field.size
                }
                index = offset + definition.developerSize
                if (definition.global == 18) {
                    // Duration prefers field 8 over field 7, scaled by 1000; for example, 3600000
                    // becomes 3600.0. Distance is scaled by 100, and a sport value of 255 is
                    // dropped.
                    sessions += FitImportSummary(
                        // FIT timestamps count seconds from 1989-12-31T00:00:00Z.
                        startTimeEpochMillis = values[2]?.plus(631065600L)?.times(1000L),
                        duration = values[8]?.div(1000.0) ?: values[7]?.div(1000.0),
                        distanceMeters = values[9]?.div(100.0),
                        sport = values[5]?.takeIf { it < 255L }?.toInt()
                    )
                } else if (definition.global == 20) {
                    val latitude = values[0]
                    val longitude = values[1]
                    // integer() reads unsigned, so toInt() restores the sign before scaling. For
                    // example, 0x40000000 maps to exactly 90 degrees, which passes.
                    if (latitude != null &&
                        longitude != null &&
                        latitude != Int.MAX_VALUE.toLong() &&
                        longitude != Int.MAX_VALUE.toLong() &&
                        abs(latitude.toInt() * 180.0 / 2147483648.0) <= 90.0
                    ) {
                        hasPosition = true
                    }
                } else if (definition.global == 0) {
                    // The first such record with a different value aborts the whole import.
                    if (values[0] != 4L) {
                        throw IllegalArgumentException("这个 FIT 不是活动文件，无法上传路线或训练计划。")
                    }
                    isActivity = true
                }
            } else {
                // A definition needs 5 bytes, and its second byte must be 0 or 1; a value of 1
                // selects big-endian.
                requireFit(index + 5 <= end && bytes[index + 1].toInt() in 0..1, "消息定义不完整")
                val big = bytes[index + 1].toInt() == 1
                val global = integer(bytes, index + 2, 2, big).toInt()
                val count = bytes[index + 4].toInt() and 0xFF
                index += 5
                // Each field definition is 3 bytes. Zero-size fields are rejected.
                requireFit(index + count * 3 <= end, "字段定义不完整")
                val fields = List(count) {
                    Field(
                        bytes[index].toInt() and 0xFF,
                        bytes[index + 1].toInt() and 0xFF,
                        bytes[index + 2].toInt() and 0x1F
                    ).also {
                        requireFit(it.size > 0, "字段长度无效")
                        index += 3
                    }
                }
                var developerSize = 0
                // Bit 5 of a normal header announces developer field definitions. Only their size
                // bytes are summed.
                if (record and 0x20 != 0) {
                    requireFit(index < end, "扩展字段定义缺失")
                    val developerCount = bytes[index++].toInt() and 0xFF
                    requireFit(index + developerCount * 3 <= end, "扩展字段定义不完整")
                    repeat(developerCount) {
                        developerSize += bytes[index + 1].toInt() and 0xFF
                        index += 3
                    }
                }
                // Redefining a slot replaces it for every later data record.
                definitions[local] = Definition(global, big, fields, developerSize)
            }
        }
        if (!isActivity) {
            throw IllegalArgumentException("这个 FIT 不是活动文件，无法上传路线或训练计划。")
        }
        /**
         * The start is the earliest session start. Duration and distance are summed only if every
         * session has them, otherwise null. For example, sessions of 1800 s and 1200 s give
         * 3000.0.
         */
        val start = sessions.mapNotNull { it.startTimeEpochMillis }.minOrNull()
        val duration = if (sessions.isNotEmpty() && sessions.all { it.duration != null }) {
            sessions.sumOf { it.duration!! }
        } else {
            null
        }
        val distance = if (sessions.isNotEmpty() && sessions.all { it.distanceMeters != null }) {
            sessions.sumOf { it.distanceMeters!! }
        } else {
            null
        }
        /**
         * Sport is kept only when all sessions share the first session's value.
         */
        val sport = sessions.firstOrNull()?.sport?.takeIf { first -> sessions.all { it.sport == first } }
        return FitImportSummary(hasPosition, start, duration, distance, sport)
    }

    /**
     * Reads size bytes as an unsigned number, little-endian unless big is set. Callers here pass
     * at most 4 bytes.
     */
    private fun integer(bytes: ByteArray, offset: Int, size: Int, big: Boolean = false): Long {
        var value = 0L
        repeat(size) { byte ->
            val shift = if (big) (size - 1 - byte) * 8 else byte * 8
            value = value or ((bytes[offset + byte].toLong() and 0xFF) shl shift)
        }
        return value
    }

    /**
     * Checksums bytes [0, end). Each byte is folded in two 4-bit steps, low nibble first, and each
     * step shifts the value right by 4 and XORs in two table entries.
     */
    internal fun crc(bytes: ByteArray, end: Int = bytes.size): Int {
        val table = intArrayOf(
            0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
            0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400
        )
        var value = 0
        for (index in 0 until end) {
            val byte = bytes[index].toInt() and 0xFF
            var partial = table[value and 0x0F]
            value = value ushr 4 and 0x0FFF
            value = value xor partial xor table[byte and 0x0F]
            partial = table[value and 0x0F]
            value = value ushr 4 and 0x0FFF
            value = value xor partial xor table[byte ushr 4]
        }
        return value
    }

    private fun requireFit(condition: Boolean, message: String) {
        // Prefixes every message uniformly and throws IllegalArgumentException through require.
        require(condition) { "FIT 文件损坏或格式不受支持：$message" }
    }
}
