/*
 * Keeps the currently selected Module in a static field until dispose clears it.
 */
package net.melmetia.nevvon.helpers

import net.melmetia.nevvon.model.Module

class ModuleHolder {
    companion object {
        var selectedModule: Module? = null

        fun dispose() {
            selectedModule = null
        }
    }
}
