/*
 * Models authentication credentials as a sealed hierarchy with one token-holding variant.
 */
package network

sealed class Credentials {
    data class TokenCredentials(val token: String) : Credentials() {
        override fun toString(): String {
            return "PrimerTokenAuth(token=$token)"
        }
    }
}
