/*
 * Turns server timestamps into relative, localized labels: just now, minutes, yesterday, hours, or
 * a date. formatRelative keeps a static list of TimeFormatter rules, parses the input with
 * DATE_FORMAT, and returns the first non-null result any rule gives for the elapsed milliseconds.
 * RangeTimeFormatter handles ages below a threshold as fixed text, as a DateFormat, or through a
 * composite of children. YesterdayTimeFormatter matches by calendar day instead.
 */
package com.naver.glink.android.sdk.util;

import android.text.TextUtils;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.request.RequestHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateFormatUtils {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.getDefault());
    private static String langCode;
    private static List<TimeFormatter> formatters;

    public static String formatRelative(String date) {
        // Labels come from string resources and date formats from the locale in effect at build
        // time, so the list is built on first use and rebuilt after any change of language code.
        if (!TextUtils.equals(langCode, RequestHelper.getLangCode()) || formatters == null) {
            langCode = RequestHelper.getLangCode();
            formatters = new ArrayList<>();
            formatters.add(createMinuteRule());
            formatters.add(new YesterdayTimeFormatter());
            formatters.add(createHourRule());
            formatters.add(createDateRule(TimeUnit.DAYS.toMillis(30), DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)));
            formatters.add(createDateRule(Long.MAX_VALUE, DateFormat.getDateInstance(DateFormat.MEDIUM)));
        }

        try {
            final Date parsedDate = DATE_FORMAT.parse(date);

            // A timestamp in the future gives a negative difference, which falls below the first
            // threshold and formats as just now.
            long timeDiff = new Date().getTime() - parsedDate.getTime();

            for (TimeFormatter formatter : formatters) {
                final String formatted = formatter.format(parsedDate, timeDiff);
                if (formatted != null) {
                    return formatted;
                }
            }
        } catch (Exception e) {
            // Unparsable input is returned unchanged, as it also is when no rule matches.
            return date;
        }

        return date;
    }

    // Rules are tried in order: minutes within an hour, yesterday, hours within a day,
    // date and time within 30 days, then the date only.

    static TimeFormatter createMinuteRule() {
        final List<RangeTimeFormatter> rules = new ArrayList<>();

        rules.add(createTextRule(TimeUnit.MINUTES.toMillis(1), GlinkSdk.getString(R.string.date_format_just_now)));
        // Threshold i minutes carries the label i - 1, so an age of 90 seconds fails the 1-minute
        // rule, passes the 2-minute one and reads as 1 minute; the composite covers ages under 60
        // minutes.
        for (int i = 2; i <= 60; i++) {
            rules.add(createTextRule(TimeUnit.MINUTES.toMillis(i), GlinkSdk.getFormattedString(R.string.date_format_mins, i - 1)));
        }

        return createCompositeRule(rules);
    }

    static TimeFormatter createHourRule() {
        final List<RangeTimeFormatter> rules = new ArrayList<>();

        // Same pattern in hours: the 2-hour child covers ages from 60 to 120 minutes as 1, and an
        // age of 3h20m stops at the 4-hour threshold and shows 3.
        for (int i = 2; i <= 24; i++) {
            rules.add(createTextRule(TimeUnit.HOURS.toMillis(i), GlinkSdk.getFormattedString(R.string.date_format_hrs, i - 1)));
        }

        return createCompositeRule(rules);
    }

    static RangeTimeFormatter createTextRule(long threshold, String text) {
        return new RangeTimeFormatter(threshold, text, null);
    }

    static RangeTimeFormatter createDateRule(long threshold, DateFormat format) {
        return new RangeTimeFormatter(threshold, null, format);
    }

    static RangeTimeFormatter createCompositeRule(List<RangeTimeFormatter> children) {
        return new RangeTimeFormatter(children);
    }

    private interface TimeFormatter {
        String format(Date date, long delta);
    }

    private static class RangeTimeFormatter implements TimeFormatter {
        final long threshold;

        final String text;
        final DateFormat format;
        final List<RangeTimeFormatter> children;

        RangeTimeFormatter(long threshold, String text, DateFormat format) {
            this.threshold = threshold;
            this.text = text;
            this.format = format;
            this.children = Collections.emptyList();
        }

        RangeTimeFormatter(List<RangeTimeFormatter> children) {
            // A composite takes its last child's threshold as its own, so the children must be in
            // ascending order and the list must not be empty.
            this.threshold = children.get(children.size() - 1).threshold;
            this.text = null;
            this.format = null;
            this.children = children;
        }

        @Override
        public String format(Date date, long delta) {
            // A delta at or above the threshold means this rule does not apply; null lets the
            // caller try the next one.
            if (delta >= threshold) {
                return null;
            }

            if (children.isEmpty()) {
                if (text != null) {
                    return text;
                }

                if (format != null) {
                    return format.format(date);
                }
            } else {
                for (RangeTimeFormatter child : children) {
                    final String formatted = child.format(date, delta);
                    if (formatted != null) {
                        return formatted;
                    }
                }
            }

            // Reached by a leaf with neither text nor format, or by a composite whose children all
            // decline.
            return null;
        }
    }

    private static class YesterdayTimeFormatter implements TimeFormatter {

        final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        @Override
        public String format(Date date, long delta) {
            // Compares calendar fields only and ignores delta, so anything dated on the previous
            // day in the default time zone matches, even if it is only minutes old just after
            // midnight; because this rule sits before the hour rule, it wins for such times.
            final Calendar targetDate = Calendar.getInstance();
            targetDate.setTime(date);

            final Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);

            if (targetDate.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                    && targetDate.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH)
                    && targetDate.get(Calendar.DAY_OF_MONTH) == yesterday.get(Calendar.DAY_OF_MONTH)) {

                return GlinkSdk.getString(R.string.date_format_yesterday) + " " + timeFormat.format(date);
            }

            return null;
        }
    }
}
