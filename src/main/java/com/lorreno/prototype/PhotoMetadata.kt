package com.lorreno.prototype

import java.io.DataOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/**
 * Adds provenance metadata to a saved photo: JPEG carries it in an APP1 segment holding a
 * minimal TIFF/IFD0 block, PNG in two chunks written right after the header.
 */
class PhotoMetadata(
    version: String,
    website: String,
) {
    val software: String = EMPTY + version
    val description: String = EMPTY + website

    /**
     * Takes [encoded], already-complete JPEG bytes, and writes them to [output] with the stamp
     * added — nothing else about them changed.
     */
    fun writeJpeg(
        encoded: ByteArray,
        output: OutputStream,
    ) {
        require(encoded.size >= 4 && encoded[0].unsigned() == 0xFF && encoded[1].unsigned() == 0xD8)

        // Find the end of JFIF's own APP0 segment, if that's what follows SOI (almost always),
        // so the stamp can be spliced after it rather than before it.
        val insertAfter = if (encoded.size >= 6 && encoded[2].unsigned() == 0xFF && encoded[3].unsigned() == 0xE0) {
            4 + ((encoded[4].unsigned() shl 8) + encoded[5].unsigned())
        } else {
            2
        }
        require(insertAfter in 2..encoded.size)

        val exif = buildExifBytes()
        val segmentLength = exif.size + 8
        require(segmentLength <= 0xFFFF)

        output.write(encoded, 0, insertAfter)
        DataOutputStream(output).apply {
            writeShort(0xFFE1)
            writeShort(segmentLength)
            write(EXIF_IDENTIFIER)
            write(exif)
        }
        output.write(encoded, insertAfter, encoded.size - insertAfter)
    }

    /**
     * Takes [encoded], already-complete PNG bytes, and writes them to [output] with two chunks
     * added immediately after the 13-byte header chunk.
     */
    fun writePng(
        encoded: ByteArray,
        output: OutputStream,
    ) {
        require(encoded.size >= 33 && encoded.copyOfRange(0, 8).contentEquals(PNG_SIGNATURE))
        val ihdrLength = ByteBuffer.wrap(encoded, 8, 4).getInt()
        require(ihdrLength == 13)
        require(String(encoded, 12, 4, Charsets.US_ASCII) == IHDR)
        val afterIHDR = 8 + 4 + 4 + ihdrLength + 4

        output.write(encoded, 0, afterIHDR)
        writeChunk(output, TEXT, (SOFTWARE_KEYWORD + software).toByteArray(Charsets.ISO_8859_1))
        writeChunk(output, INTERNATIONAL_TEXT, (DESCRIPTION_KEYWORD + description).toByteArray(Charsets.UTF_8))
        output.write(encoded, afterIHDR, encoded.size - afterIHDR)
    }

    private fun writeChunk(
        output: OutputStream,
        type: String,
        data: ByteArray,
    ) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        val crc = CRC32().apply {
            update(typeBytes)
            update(data)
        }
        DataOutputStream(output).apply {
            writeInt(data.size)
            write(typeBytes)
            write(data)
            writeInt(crc.value.toInt())
        }
    }

    /** Byte-for-byte, little-endian TIFF carrying ImageDescription, Orientation and Software in IFD0. */
    private fun buildExifBytes(): ByteArray {
        val description = (description + NUL).toByteArray(Charsets.UTF_8)
        val software = (software + NUL).toByteArray(Charsets.UTF_8)
        val descriptionOffset = 8 + 2 + 12 * 3 + 4 // TIFF header + IFD entry count + 3 entries + next-IFD pointer
        // Software starts at the next even offset after the description.
        val softwareOffset = (descriptionOffset + description.size + 1) and 1.inv()
        val totalSize = softwareOffset + software.size

        return ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN).apply {
            put('I'.code.toByte())
            put('I'.code.toByte()) // little-endian header
            putShort(42)
            putInt(8) // offset to IFD0
            putShort(3) // entry count
            // ImageDescription (0x010E), ASCII
            putShort(0x010E)
            putShort(2)
            putInt(description.size)
            putInt(descriptionOffset)
            // Orientation (0x0112), SHORT
            putShort(0x0112)
            putShort(3)
            putInt(1)
            putShort(1) // value 1 = normal orientation
            putShort(0)
            // Software (0x0131), ASCII
            putShort(0x0131)
            putShort(2)
            putInt(software.size)
            putInt(softwareOffset)
            putInt(0) // no next IFD
            position(descriptionOffset)
            put(description)
            position(softwareOffset)
            put(software)
        }.array()
    }

    private fun Byte.unsigned(): Int = toInt() and 0xFF

    companion object {
        private const val EMPTY = ""
        private const val NUL = "\u0000"
        private const val IHDR = "IHDR"
        private const val TEXT = "tEXt"
        private const val INTERNATIONAL_TEXT = "iTXt"
        // iTXt: keyword, NUL, no compression (0, 0), then an empty language tag and translated
        // keyword, each ended by NUL.
        private const val SOFTWARE_KEYWORD = "Software\u0000"
        private const val DESCRIPTION_KEYWORD = "Description\u0000\u0000\u0000\u0000\u0000"
        private val EXIF_IDENTIFIER = "Exif\u0000\u0000".toByteArray(Charsets.US_ASCII)
        private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    }
}
