/*
 * Logger whose info and error calls ignore their arguments, whatever enabled holds.
 */
package log

class Logger(@JvmField val enabled: Boolean) {

    fun info(tag: String, message: String) {
        // No-op.
    }

    fun error(tag: String, message: String) {
        // No-op.
    }
}
