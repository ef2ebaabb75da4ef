/*
 * Keeps the agency list and the chosen agency in process-wide static fields, cleared together by
 * dispose or one at a time.
 */
package net.melmetia.nevvon.helpers

import net.melmetia.nevvon.model.Agency

class AgenciesHolder {
    companion object {
        var agencies: ArrayList<Agency>? = null
        var selectedAgency: Agency? = null

        fun dispose() {
            agencies = null
            selectedAgency = null
        }

        fun disposeAgencies() {
            agencies = null
        }

        fun disposeSelectedAgency() {
            selectedAgency = null
        }
    }
}
