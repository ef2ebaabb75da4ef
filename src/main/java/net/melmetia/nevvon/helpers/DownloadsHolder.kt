/*
 * Shares download objects, a selected lesson and a JSON array of lessons, and looks up a lesson in
 * that array by its four identifiers.
 */
package net.melmetia.nevvon.helpers

import net.melmetia.nevvon.downloads.DownloadObject
import org.json.JSONArray
import org.json.JSONObject

class DownloadsHolder {
    companion object {
        var downloads: ArrayList<DownloadObject>? = null
        var selectedLesson: JSONObject? = null
        var lessonsJsonArray: JSONArray? = null

        fun dispose() {
            downloads = null
            selectedLesson = null
            lessonsJsonArray = null
        }

        /**
         * Scans the array in order and returns the first object whose agency_id, course_id,
         * module_id and lesson_id all equal the arguments; it returns null if nothing matches or
         * no array is set, and a missing or non-integer key makes getInt throw JSONException.
         */
        fun findLesson(agency: Int, course: Int, module: Int, id: Int): JSONObject? {
            if (lessonsJsonArray != null) {
                for (i in 0..<lessonsJsonArray!!.length()) {
                    val lessonJson = lessonsJsonArray!!.getJSONObject(i)
                    if (lessonJson.getInt("agency_id") == agency &&
                        lessonJson.getInt("course_id") == course &&
                        lessonJson.getInt("module_id") == module &&
                        lessonJson.getInt("lesson_id") == id
                    ) {
                        return lessonJson
                    }
                }
                return null
            } else {
                return null
            }
        }
    }
}
