/*
 * Call-log extractor type with an empty body, relying on Extractor alone.
 */
package com.minonia.mct.sdk.content.extractors;

import com.minonia.mct.sdk.interfaces.Extractor;

public class CallLogsExtractor implements Extractor {
}
