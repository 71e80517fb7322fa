/*
 * STAND-IN for the AI renderer that the backend hands jobs to (a remote model service); not the
 * real one. It makes the result from the job's first photo: scaled to at most 720 px, as a JPEG
 * for a photo template, as a GIF for a video template (the app shows a GIF as an image).
 */
package com.ixdetec.stub

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object Renderer {
    class Info(val width: Int, val height: Int, val extension: String)

    /** Width, height and file extension from an image's header; null when the bytes are no image. */
    fun probe(bytes: ByteArray): Info? = ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { input ->
        val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return null
        try {
            reader.input = input
            Info(reader.getWidth(0), reader.getHeight(0), reader.formatName.lowercase().replace("jpeg", "jpg"))
        } catch (e: Exception) {
            null
        } finally {
            reader.dispose()
        }
    }

    /** The rendered result, or null when the photo can't be decoded. */
    fun render(input: ByteArray, video: Boolean): ByteArray? {
        val src = runCatching { ImageIO.read(ByteArrayInputStream(input)) }.getOrNull() ?: return null
        val scale = minOf(1.0, 720.0 / maxOf(src.width, src.height))
        val out = BufferedImage((src.width * scale).toInt().coerceAtLeast(1), (src.height * scale).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(src, 0, 0, out.width, out.height, null)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(out, if (video) "gif" else "jpg", it) }.toByteArray()
    }
}
