/*
 * Holds an agency's numeric id, name and color string, all fixed at construction.
 */
package net.melmetia.nevvon.model

class Agency(id: Int, name: String, color: String) {
    val id: Int
    val name: String
    val color: String

    init {
        this.id = id
        this.name = name
        this.color = color
    }
}
