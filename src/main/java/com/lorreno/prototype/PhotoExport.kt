/*
 * Compresses the bitmap in the chosen format and reads the website value from the about.json
 * asset. It then writes the bytes, with the app version and website as metadata, into a new
 * MediaStore image under Pictures/Lorreno and returns its Uri. The entry is inserted pending,
 * written, then published. Any exception after the insert deletes the entry and is rethrown.
 */
package com.lorreno.prototype

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import org.json.JSONObject

internal object PhotoExport {
    fun save(context: Context, bitmap: Bitmap, format: PhotoFormat): Uri {
        val bitmapBytes = ByteArrayOutputStream().use { output ->
            check(bitmap.compress(format.compression, format.quality, output))
            output.toByteArray()
        }
        // Read before the insert, so a missing asset or key throws without leaving an entry
        // behind.
        val website = context.assets.open("about.json")
            .bufferedReader()
            .use { JSONObject(it.readText()).getString("website") }
        val metadata = PhotoMetadata(BuildConfig.VERSION_NAME, website)
        // The entry stays pending (hidden) until the file has been fully written.
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "Lorreno-${System.currentTimeMillis()}.${format.extension}")
            put(MediaStore.Images.Media.MIME_TYPE, format.mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Lorreno")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // A null Uri from insert throws here, with nothing yet to delete.
        val uri = checkNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
        try {
            checkNotNull(resolver.openOutputStream(uri)).use { output ->
                when (format) {
                    PhotoFormat.JPEG -> metadata.writeJpeg(bitmapBytes, output)
                    PhotoFormat.PNG -> metadata.writePng(bitmapBytes, output)
                }
            }
            val publish = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
            // The update must change exactly one row. Otherwise the check throws and the catch
            // below deletes the entry.
            check(resolver.update(uri, publish, null, null) == 1)
            return uri
        } catch (error: Exception) {
            resolver.delete(uri, null, null)
            throw error
        }
    }
}
