/*
 * Moves images between the device and the network. Picked photos are shrunk and re-encoded as JPEG
 * for upload. Finished results are downloaded, either into the shared gallery or into a cache file
 * offered to other apps. The blocking disk and network work runs on Dispatchers.IO, so main-thread
 * coroutines can call these functions. fileName and mimeOf work out the name and type from the
 * result URL alone, so both saving and sharing depend on how that URL ends.
 */
package com.ixdetec.app.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a picked image through the content resolver and returns it as JPEG bytes, at most 1600 px a side. */
suspend fun compressJpeg(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    // A stream the resolver can't open and a stream BitmapFactory can't decode both end up as the
    // same IOException.
    val src = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("Photo read nahi ho payi")
    // The longer side sets the scale. A 4000×3000 photo gives 1600/4000 = 0.4 and becomes
    // 1600×1200, while a photo already within 1600 px keeps its own size.
    val scale = 1600f / maxOf(src.width, src.height)
    val bitmap = if (scale < 1f) {
        Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true)
    } else src
    ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }.toByteArray()
}

/** Downloads the result and adds it to the device's gallery through MediaStore; false when that fails. */
suspend fun saveToGallery(context: Context, url: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val bytes = URL(url).readBytes()
        val name = fileName(url)
        val mime = mimeOf(name)
        val video = mime.startsWith("video")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // RELATIVE_PATH only exists from Android 10 on; older versions insert into the
            // collection's default folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val dir = if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/Ixdetec")
            }
        }
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A failed insert, a null output stream and any thrown exception, including a failed
        // download, all end up as false.
        val item = context.contentResolver.insert(collection, values) ?: return@runCatching false
        context.contentResolver.openOutputStream(item)?.use { it.write(bytes) } != null
    }.getOrDefault(false)
}

/** Hands the result to another app through a share chooser: the file itself, or its link when it can't be fetched. */
suspend fun shareResult(context: Context, url: String) {
    val send = Intent(Intent.ACTION_SEND)
    runCatching {
        val file = withContext(Dispatchers.IO) {
            File(context.cacheDir, "shared").apply { mkdirs() }.resolve(fileName(url)).apply { writeBytes(URL(url).readBytes()) }
        }
        // The authority must match the FileProvider the app declares. The cache file is rewritten
        // on every share, so sharing the same name again replaces it.
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }.onSuccess {
        // The content URI ends in the file name, so mimeOf can read the extension from it.
        send.setType(mimeOf(it.toString())).putExtra(Intent.EXTRA_STREAM, it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }.onFailure {
        send.setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    }
    context.startActivity(Intent.createChooser(send, "Share"))
}

/**
 * The query is cut off before the last path segment is taken, so ".../out/a.mp4?t=1" gives
 * "a.mp4". A URL ending in '/' gets the fallback name.
 */
private fun fileName(url: String) = url.substringBefore('?').substringAfterLast('/').ifBlank { "ixdetec.jpg" }

/**
 * The extension is compared in lower case. Anything unlisted, or no extension at all, counts as
 * JPEG.
 */
private fun mimeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
    "gif" -> "image/gif"
    "png" -> "image/png"
    "webp" -> "image/webp"
    "mp4" -> "video/mp4"
    else -> "image/jpeg"
}
