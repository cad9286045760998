/*
 * A stateless, shared Transformer that casts each input to CrashlyticsReport, hands it to
 * ReportSender.access$3700 and returns that result.
 */
package app.crashreport;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import transport.Transformer;

final class ReportMapper implements Transformer {

    private static final ReportMapper INSTANCE = new ReportMapper();

    private ReportMapper() {
    }

    public static Transformer lambdaFactory$() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object input) {
        // An input that is not a CrashlyticsReport throws ClassCastException here.
        return ReportSender.access$3700((CrashlyticsReport) input);
    }
}
