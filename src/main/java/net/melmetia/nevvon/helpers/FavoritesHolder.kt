/*
 * Holds the favorite lessons list in a static field until dispose sets it to null.
 */
package net.melmetia.nevvon.helpers

import net.melmetia.nevvon.model.Lesson

class FavoritesHolder {
    companion object {
        var lessons: ArrayList<Lesson>? = null

        fun dispose() {
            lessons = null
        }
    }
}
