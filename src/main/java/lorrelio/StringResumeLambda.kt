package lorrelio

import kotlin.coroutines.Continuation

/**
 * Turns a Continuation into a String callback that resumes it successfully.
 */
internal class StringResumeLambda(private val continuation: Continuation<String>) : Function1<String, Unit> {
    override fun invoke(s: String) {
        continuation.resumeWith(Result.success(s))
    }
}
