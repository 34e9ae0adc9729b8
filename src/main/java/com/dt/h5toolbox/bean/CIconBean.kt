/*
 * Mutable holder whose fields start as empty text and zero until set.
 */
package com.dt.h5toolbox.bean

/** A page's offer of a desktop shortcut: its icon address, token id, name, open mode and page address. */
class CIconBean {
    var icon: String = ""
    var id: String = ""
    var name: String = ""
    var open: Int = 0
    var url: String = ""
}
