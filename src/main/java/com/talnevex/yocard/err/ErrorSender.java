/*
 * Forwards ACRA crash reports to the app's server: send wraps the collected CrashReportData in a
 * SendErrorReportRequest and executes it.
 */
package com.talnevex.yocard.err;

import android.content.Context;

import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.remote.SendErrorReportRequest;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class ErrorSender implements ReportSender {

    private static final String TAG = ErrorSender.class.getSimpleName();

    public ErrorSender(Context context) {
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        try {
            new SendErrorReportRequest(report).execute();
        } catch (RemoteException e) {
            // Rethrowing as ReportSenderException tells ACRA that delivery failed and keeps the
            // original message and cause.
            throw new ReportSenderException(e.getMessage(), e);
        }
    }
}
