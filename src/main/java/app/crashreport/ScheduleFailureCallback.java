/*
 * A callback that captures a Scheduler and a Reporter when it is created, and on onSchedule passes
 * both, plus the exception, to ReportSender.access$3600.
 */
package app.crashreport;

import reporting.Reporter;

import scheduling.Scheduler;

import transport.ScheduleCallback;

final class ScheduleFailureCallback implements ScheduleCallback {

    private final Scheduler scheduler;

    private final Reporter reporter;

    private ScheduleFailureCallback(Scheduler scheduler, Reporter reporter) {
        this.scheduler = scheduler;
        this.reporter = reporter;
    }

    /**
     * Each call builds a new instance, because every callback carries its own captured scheduler
     * and reporter.
     */
    public static ScheduleCallback lambdaFactory$(Scheduler scheduler, Reporter reporter) {
        return new ScheduleFailureCallback(scheduler, reporter);
    }

    @Override
    public void onSchedule(Exception exception) {
        ReportSender.access$3600(this.scheduler, this.reporter, exception);
    }
}
