package com.bytedance.ug.sdk.luckycat.api.view

/**
 * A view the library hands to the host, which may listen to its show and dismiss events.
 */
interface IExposeView {
    var mEventListener: IEventListener?
}
