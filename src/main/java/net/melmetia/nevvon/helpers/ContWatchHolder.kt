/*
 * Keeps a shared lesson list and turns it into a JSON array string of lesson identifiers.
 */
package net.melmetia.nevvon.helpers

import net.melmetia.nevvon.model.Lesson
import org.json.JSONArray
import org.json.JSONObject

class ContWatchHolder {
    companion object {
        var lessons: ArrayList<Lesson>? = null

        fun dispose() {
            lessons = null
        }

        /**
         * Returns an empty string when the list is null or empty; otherwise it writes one object
         * per lesson, so two lessons give a two-element array, each with agency_id, course_id,
         * module_id and id.
         */
        fun toJSONString(): String {
            if (lessons != null) {
                if (lessons!!.size > 0) {
                    val jArr = JSONArray()
                    for (lesson in lessons!!) {
                        val jObj = JSONObject()
                        jObj.put("agency_id", lesson.agencyId)
                        jObj.put("course_id", lesson.courseId)
                        jObj.put("module_id", lesson.moduleId)
                        jObj.put("id", lesson.id)
                        jArr.put(jObj)
                    }
                    return jArr.toString()
                }
            }
            return ""
        }
    }
}
