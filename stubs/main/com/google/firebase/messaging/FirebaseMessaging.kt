// Stand-in for the push service's client, Firebase Cloud Messaging, whose served build needs Google
// Play services and a push server that these machines lack: it keeps the device's topics itself and
// answers through Google's real Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    private val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String): Task<Void> = update(topic) { topics.add(it) }

    fun unsubscribeFromTopic(topic: String): Task<Void> = update(topic) { topics.remove(it) }

    private fun update(topic: String, change: (String) -> Unit): Task<Void> {
        if (!TOPIC_NAME.matches(topic)) {
            return Tasks.forException(IllegalArgumentException("Invalid topic name: $topic"))
        }
        synchronized(topics) { change(topic) }
        return Tasks.forResult(null)
    }

    companion object {
        private val TOPIC_NAME = Regex("[a-zA-Z0-9-_.~%]{1,900}")
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
