/*
 * Carries one lesson with the ids and names of its module, course and agency, optional TinCan
 * launch details, and state fields that stay writable after construction.
 */
package net.melmetia.nevvon.model

class Lesson(id: Int, title: String, description: String,
             duration: String, imgUrl: String,
             hasTincan: Boolean, tincanURL: String, tincanEndpoint: String,
             agencyId: Int, courseId: Int, courseName: String,
             moduleId: Int, moduleName: String,
             locked: Boolean = true, fav: Boolean = false, liked: Int = 0, done: Boolean = false) {
    /**
     * id, title and description are var and can be replaced later, unlike the other descriptive
     * fields.
     */
    var id: Int
    var title: String
    var description: String
    val duration: String
    val imgUrl: String
    /**
     * hasTincan is stored separately from tincanURL and tincanEndpoint, and the constructor does
     * not check them against each other.
     */
    val hasTincan: Boolean
    val tincanURL: String
    val tincanEndpoint: String

    val agencyId: Int
    val courseId: Int
    val courseName: String
    val moduleId: Int
    val moduleName: String

    /**
     * locked defaults to true, so a lesson built without it starts locked, while fav and done
     * default to false.
     */
    var locked: Boolean
    var fav: Boolean
    /**
     * liked is an Int, not a flag, and defaults to 0.
     */
    var liked: Int
    var done: Boolean

    init {
        this.id = id
        this.title = title
        this.description = description

        this.duration = duration
        this.imgUrl = imgUrl
        this.hasTincan = hasTincan
        this.tincanURL = tincanURL
        this.tincanEndpoint = tincanEndpoint

        this.agencyId = agencyId
        this.courseId = courseId
        this.courseName = courseName
        this.moduleId = moduleId
        this.moduleName = moduleName

        this.locked = locked
        this.fav = fav
        this.liked = liked
        this.done = done
    }
}
