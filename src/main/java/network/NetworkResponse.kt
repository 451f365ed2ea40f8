/*
 * Carries a network call's success flag, response code and optional body text.
 */
package network

data class NetworkResponse(val isSuccess: Boolean,
                           val responseCode: Int,
                           val body: String?) {

    /**
     * Prints the body under the label responseBody; a null body shows as null.
     */
    override fun toString(): String {
        return "NetworkResponse(" +
                "isSuccess=$isSuccess, " +
                "responseCode=$responseCode, " +
                "responseBody=$body)"
    }
}
