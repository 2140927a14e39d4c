/*
 * Plain record decoded from JSON list entries by ItemParser; abUrl may be absent.
 */
package net.ralnevo.installtv.data

class Item(
    val name: String,
    val simple: String,
    val url: String,
    val abUrl: String?,
    val desc: String
)
