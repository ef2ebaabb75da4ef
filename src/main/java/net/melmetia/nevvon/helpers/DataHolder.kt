/*
 * Shares course, module and lesson lists across the app through static fields, and dispose resets
 * all three to null together.
 */
package net.melmetia.nevvon.helpers

import net.melmetia.nevvon.model.Course
import net.melmetia.nevvon.model.Lesson
import net.melmetia.nevvon.model.Module

class DataHolder {
    companion object {
        var courses: ArrayList<Course>? = null
        var modules: ArrayList<Module>? = null
        var lessons: ArrayList<Lesson>? = null

        fun dispose() {
            courses = null
            modules = null
            lessons = null
        }
    }
}
