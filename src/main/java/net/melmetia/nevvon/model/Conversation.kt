/*
 * Groups messages under a conversation id and course id, storing the caller's list itself, so
 * later changes are shared.
 */
package net.melmetia.nevvon.model

import java.util.ArrayList

class Conversation(id: Int, courseId: String, messages: ArrayList<Message>) {
    val id: Int
    val courseId: String
    val messages: ArrayList<Message>

    init {
        this.id = id
        this.courseId = courseId
        this.messages = messages
    }
}
