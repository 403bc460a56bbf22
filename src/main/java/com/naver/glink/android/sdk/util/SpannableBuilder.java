/*
 * Builds a SpannableStringBuilder from plain and colored pieces. Text accumulates in a
 * StringBuilder, each colored piece records a ForegroundColorSpan with its character range, and
 * build applies all recorded spans to a fresh copy of the text.
 */
package com.naver.glink.android.sdk.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.naver.glink.android.sdk.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class SpannableBuilder {
    private List<SpanSegment> spans;
    private StringBuilder text;

    public SpannableBuilder() {
        spans = new ArrayList<>();
        text = new StringBuilder();
    }

    public SpannableBuilder append(String text) {
        // Null or empty strings are skipped, and the builder is returned for chaining either way.
        if (!TextUtils.isEmpty(text)) {
            this.text.append(text);
        }
        return this;
    }

    public SpannableBuilder appendColored(String text, int color) {
        if (!TextUtils.isEmpty(text)) {
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            // The range is taken before appending, so append("Hi ") followed by
            // appendColored("Bob", c) records the range 3 to 6.
            spans.add(new SpanSegment(span, this.text.length(), this.text.length() + text.length()));
            this.text.append(text);
        }
        return this;
    }

    public SpannableStringBuilder build() {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text.toString());

        for (SpanSegment segment : spans) {
            // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of a range out of its
            // color.
            stringBuilder.setSpan(segment.span, segment.start, segment.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return stringBuilder;
    }

    private static class SpanSegment extends BaseModel {
        final Object span;
        final int start;
        final int end;

        SpanSegment(Object span, int start, int end) {
            this.span = span;
            this.start = start;
            this.end = end;
        }
    }
}
