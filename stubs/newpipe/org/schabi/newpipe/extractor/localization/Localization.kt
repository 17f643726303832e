// Stand-in for the NewPipe Extractor library's Localization and ContentCountry
// (org.schabi.newpipe.extractor.localization). Written from the app's calls.
package org.schabi.newpipe.extractor.localization

/** The language (and its country) the platform's answers are asked in. */
class Localization(val languageCode: String, val countryCode: String)

/** The country whose content the platform is asked for. */
class ContentCountry(val countryCode: String)
