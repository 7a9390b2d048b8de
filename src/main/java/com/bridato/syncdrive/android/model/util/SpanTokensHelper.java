/*
 * Static helpers for text marked by a pair of token strings. One applies styles to the text
 * between the first two occurrences of the token and deletes both tokens. Another returns that
 * enclosed text. A third makes links in a TextView respond to taps. Only the first pair of tokens
 * is used, and text without a closing token is left alone.
 */
package com.bridato.syncdrive.android.model.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.CharacterStyle;
import android.widget.TextView;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpanTokensHelper
{
    @Inject
    public SpanTokensHelper() {
    }

    public static void enableLinkMovement(TextView view) {
        if (view == null) {
            return;
        }
        MovementMethod mm = view.getMovementMethod();
        // A LinkMovementMethod already in place is kept, and any other movement method is
        // replaced.
        if (mm == null || !(mm instanceof LinkMovementMethod)) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static CharSequence applySpansBetweenTokens(
            CharSequence inputString, String tokenStr, CharacterStyle... spans) {
        int tokenLen = tokenStr.length();
        int firstTokenLocation = inputString.toString().indexOf(tokenStr);
        // If the token is missing, indexOf gives -1, so the search for the closing token also
        // fails and the input is returned unchanged.
        int startPosition = firstTokenLocation + tokenLen;
        int endPosition = inputString.toString().indexOf(tokenStr, startPosition);
        if ((startPosition >= 0) && (endPosition >= 0)) {
            SpannableStringBuilder deleteTokenSpannableStringBuilder = new SpannableStringBuilder(
                    inputString);
            for (CharacterStyle span : spans) {
                // For "Tap #here# now" with token "#": first = 4, start = 5, end = 9, so the spans
                // cover "here". EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge
                // outside the span.
                deleteTokenSpannableStringBuilder.setSpan(span, startPosition, endPosition,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The closing token is deleted first so that startPosition still points at the opening
            // token. Deleting 9..10 and then 4..5 gives "Tap here now", and the builder shifts the
            // span to 4..8.
            deleteTokenSpannableStringBuilder.delete(endPosition, endPosition + tokenLen);
            deleteTokenSpannableStringBuilder.delete(startPosition - tokenLen, startPosition);
            return deleteTokenSpannableStringBuilder;
        } else {
            return inputString;
        }
    }

    public static CharSequence extractBetweenTokens(CharSequence inputChar, String tokenStr) {
        int tokenLen = tokenStr.length();
        int firstTokenLocation = inputChar.toString().indexOf(tokenStr);
        int startPosition = firstTokenLocation + tokenLen;
        int endPosition = inputChar.toString().indexOf(tokenStr, startPosition);
        if ((startPosition >= 0) && (endPosition >= 0)) {
            // With "Tap #here# now" and "#" this returns "here"; null means no closing token was
            // found.
            return inputChar.subSequence(startPosition, endPosition);
        } else {
            return null;
        }
    }
}
