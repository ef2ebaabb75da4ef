/*
 * Keeps the conversation list and the selected conversation in static fields; dispose clears both,
 * and disposeSelectedConversation clears only the selection.
 */
package net.melmetia.nevvon.helpers

import net.melmetia.nevvon.model.Conversation

class ConversationsHolder {
    companion object {
        var conversations: ArrayList<Conversation>? = null
        var selectedConversation: Conversation? = null

        fun dispose() {
            conversations = null
            selectedConversation = null
        }

        fun disposeSelectedConversation() {
            selectedConversation = null
        }
    }
}
