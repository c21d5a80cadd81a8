package com.altatix.notification

/** Tells the person about work under way. */
fun interface Notifier {
    fun begin(work: Work): Working

    /** One piece of work begun; each ends once, as done, failed or cancelled. */
    interface Working {
        fun done(message: String? = null)
        fun failed(reason: String)
        fun cancelled()
    }

    companion object {
        /** Tells nobody. */
        val NONE = Notifier {
            object : Working {
                override fun done(message: String?) {}
                override fun failed(reason: String) {}
                override fun cancelled() {}
            }
        }
    }
}

/** Work a person is told of. */
data class Work(val id: String, val title: String)

/** The words a failure is reported in. */
object FailureReason {
    /** The error's own message, or [fallback] when it has none. */
    fun of(error: Throwable, fallback: String): String = error.message?.takeIf { it.isNotBlank() } ?: fallback
}
