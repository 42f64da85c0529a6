/*
 * Converts GCJ-02 latitude and longitude values inside a FIT file back to WGS-84, then rewrites
 * the trailing file CRC. repairIfNeeded checks the header and walks the data records in file
 * order. It keeps the latest definition for each local message type in a table, and each later
 * data record reads its layout from that table, so records must be handled strictly in sequence.
 * Each data record goes to patchMessageIfNeeded, which rewrites coordinate pairs in place on a
 * copy of the input. The CRC is recomputed only when some pair changed; otherwise the caller's own
 * array comes back.
 */
package com.dorsator.vabridge.services

import kotlin.math.roundToInt

internal object FitGcj02Repair {
    /**
     * Coordinates equal to this value are treated as absent and are never converted.
     */
    private const val invalidCoordinateValue = Int.MAX_VALUE

    fun repairIfNeeded(data: ByteArray): ByteArray {
        // All writes go to this copy, so the caller's array is left untouched.
        val repaired = data.copyOf()
        require(repaired.size >= 14) { "文件太短，不像有效的 FIT 文件。" }

        // Byte 0 is the header length, so at least 12 header bytes must exist before the size
        // field and signature can be read.
        val headerLength = repaired[0].toIntUnsigned()
        require(headerLength in 12..repaired.size) { "FIT header 长度无效。" }
        require(repaired.size >= headerLength + 2) { "FIT 文件缺少结尾 CRC。" }

        val signature = (8..11).map { repaired[it] }
        require(signature == fitSignature) { "文件签名不是 .FIT。" }

        // Bytes 4..7 hold the data-area length in little-endian order, whatever byte order the
        // messages use. For example, a 14-byte header with a length of 1000 gives dataEnd 1014,
        // and the CRC occupies bytes 1014..1015.
        val dataLength = repaired.readUInt32(4, Endianness.Little).toInt()
        val dataEnd = headerLength + dataLength
        require(dataEnd + 2 <= repaired.size) { "FIT 数据区长度与文件大小不匹配。" }

        // Indexed by local message type: 0..15 from a normal header, 0..3 from a compressed one. A
        // new definition for the same local type replaces the old one.
        val definitions = arrayOfNulls<DefinitionMessage>(16)
        var cursor = headerLength
        var didPatch = false

        while (cursor < dataEnd) {
            val recordHeader = repaired.byteAt(cursor)
            cursor += 1

            // Bit 7 marks a compressed-timestamp header, and bits 5-6 pick the local type. For
            // example, 0xA3 gives (0xA3 shr 5) and 3 = 1.
            if ((recordHeader and 0x80) != 0) {
                val localMessageType = (recordHeader shr 5) and 0x03
                val baseDefinition = definitions[localMessageType]
                    ?: throw IllegalArgumentException("遇到了未定义的压缩时间戳消息。")
                // Compressed timestamp records carry no timestamp field (253)
                val definition = baseDefinition.copy(fields = baseDefinition.fields.filter { it.number != 253 })
                require(cursor + definition.dataLength <= dataEnd) { "FIT 数据消息长度越界。" }
                // The patch call sits on the left of || so that it runs for every record; putting
                // didPatch first would skip patching once anything had changed.
                didPatch = patchMessageIfNeeded(repaired, cursor, definition) || didPatch
                cursor += definition.dataLength
                continue
            }

            val localMessageType = recordHeader and 0x0F
            // Bit 6 marks a definition message, and bit 5 means it also lists developer fields.
            // For example, 0x61 defines local type 1 with developer data, while 0x01 is a data
            // record for local type 1.
            if ((recordHeader and 0x40) != 0) {
                val hasDeveloperData = (recordHeader and 0x20) != 0
                val parsed = parseDefinitionMessage(repaired, cursor, hasDeveloperData, dataEnd)
                definitions[localMessageType] = parsed.definition
                cursor = parsed.nextCursor
            } else {
                // A data record is only readable after a definition for its local type has
                // appeared earlier in the file.
                val definition = definitions[localMessageType]
                    ?: throw IllegalArgumentException("遇到了未定义的 FIT 数据消息。")
                require(cursor + definition.dataLength <= dataEnd) { "FIT 数据消息长度越界。" }
                didPatch = patchMessageIfNeeded(repaired, cursor, definition) || didPatch
                cursor += definition.dataLength
            }
        }

        if (!didPatch) {
            // Returns the original array, not the copy, so an unchanged file keeps its exact
            // bytes, including the old CRC.
            return data
        }

        // The CRC covers every byte from the start of the header to dataEnd. It is stored
        // little-endian right after the data, where the earlier length check guaranteed two bytes
        // exist.
        val crc = computeCRC(repaired, dataEnd)
        repaired.writeUInt16(crc, dataEnd, Endianness.Little)
        return repaired
    }

