// Stand-in for the NewPipe Extractor library's exceptions (org.schabi.newpipe.extractor.exceptions).
// Written from the app's calls: age-restricted and private content are kinds of unavailable content.
package org.schabi.newpipe.extractor.exceptions

/** Anything the extractor cannot turn into an answer. */
open class ExtractionException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** A link or an answer of the platform that cannot be read. */
class ParsingException(message: String, cause: Throwable? = null) : ExtractionException(message, cause)

/** The platform reports the content missing or removed. */
open class ContentNotAvailableException(message: String) : ExtractionException(message)

class AgeRestrictedContentException(message: String) : ContentNotAvailableException(message)

class PrivateContentException(message: String) : ContentNotAvailableException(message)
