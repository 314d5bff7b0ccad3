/*
 * Follows a crash report end to end. An exception handed to ACRA's reporter schedules a job, and
 * the test plays the system by running JobSenderService for that job. The report must reach the
 * stub cabinet's crash endpoint as JSON with the app's version fields, the stack trace and
 * IS_SILENT false.
 */
package ru.fenlazo.app;

import static org.junit.Assert.*;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import cabinet.CabinetServer;

import org.acra.ACRA;
import org.acra.sender.JobSenderService;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Crash reports: ACRA, set up by App, sends the report as JSON to /lk/app/crash. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    @Test public void crashIsReportedAsJsonToTheCabinet() throws Exception {
        CabinetServer s = Stub.server();
        Context app = RuntimeEnvironment.getApplication();
        // What ACRA's handler does with an uncaught crash, without ending the test's process.
        ACRA.getErrorReporter().handleException(new IllegalStateException("crash-5"), false);

        // The system's part: JobScheduler runs the job that ACRA scheduled.
        JobScheduler js = app.getSystemService(JobScheduler.class);
        // The job is scheduled asynchronously after handleException, so the test polls until it
        // appears.
        assertTrue(Stub.until(() -> !js.getAllPendingJobs().isEmpty()));
        JobInfo job = js.getAllPendingJobs().get(0);
        // The only pending job must belong to ACRA's sender service, since that is the job the
        // test runs by hand.
        assertEquals(JobSenderService.class.getName(), job.getService().getClassName());
        JobSenderService svc = Robolectric.setupService(JobSenderService.class);
        // JobParameters are built from the pending job's id and extras, the parts of that job the
        // sender is handed here; the remaining arguments are left empty.
        svc.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
            false, false, false, null, null, null));

        assertTrue(Stub.until(() -> s.received("/lk/app/crash").stream().anyMatch(r -> r.body.contains("crash-5"))));
        JSONObject report = new JSONObject(s.received("/lk/app/crash").stream()
            .filter(r -> r.body.contains("crash-5")).findFirst().get().body);
        assertEquals(40, report.getInt("APP_VERSION_CODE"));
        assertEquals("1.6.17", report.getString("APP_VERSION_NAME"));
        // The stack trace starts with the exception's class and message, as Throwable.toString
        // prints them.
        assertTrue(report.getString("STACK_TRACE").startsWith("java.lang.IllegalStateException: crash-5"));
        // handleException reports without the silent flag, so the JSON carries IS_SILENT false.
        assertFalse(report.getBoolean("IS_SILENT"));
    }
}