    private data class DefinitionMessage(
        val globalMessageNumber: Int,
        val endianness: Endianness,
        val fields: List<DefinitionField>,
        val developerFieldSizes: List<Int>
    ) {
        /**
         * Byte length of one data record under this definition. Because copy() reruns this
         * initializer, the filtered compressed-timestamp definition gets its own smaller length.
         */
        val dataLength: Int = fields.sumOf { it.size } + developerFieldSizes.sum()
    }

    private data class DefinitionField(
        val number: Int,
        val size: Int
    )

    private data class ParsedDefinition(
        val definition: DefinitionMessage,
        val nextCursor: Int
    )

    /**
     * offset is an absolute index into the whole file array, so writes can go straight back to it.
     */
    private data class MessageFieldValue(
        val offset: Int,
        val value: Int
    )

    private enum class Endianness {
        Little,
        Big
    }

    private fun parseDefinitionMessage(
        data: ByteArray,
        startCursor: Int,
        hasDeveloperData: Boolean,
        limit: Int
    ): ParsedDefinition {
        // Layout from startCursor: one skipped byte, then architecture, the global message number
        // (2 bytes) and the field count, followed by 3 bytes per field.
        require(startCursor + 5 <= limit) { "FIT definition message 不完整。" }

        val architecture = data.byteAt(startCursor + 1)
        // Architecture 0 means little-endian; any other value is read as big-endian. The choice
        // applies both to the global number and to that message's field values.
        val endianness = if (architecture == 0) Endianness.Little else Endianness.Big
        val globalMessageNumber = data.readUInt16(startCursor + 2, endianness)
        val fieldCount = data.byteAt(startCursor + 4)

        var cursor = startCursor + 5
        val fieldBytes = fieldCount * 3
        require(cursor + fieldBytes <= limit) { "FIT field definitions 长度越界。" }

        // Each 3-byte entry is field number, size and a third byte that is skipped.
        val fields = buildList {
            repeat(fieldCount) {
                add(
                    DefinitionField(
                        number = data.byteAt(cursor),
                        size = data.byteAt(cursor + 1)
                    )
                )
                cursor += 3
            }
        }

        val developerFieldSizes = mutableListOf<Int>()
        if (hasDeveloperData) {
            require(cursor + 1 <= limit) { "FIT developer field count 缺失。" }
            val developerFieldCount = data.byteAt(cursor)
            cursor += 1

            val developerFieldBytes = developerFieldCount * 3
            require(cursor + developerFieldBytes <= limit) { "FIT developer fields 长度越界。" }

            // Developer entries are also 3 bytes each, and only the middle size byte is kept,
            // since it is needed only to step over that data.
            repeat(developerFieldCount) {
                developerFieldSizes += data.byteAt(cursor + 1)
                cursor += 3
            }
        }

        // nextCursor points at the first byte after the definition, which is the next record
        // header.
        return ParsedDefinition(
            definition = DefinitionMessage(
                globalMessageNumber = globalMessageNumber,
                endianness = endianness,
                fields = fields,
                developerFieldSizes = developerFieldSizes
            ),
            nextCursor = cursor
        )
    }

