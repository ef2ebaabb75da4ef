/*
 * Represents one message tied to an agency, course, module and lesson, with send-time and read
 * state that can change after construction.
 */
package net.melmetia.nevvon.model

import java.util.Date

class Message(id: Int, title: String, description: String, imgUrl: String,
              agencyId: Int, courseId: String, moduleId: String, lessonId: String,
              isMine: Boolean = false, sendTime: Date?, sendStr: String? = null, isRead: Boolean = false) {
    val id: Int
    val title: String
    val description: String
    val imgUrl: String
    val agencyId: Int
    val courseId: String
    val moduleId: String
    val lessonId: String

    /**
     * isMine defaults to false and cannot change once set.
     */
    val isMine: Boolean
    /**
     * sendTime has no default and may be null.
     */
    var sendTime: Date?
    var sendStr: String?
    var isRead: Boolean

    init {
        this.id = id
        this.title = title
        this.description = description
        this.imgUrl = imgUrl
        this.agencyId = agencyId
        this.courseId = courseId
        this.moduleId = moduleId
        this.lessonId = lessonId

        this.isMine = isMine
        // sendTime has no default but follows the defaulted isMine, so a positional caller must
        // also pass isMine, or else name sendTime.
        this.sendTime = sendTime
        this.sendStr = sendStr
        // isRead starts false unless given and stays writable.
        this.isRead = isRead
    }
}
