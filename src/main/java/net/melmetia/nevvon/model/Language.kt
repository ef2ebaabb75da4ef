/*
 * Holds a language's name, code and locale name, built either from plain strings or from a JSON
 * object.
 */
package net.melmetia.nevvon.model

import org.json.JSONObject

class Language(name: String = "", code: String = "", locale_name: String = "") {
    var name = name
    var code = code
    var locale_name = locale_name

    /**
     * Delegates to the empty-string primary constructor, then overwrites each field from the
     * object, using an English default when a key is missing.
     */
    constructor(dic: JSONObject) : this() {
        name = dic.optString("name", "English")
        code = dic.optString("code", "EN")
        locale_name = dic.optString("locale_name", "English")
    }
}