    private fun patchMessageIfNeeded(
        data: ByteArray,
        messageOffset: Int,
        definition: DefinitionMessage
    ): Boolean {
        // Only global messages 18, 19 and 20 are looked at; any other number returns false without
        // reading the record.
        val fieldPairs = coordinateFieldPairsByMessage[definition.globalMessageNumber] ?: return false
        var patched = false

        val interestingFields = fieldPairs
            .flatMap { listOf(it.first, it.second) }
            .toSet()
        val fieldValues = mutableMapOf<Int, MessageFieldValue>()
        var fieldOffset = messageOffset

        // Offsets are summed over field sizes in definition order. Fields that are not 4 bytes, or
        // not wanted, still move the offset forward. Developer fields come last, so they never
        // shift these offsets.
        definition.fields.forEach { field ->
            if (field.size == 4 && field.number in interestingFields) {
                fieldValues[field.number] = MessageFieldValue(
                    offset = fieldOffset,
                    value = data.readInt32(fieldOffset, definition.endianness)
                )
            }
            fieldOffset += field.size
        }

        // A pair is converted only when both fields are present in this record; a lone latitude or
        // longitude is left as is.
        fieldPairs.forEach { (latFieldNumber, lngFieldNumber) ->
            val latField = fieldValues[latFieldNumber] ?: return@forEach
            val lngField = fieldValues[lngFieldNumber] ?: return@forEach
            if (
                latField.value == invalidCoordinateValue ||
                lngField.value == invalidCoordinateValue
            ) {
                return@forEach
            }

            val latitude = latField.value.semicirclesToDegrees()
            val longitude = lngField.value.semicirclesToDegrees()
            // Points that ChinaCoordinateTransform.isWithinMainlandChina rejects are left as they
            // are.
            if (!ChinaCoordinateTransform.isWithinMainlandChina(latitude, longitude)) {
                return@forEach
            }

            val wgs84 = ChinaCoordinateTransform.gcj02ToWGS84(latitude, longitude)
            val latWgs84Semicircles = wgs84.first.degreesToSemicircles()
            val lngWgs84Semicircles = wgs84.second.degreesToSemicircles()
            // If rounding gives back the same semicircles, nothing is written and patched stays
            // false, so the file can still be returned unchanged.
            if (latWgs84Semicircles == latField.value && lngWgs84Semicircles == lngField.value) {
                return@forEach
            }

            // Values are written in the message's own byte order, into the same 4-byte slots they
            // were read from.
            data.writeInt32(latWgs84Semicircles, latField.offset, definition.endianness)
            data.writeInt32(lngWgs84Semicircles, lngField.offset, definition.endianness)
            patched = true
        }

        return patched
    }

    /**
     * Starts from 0 and runs each byte through the 16-entry table twice, first the low nibble and
     * then the high nibble. Each step shifts the running value right by 4, and the result is
     * masked to 16 bits.
     */
    private fun computeCRC(data: ByteArray, endOffset: Int): Int {
        val crcTable = intArrayOf(
            0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
            0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400
        )

        var crc = 0
        for (index in 0 until endOffset) {
            val byte = data.byteAt(index)
            var tmp = crcTable[crc and 0xF]
            crc = (crc shr 4) and 0x0FFF
            crc = crc xor tmp xor crcTable[byte and 0xF]

            tmp = crcTable[crc and 0xF]
            crc = (crc shr 4) and 0x0FFF
            crc = crc xor tmp xor crcTable[(byte shr 4) and 0xF]
        }
        return crc and 0xFFFF
    }

    private fun ByteArray.byteAt(offset: Int): Int = this[offset].toInt() and 0xFF

    private fun ByteArray.readInt32(offset: Int, endianness: Endianness): Int = readUInt32(offset, endianness).toInt()

