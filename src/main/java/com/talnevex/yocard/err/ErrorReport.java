/*
 * Gathers error-reporting constants: the ACRA fields collected for a basic crash report, and
 * ErrorLevel, which maps five severities to the codes 1 to 5.
 */
package com.talnevex.yocard.err;

import org.acra.ReportField;

public class ErrorReport {

    public static final ReportField[] BASIC_REPORT_CONTENT = new ReportField[]{
            ReportField.APP_VERSION_CODE,
            ReportField.APP_VERSION_NAME,
            ReportField.ANDROID_VERSION,
            ReportField.PHONE_MODEL,
            ReportField.BRAND,
            ReportField.ANDROID_VERSION,
            ReportField.STACK_TRACE,
            ReportField.USER_CRASH_DATE,
    };

    public enum ErrorLevel {
        /**
         * Codes rise with severity, so a larger code means a more serious level.
         */
        Debug(1), Info(2), Warning(3), Error(4), Fatal(5);

        private final int code;

        ErrorLevel(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }
}
