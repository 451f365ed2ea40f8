package instruments

// The "type" of a saved-instruments answer.
enum class ResponseType {
    /**
     * The answer asks for consent. The tests show it carries the consent intentUrl.
     */
    CONSENT_NOT_GRANTED,
    SAVED_INSTRUMENTS,
    INVALID
}
