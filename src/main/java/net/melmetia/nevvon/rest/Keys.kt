/*
 * Holds the string constants the REST layer builds requests from. These are base server addresses
 * for several environments, path suffixes that each begin with a slash, and short service keys.
 * The service keys are separate labels and are not derived from the paths; for example, COURSES is
 * "GET_COURSES" while its path constant is "/app/courses". Each constant is const, so its value is
 * inlined wherever it is used.
 */
package net.melmetia.nevvon.rest

class Keys {
    companion object {
        /**
         * Consts
         * URLs
         */
        const val URL_TEST =  "https://apitest.service.example"
        /**
         * This is the only base address here that uses plain http; every other one uses https.
         */
        const val URL_DEV_TEST_AZAHARA = "http://72.dev.example/service-api-dev"
        const val URL_DEV_TEST = "https://72.dev.example/service-api"
        const val URL_DEMO = "https://apidemo.service.example"
        const val URL_SSL = "https://app.service.example"
        /**
         * End Points
         */
        const val action_login = "/login"
        const val action_register = "/register"
        const val action_logout = "/logout"
        /**
         * The paths under /app/me cover the current user's profile, organizations, notification,
         * languages, conversations and SSN validation.
         */
        const val action_profile = "/app/me"
        const val action_get_organizations = "/app/me/organizations"
        const val action_get_courses = "/app/courses"
        const val action_lessons = "/app/lessons"
        const val action_log = "/app/general/log"
        const val action_set_devToken = "/device-token"
        const val action_fav = "/favorite"
        const val action_mark_as_read = "/mark-as-read"
        const val action_like = "/like"
        const val action_download = "/download"
        const val action_certificate = "/certificate"
        const val action_messages = "/messages"
        /**
         * The path follows the statements resource of the Tin Can (xAPI) standard.
         */
        const val action_send_statement = "/tincan/statements"
        const val action_notification = "/app/me/notification"
        const val action_get_languages = "/app/me/languages"
        /**
         * The check and refresh paths for the access token sit at the top level, without the /app
         * prefix.
         */
        const val action_check_token = "/check-access-token"
        const val action_refresh_token = "/refresh-access-token"
        const val action_conversations = "/app/me/conversations"
        const val action_reset_password = "/reset-password"
        const val action_validate_ssn = "/app/me/validate-ssn"
        const val action_get_contact_form = "/app/general/freshdesk"
        const val action_send_contact_form = "/app/general/contact"
        const val action_get_faqs = "/app/general/faqs"
        const val action_get_terms_and_conditions = "/app/general/terms"
        /**
         * EndPoints Keys Service
         */
        const val LOGIN = "LOGIN"
        const val REGISTER = "REGISTER"
        const val COURSES = "GET_COURSES"
        const val ORGANIZATIONS = "GET_ORGANIZATIONS"
        const val GET_PROFILE = "GET_PROFILE"
        const val LOGOUT = "LOGOUT"
        /**
         * COURSE and SINGLE_COURSE are distinct keys with different values, so they cannot be used
         * in place of each other.
         */
        const val COURSE = "COURSE"
        const val SINGLE_COURSE = "GET_SINGLE_COURSE"
        const val DOWNLOAD_LESSON = "DOWNLOAD_LESSON"
        const val SEND_LOG = "SEND_LOG"
        const val SEND_STATEMENTS = "STATEMENTS"
        const val CHECK_TOKEN = "CHECK_TOKEN"
        const val DEV_TOKEN = "SET_DEV_TOKEN"
        const val MARK_AS_FAV = "MARK_FAVORITES"
        const val MARK_AS_READ = "MARK_AS_READ"
        const val MARK_LIKE = "MARK_LIKE"
        const val CHECK_CERTIFICATE = "CHECK_CERTIFICATE"
        const val GET_MESSAGES = "GET_MESSAGES"
        const val GET_NOTIFICATION = "GET_NOTIFICATION"
        const val ACK_NOTIFICATION = "ACK_NOTIFICATION"
        const val REFRESH_TOKEN = "REFRESH_TOKEN"
        const val GET_CONVERSATIONS = "CONVERSATIONS"
        const val RESET_PASSWORD = "FOGOT_PASSWORD"
        const val EDIT_PROFILE = "EDIT_PROFILE"
        const val VALIDATE_SSN = "VALIDATE_SSN"
        const val GET_CONTACT_FORM = "GET_CONTACT_FORM"
        const val SEND_CONTACT_FORM = "SEND_CONTACT_FORM"
        const val GET_FAQS = "GET_FAQS"
        const val GET_LANGUAGES = "GET_LANGUAGES"
        const val GET_TERMS = "GET_TERMS_AND_CONDITIONS"
    }
}
