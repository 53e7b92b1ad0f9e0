package ru.welsavia.aerostat.ui.common.showcase

import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

class AppShowcaseConfig : ShowcaseConfig() {
    var gravity: Int? = null
    var contentBottomMargin: Int? = null
    var contentTextAlpha: Float? = null
}
