/*
 * Limits text typed into an Android text field by its byte length in the KSC5601 charset rather
 * than by its character count. The framework calls filter on each edit: it builds the text the
 * edit would produce and works out how many characters of the inserted source fit. It then returns
 * null to keep the edit, an empty string to drop it, or a prefix of the source. remainingLength
 * and fitLength both measure through byteLength, which returns 0 for empty input or when the
 * charset is unavailable.
 */
package com.naver.glink.android.sdk.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ByteLengthInputFilter implements InputFilter {
    private static final String TAG = "ByteLengthInputFilter";

    /**
     * Upper bound in bytes for the field's whole text; it is fixed at construction.
     */
    private int mMaxByteLength;

    public ByteLengthInputFilter(int maxByteLength) {
        super();
        this.mMaxByteLength = maxByteLength;
    }

    public static int byteLength(String string) {
        if (TextUtils.isEmpty(string)) {
            return 0;
        } else {
            try {
                // In KSC5601, ASCII characters take one byte and Hangul syllables take two, so
                // "ab가" measures 4.
                byte[] bytes = string.getBytes("KSC5601");

                return bytes.length;
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "exception: " + e);
            }
        }

        // Reached only when the charset lookup has failed.
        return 0;
    }

    /* (non-Javadoc)
     * @see android.text.InputFilter#filter(java.lang.CharSequence, int, int, android.text.Spanned, int, int)
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        //
        // dest:                           source:
        //  ↓                               ↓
        // |  |  |  |  |  |  |  |  |     |  |  |  |
        //              ↑                    ↑
        //            dstart,dend           start,end
        //
        // changedText = dest.subSequence(0, dstart) + source.subSequence(start, end) + dest.subSequence(dend, dest.length)
        // remainedTextLength = remainingLength(changedText)
        // remaining = remainedTextLength - (dest.length - (dend - dstart))
        //

        try {
            String changedText = new String();

            changedText += dest.subSequence(0, dstart);
            changedText += source.subSequence(start, end);
            changedText += dest.subSequence(dend, dest.length());
            int remainedTextLength = remainingLength(changedText);
            // Worked example: with a 10-byte limit, dest "ab" and "가" typed at position 2,
            // changedText is "ab가", which gives 10 - (4 - 3) = 9, so remaining = 9 - 2 = 7; since
            // 7 >= 1 inserted character, the edit is kept.
            int remaining = remainedTextLength - (dest.length() - (dend - dstart));

            // A negative count is clamped to zero, so the branches below treat it as no room left.
            if (remaining < 0) {
                remaining = 0;
            }

            // The number of source characters, counted from start, whose bytes fit into what dest
            // leaves of the byte budget once its replaced range is gone.
            int fittedLength = fitLength(dest.subSequence(0, dstart) + dest.subSequence(dend, dest.length()).toString(),
                    source.toString(), start);
            // Per the InputFilter contract, returning "" drops the whole inserted source, while
            // returning null in the next branch keeps it unchanged.
            if (remaining <= 0 && fittedLength <= 0) {
                return "";
            } else if (remaining >= end - start) {
                return null;
            } else if (dest.length() == 0 && fittedLength <= 0) {
                return source.subSequence(start, start + remaining);
            } else if (fittedLength <= 0) {
                return source.subSequence(start, start+source.length()-1);
            } else {
                return source.subSequence(start, start + fittedLength);
            }

        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // Any index error from the subSequence calls ends here and drops the edit.
        return "";
    }

    /**
     * Starts from the whole tail of insert after insertStartPos and drops one character at a time
     * until its bytes fit in the budget that dest leaves; for example, with a limit of 4, dest
     * "abc" and insert "가나", 1 byte is left, so the count falls from 2 to 1 to 0.
     */
    protected int fitLength(String dest, String insert, int insertStartPos) {
        int insertTextLength = insert.length() - insertStartPos;
        final int remain = mMaxByteLength - byteLength(dest);

        for (;byteLength(insert.subSequence(insertStartPos, insertStartPos+insertTextLength).toString()) > remain;) {
            insertTextLength--;
        }

        return insertTextLength;
    }

    /**
     * Returns the limit minus the bytes beyond one per character, so only multi-byte characters
     * reduce it; empty text yields 0 rather than the limit.
     */
    protected int remainingLength(String text) {
        if (byteLength(text) == 0) {
            return 0;
        } else {
            return mMaxByteLength - (byteLength(text) - text.length());
        }
    }
}
