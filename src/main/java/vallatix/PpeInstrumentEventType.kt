package vallatix

// The instrument a wallet-intent payment preselects, as events report it.
enum class PpeInstrumentEventType {
    /**
     * Reported by name, so renaming a constant changes the reported value.
     */
    FLASHPE,
    ACCOUNT,
    PPE_DIRECT
}
