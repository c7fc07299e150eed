// Stand-in for com.yuyakaido.android.cardstackview.Direction (the CardStackView library, which is
// not served by the registries here). The app uses only this enum of swipe directions.
package com.yuyakaido.android.cardstackview

/** The directions a card can be swiped in. */
enum class Direction {
    Left,
    Right,
    Top,
    Bottom
}
