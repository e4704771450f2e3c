/*
 * Percent-encodes a single path segment. Unreserved characters, sub-delimiters, ':' and '@' stay
 * literal, while '/' is encoded.
 */
package app.web

import android.net.Uri

/** 对路径段应用统一的 URL 编码规则。 */
internal class SegmentEncoder : (String) -> String {
    override fun invoke(segment: String) = Uri.encode(segment, "-_.~!\$&'()*+,;=:@")
}
