/*
 * Function object that builds a new instance on every invoke call.
 */
package ru.welsavia.aerostat.ui.main.show

import ru.welsavia.aerostat.integration.yandex.YandexMusic

internal object YandexMusicInitializer : () -> YandexMusic {
    override fun invoke(): YandexMusic = YandexMusic()
}
