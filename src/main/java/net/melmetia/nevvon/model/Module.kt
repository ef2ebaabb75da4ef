/*
 * Holds a module's fixed identity fields and its course id, plus a writable percent that defaults
 * to 0.
 */
package net.melmetia.nevvon.model

class Module(id: Int, title: String, description: String, imgUrl: String, courseId: Int, percent: Int = 0) {
    val id: Int
    val title: String
    val description: String
    val imgUrl: String
    val courseId: Int
    var percent: Int

    init {
        this.id = id
        this.title = title
        this.description = description
        this.imgUrl = imgUrl
        this.courseId = courseId
        this.percent = percent
    }
}
