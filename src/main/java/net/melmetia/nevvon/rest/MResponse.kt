/*
 * Holds one request's outcome: error flag, code, message, result, sent parameters.
 */
package net.melmetia.nevvon.rest

import org.json.JSONObject

class MResponse (var operation:String, var service:String, var hasError:Boolean, var errorCode:Int, var errorMessage:String, var result: JSONObject?, var paramsSent: JSONObject?)
