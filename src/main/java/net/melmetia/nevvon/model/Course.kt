/*
 * Describes a course owned by an agency, with fixed identity fields and progress and status fields
 * that can change later.
 */
package net.melmetia.nevvon.model

class Course(id: Int, name: String, description: String, agencyId: Int,
             percent: Int = 0, approved: Boolean = false, blocked: Boolean = false) {
    val id: Int
    val name: String
    val description: String
    val agencyId: Int
    /**
     * percent, approved and blocked default to 0, false and false when omitted.
     */
    var percent: Int
    var approved: Boolean
    var blocked: Boolean

    init {
        this.id = id
        this.name = name
        this.description = description
        this.agencyId = agencyId
        this.percent = percent
        this.approved = approved
        this.blocked = blocked
    }
}
