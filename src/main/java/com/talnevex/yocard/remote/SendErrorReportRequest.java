/*
 * Turns an ACRA crash report into a one-entry "applicationLogs" JSON body for the
 * SendApplicationLogs remote call. The constructor only stores the CrashReportData, and
 * getRequestParameters reads it when the body is needed. That method picks crash or debug
 * labelling and level from the silent flag, takes the crash date or the current time, and joins
 * the version and device fields. It then attaches a NAME=value text dump of a fixed set of report
 * fields. parseJson returns true for any response it is given, so the Boolean result holds no
 * server data.
 */
package com.talnevex.yocard.remote;

import android.text.TextUtils;
import android.util.Xml;

import com.talnevex.yocard.err.ErrorReport;
import com.talnevex.yocard.ui.tools.Utils;
import com.talnevex.yocard.util.DateTools;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.EnumSet;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class SendErrorReportRequest extends BaseRequest<Boolean> {

    private static final String REQUEST = "SendApplicationLogs";
    private static final String TAG = SendErrorReportRequest.class.getSimpleName();

    /**
     * Fields written into the "Other" text; EnumSet iterates in ReportField declaration order, not
     * in the order listed here.
     */
    private static final EnumSet<ReportField> OTHER_REPORT_FIELDS = EnumSet.of(
            ReportField.DEVICE_ID,
            ReportField.APP_VERSION_CODE,
            ReportField.APP_VERSION_NAME,
            ReportField.PHONE_MODEL,
            ReportField.ANDROID_VERSION,
            ReportField.BUILD,
            ReportField.TOTAL_MEM_SIZE,
            ReportField.AVAILABLE_MEM_SIZE,
            ReportField.STACK_TRACE,
            ReportField.DISPLAY,
            ReportField.USER_APP_START_DATE,
            ReportField.USER_CRASH_DATE,
            ReportField.SHARED_PREFERENCES
    );

    /**
     * Set once by the constructor and read by getRequestParameters, writeXml and writeToString.
     */
    private CrashReportData errorContent;

    public SendErrorReportRequest(CrashReportData content) {
        // The server method is "sendapplicationlogs" and its reply is expected under
        // "SendApplicationLogsResult".
        super(REQUEST.toLowerCase(), REQUEST + "Result");
        errorContent = content;
    }


    @Override
    protected Boolean parseJson(JSONObject response) throws JSONException, RemoteException {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected JSONObject getRequestParameters() throws RemoteException, JSONException {
        // Only the exact string "true" counts as silent; a missing or different value gives a
        // crash report at Fatal level.
        boolean isSilent = "true".equals(errorContent.get(ReportField.IS_SILENT));

        JSONObject json = new JSONObject();
        JSONArray appLogsList = new JSONArray();
        JSONObject appLog = new JSONObject();
        // A silent report is named "Android Debug Report", any other "Android Crash Report".
        appLog.put("LogName", "Android " + (isSilent ? "Debug" : "Crash") + " Report");
        appLog.put("Level", isSilent ? ErrorReport.ErrorLevel.Warning.code() : ErrorReport.ErrorLevel.Fatal.code());
        String stackTrace = errorContent.get(ReportField.STACK_TRACE);
        appLog.put("StackTrace", stackTrace);
        String crashDate = errorContent.get(ReportField.USER_CRASH_DATE);
        // The current time is the default, kept when the crash date is absent or cannot be parsed.
        Calendar calendar = Calendar.getInstance();
        if (crashDate != null) {
            try {
                final DateFormat dateFormat = DateFormat.getInstance();
                // A ParseException is swallowed, so an unparseable date leaves the calendar at the
                // current time.
                calendar.setTime(dateFormat.parse(crashDate));
            } catch (ParseException e) {
            }
        }
        appLog.put("Date", DateTools.dateToJsonNet(calendar));
        // Builds "name|code|device" and drops each absent part with its separator; for example
        // name "2.1", code "45" and no device id give "2.1|45".
        String appVersion = "";
        appVersion += errorContent.get(ReportField.APP_VERSION_NAME) == null ? "" : errorContent.get(ReportField.APP_VERSION_NAME);
        appVersion += errorContent.get(ReportField.APP_VERSION_CODE) == null ? "" : "|" + errorContent.get(ReportField.APP_VERSION_CODE);
        appVersion += errorContent.get(ReportField.DEVICE_ID) == null ? "" : "|" + errorContent.get(ReportField.DEVICE_ID);

        appLog.put("AppVersion", appVersion);
        appLog.put("PhoneModel", errorContent.get(ReportField.PHONE_MODEL) == null ? "" : errorContent.get(ReportField.PHONE_MODEL));
        appLog.put("PlatformType", 2);    //android
        appLog.put("PlatformVersion", errorContent.get(ReportField.ANDROID_VERSION) == null ? "" : errorContent.get(ReportField.ANDROID_VERSION));

        // Falls back to ACRA's default mail field list when the configuration lists no custom
        // fields.
        ReportField[] customReportFields = ACRA.getConfig().customReportContent();
        if (customReportFields.length == 0) {
            customReportFields = ACRA.DEFAULT_MAIL_REPORT_FIELDS;
        }
        appLog.put("Other", writeToString(customReportFields));

        appLogsList.put(appLog);
        json.put("applicationLogs", appLogsList);

        return json;
    }

    /**
     * Emits <fields number="N"> with one <field name="..."> per field whose value is non-empty; N
     * counts every field passed, including the skipped ones. On a serializer error it logs and
     * returns whatever text was written so far.
     */
    private String writeXml(ReportField[] fields) {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter result = new StringWriter();
        try {
            serializer.setOutput(result);
            serializer.startTag("", "fields");
            serializer.attribute("", "number", String.valueOf(fields.length));
            for (ReportField field : fields) {
                final String value = errorContent.get(field);
                if (!TextUtils.isEmpty(value)) {
                    serializer.startTag("", "field");
                    serializer.attribute("", "name", field.name());
                    serializer.text(value);
                    serializer.endTag("", "field");
                }
            }
            serializer.endTag("", "fields");
        } catch (Exception e) {
            Utils.logError(TAG, e.getMessage(), e);
        }
        return result.toString();
    }
    
    /**
     * Writes one "NAME=value" line per OTHER_REPORT_FIELDS entry in enum order. Any exception is
     * logged and the lines built up to that point are returned.
     */
    private String writeToString(ReportField[] fields) {
        StringBuilder sb = new StringBuilder();
        try {
            for (ReportField field : OTHER_REPORT_FIELDS) {
                sb.append(field.name())
                        .append("=")
                        .append(errorContent.getProperty(field))
                        .append("\n");
            }
        } catch (Exception e) {
            Utils.logError(TAG, e.getMessage(), e);
        }
        return sb.toString();
    }    
}
