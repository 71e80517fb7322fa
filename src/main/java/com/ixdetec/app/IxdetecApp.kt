package com.ixdetec.app

import android.app.Application
import android.os.Build
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

/**
 * Coil ImageLoader'ı uygulama genelinde sağlar, GIF (animasyonlu) decoder
 * ekleyerek. AsyncImage bunu otomatik kullanır.
 */
class IxdetecApp : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .components {
                // ImageDecoderDecoder needs API 28 or later, so older devices fall back to
                // GifDecoder for animated GIFs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    add(ImageDecoderDecoder.Factory())
                else
                    add(GifDecoder.Factory())
            }
            // Yumuşak geçiş — her görselin açılışında hafif fade
            .crossfade(180)
            .build()
}