    /**
     * Masking to 32 bits keeps the value non-negative. readInt32 then turns it back into a signed
     * Int, so a little-endian FF FF FF FF reads as -1.
     */
    private fun ByteArray.readUInt32(offset: Int, endianness: Endianness): Long {
        val value = when (endianness) {
            Endianness.Little -> {
                byteAt(offset).toLong() or
                    (byteAt(offset + 1).toLong() shl 8) or
                    (byteAt(offset + 2).toLong() shl 16) or
                    (byteAt(offset + 3).toLong() shl 24)
            }
            Endianness.Big -> {
                (byteAt(offset).toLong() shl 24) or
                    (byteAt(offset + 1).toLong() shl 16) or
                    (byteAt(offset + 2).toLong() shl 8) or
                    byteAt(offset + 3).toLong()
            }
        }
        return value and 0xFFFFFFFFL
    }

    private fun ByteArray.readUInt16LittleEndian(offset: Int): Int {
        return byteAt(offset) or (byteAt(offset + 1) shl 8)
    }

    private fun ByteArray.readUInt16(offset: Int, endianness: Endianness): Int {
        return when (endianness) {
            Endianness.Little -> readUInt16LittleEndian(offset)
            Endianness.Big -> (byteAt(offset) shl 8) or byteAt(offset + 1)
        }
    }

    private fun ByteArray.writeInt32(value: Int, offset: Int, endianness: Endianness) {
        when (endianness) {
            Endianness.Little -> {
                this[offset] = (value and 0xFF).toByte()
                this[offset + 1] = ((value ushr 8) and 0xFF).toByte()
                this[offset + 2] = ((value ushr 16) and 0xFF).toByte()
                this[offset + 3] = ((value ushr 24) and 0xFF).toByte()
            }
            Endianness.Big -> {
                this[offset] = ((value ushr 24) and 0xFF).toByte()
                this[offset + 1] = ((value ushr 16) and 0xFF).toByte()
                this[offset + 2] = ((value ushr 8) and 0xFF).toByte()
                this[offset + 3] = (value and 0xFF).toByte()
            }
        }
    }

    private fun ByteArray.writeUInt16LittleEndian(value: Int, offset: Int) {
        this[offset] = (value and 0xFF).toByte()
        this[offset + 1] = ((value shr 8) and 0xFF).toByte()
    }

    private fun ByteArray.writeUInt16(value: Int, offset: Int, endianness: Endianness) {
        when (endianness) {
            Endianness.Little -> writeUInt16LittleEndian(value, offset)
            Endianness.Big -> {
                this[offset] = ((value shr 8) and 0xFF).toByte()
                this[offset + 1] = (value and 0xFF).toByte()
            }
        }
    }

    private fun Byte.toIntUnsigned(): Int = toInt() and 0xFF

    /**
     * 2^31 semicircles equal 180 degrees, so 1073741824 becomes 90.0 and -2147483648 becomes
     * -180.0.
     */
    private fun Int.semicirclesToDegrees(): Double = this * 180.0 / 2147483648.0

    /**
     * Clamping keeps +180 degrees, which scales to 2147483648.0, inside Int range at 2147483647.
     * For example, 39.9 degrees scales to about 476025541.97 and rounds to 476025542.
     */
    private fun Double.degreesToSemicircles(): Int {
        return ((this / 180.0) * 2147483648.0)
            .coerceIn(-2147483648.0, 2147483647.0)
            .roundToInt()
    }

    /**
     * Compared with bytes 8..11 of the header.
     */
    private val fitSignature = ".FIT".encodeToByteArray().toList()

    // Global message number -> (latitude field, longitude field) number pairs
    private val coordinateFieldPairsByMessage = mapOf(
        18 to listOf(3 to 4, 5 to 6),
        19 to listOf(3 to 4, 5 to 6),
        20 to listOf(0 to 1)
    )
}
