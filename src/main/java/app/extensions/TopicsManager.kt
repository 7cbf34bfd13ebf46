package app.extensions

/**
 * The one process-wide topics holder that presenters reach through the topicsInstance extension.
 */
class TopicsManager private constructor() {

    companion object {
        private val instance = TopicsManager()

        @JvmStatic
        fun getInstance(): TopicsManager = instance
    }
}
