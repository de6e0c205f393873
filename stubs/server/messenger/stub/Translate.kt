// The stand-in messenger server used by tests and local runs: translation.
// This is a plain stand-in, not a translation: no translation engine is available here. It returns
// the text marked with the target language, "[en] text", computed from the request alone.
package messenger.stub

object Translate {
    fun translate(text: String, target: String, source: String = "auto"): String {
        if (text.isBlank()) return text
        val to = target.trim().lowercase().ifEmpty { "en" }
        val from = source.trim().lowercase()
        // Text already in the target language comes back as it is.
        return if (from == to) text else "[$to] $text"
    }
}
