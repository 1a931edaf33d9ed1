/*
 * Checks SyncPermFilesTask and SyncPermFilesTaskClick. For employees of the given labor relation
 * types, the task creates permission files for users that lack one and re-enables disabled ones.
 * The click reports the result kept in the "hrcs" app cache. Each test runs as the fixed user
 * RUNNER, and the task's feedback is cached under "syncPermFilesTask" plus that user id. setTaskId
 * records the task id under "syncPermFilesTaskId". tearDown restores the previous user and empties
 * both cache keys, so runs never see each other's results.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/** The sync of permission files from employees and its click handler, as the scheduler runs them. */
class SyncPermFilesTaskTest {

    /**
     * The fixed user id the task runs as; it forms part of the cache key that results are read
     * under.
     */
    private static final long RUNNER = 91100001L;

    /**
     * Saved in setUp and restored in tearDown, so the rest of the suite keeps its own current
     * user.
     */
    private long previousUser;
    /**
     * Maps each employee id made by employee() to its user id; employees created without a user
     * get no entry.
     */
    private final Map<Long, Long> employeeUsers = new HashMap<>();

    @BeforeEach
    void setUp() {
        previousUser = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId(RUNNER);
    }

    @AfterEach
    void tearDown() {
        RequestContext.get().setCurrUserId(previousUser);
        IHRAppCache cache = HRAppCache.get("hrcs");
        cache.put("syncPermFilesTask" + RUNNER, null);
        cache.put("syncPermFilesTaskId", null);
    }

    /**
     * Fills a new object of the entity from alternating field name/value pairs and returns the
     * saved id. An odd number of arguments fails on keyValues[i + 1], and a non-Long id fails the
     * cast.
     */
    private static long save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return (Long) helper.saveOne(object);
    }

    /** One hired employee of the labor type, working in org, and its user (null: no user). */
    private long employee(long laborType, long org, String userName) {
        long emp = save("hrpi_employee", "name", "emp of " + userName);
        // The relation is hired and current and carries the labor type that the tests pass as
        // laborrelTypeIds.
        save("hrpi_empentrel", "employee", emp, "laborreltype", laborType, "ishired", "1", "iscurrentdata", "1");
        // The assignment's org is the org the first test expects on the newly created file.
        save("hrpi_assignment", "employee", emp, "org", org);
        // With no user name, no user or person-user link is saved, so that employee counts neither
        // as new nor as updated.
        if (userName != null) {
            employeeUsers.put(emp, save("bos_user", "name", userName, "number", userName));
            save("hrpi_personuserrel", "employee", emp, "user", employeeUsers.get(emp));
        }
        return emp;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> runTask(Map<String, Object> params) {
        // This instance is used only to check that setTaskId publishes the id in the app cache.
        // The run itself uses a second instance whose feedback can be captured.
        SyncPermFilesTask task = new SyncPermFilesTask();
        task.setTaskId("sync-task-1");
        assertEquals("sync-task-1", HRAppCache.get("hrcs").get("syncPermFilesTaskId", String.class));
        // A one-element array lets the anonymous subclass hand the feedback back, since it may
        // only capture effectively final locals.
        Map<String, Object>[] custom = new Map[1];
        SyncPermFilesTask observed = new SyncPermFilesTask() {
            @Override
            public void feedbackCustomdata(Map<String, Object> customData) {
                custom[0] = customData;
            }
        };
        // execute runs synchronously, so custom[0] is set on return, or is still null if no
        // feedback was given.
        observed.execute(RequestContext.get(), params);
        return custom[0];
    }

    @Test
    void createsNewFilesAndReEnablesDisabledOnesThenTheClickShowsTheCounts() {
        long laborType = save("hbss_laborreltype", "name", "sync-type");
        long org = save("bos_adminorg", "name", "sync-org");
        long withoutFileEmp = employee(laborType, org, "sync-new-user");
        long disabledEmp = employee(laborType, org, "sync-disabled-user");
        employee(laborType, org, null);
        long disabledUser = employeeUsers.get(disabledEmp);
        // The disabled file makes the second employee an update rather than a create. The result
        // is newCount 1 and updCount 1, and the userless employee counts in neither.
        long disabledFile = save("hrcs_userpermfile", "user", disabledUser, "org", org, "permfileenable", "0");

        // The labor types are passed as a list of ids, the form the task accepts; the failing test
        // passes text instead.
        Map<String, Object> custom = runTask(Collections.singletonMap("laborrelTypeIds", Arrays.asList(laborType)));

        assertEquals(true, custom.get("success"));
        assertEquals(1, custom.get("newCount"));
        assertEquals(1, custom.get("updCount"));
        HRBaseServiceHelper files = new HRBaseServiceHelper("hrcs_userpermfile");
        DynamicObject created = files.queryOne("id,permfileenable,org",
                new QFilter[]{new QFilter("user", "=", employeeUsers.get(withoutFileEmp))});
        assertEquals(org, created.getLong("org.id"));
        assertEquals("1", files.queryOne(disabledFile).getString("permfileenable"));
        IHRAppCache cache = HRAppCache.get("hrcs");
        // The same feedback map is cached under the runner's key for the click to read, and the
        // task id entry is gone once the run ends.
        assertEquals(custom, cache.get("syncPermFilesTask" + RUNNER, HashMap.class));
        assertNull(cache.get("syncPermFilesTaskId", String.class));

        FormView mainView = new FormView(new FormShowParameter());
        SyncPermFilesTaskClick click = new SyncPermFilesTaskClick();
        // An ended task makes the click read the cached result instead of opening the progress
        // form.
        click.setTaskInfo(task(true));
        click.setMainView(mainView);
        ClickEventArgs evt = new ClickEventArgs();
        click.click(evt);

        // The click clears the task, shows a message containing the count 1 and removes the cached
        // result, so a later click finds nothing.
        assertTrue(evt.isClearTask());
        assertTrue(mainView.getMessages().get(0).contains("1"));
        assertNull(cache.get("syncPermFilesTask" + RUNNER, HashMap.class));
    }

    @Test
    void aFailedRunIsShownAsFailedOnClick() {
        // the labor types given as text, not as a list of ids
        Map<String, Object> custom = runTask(Collections.singletonMap("laborrelTypeIds", "1,2"));
        // The labor types as the text "1,2" instead of a list make the run report success false.
        assertEquals(false, custom.get("success"));

        FormView mainView = new FormView(new FormShowParameter());
        SyncPermFilesTaskClick click = new SyncPermFilesTaskClick();
        click.setTaskInfo(task(true));
        click.setMainView(mainView);
        click.click(new ClickEventArgs());

        // The click's message carries the failure text instead of counts.
        assertTrue(mainView.getMessages().get(0).contains("失败"));
    }

    @Test
    void aRunningTaskOpensTheProgressFormOnceOrTellsThatThePageIsClosed() {
        FormView mainView = new FormView(new FormShowParameter());
        SyncPermFilesTaskClick click = new SyncPermFilesTaskClick();
        // An unfinished task sends the click down the progress path.
        click.setTaskInfo(task(false));
        click.setMainView(mainView);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("hrcs");
        click.setJobFormInfo(new JobFormInfo(jobInfo));

        // With no parent view set, the click only posts one message to the main view, telling that
        // the page is closed, and opens no form.
        click.click(new ClickEventArgs());
        assertEquals(1, mainView.getMessages().size());

        FormView parentView = new FormView(new FormShowParameter());
        click.setParentView(parentView);
        // Two clicks with a parent view still open the progress form only once.
        click.click(new ClickEventArgs());
        click.click(new ClickEventArgs());

        assertEquals(1, parentView.getShownForms().size());
        FormShowParameter shown = parentView.getShownForms().get(0);
        assertEquals("hrcs_syncprocess", shown.getFormId());
        // The form receives the task id, the app id from the job info and a non-empty serialized
        // job info.
        assertEquals("sync-click-task", shown.getCustomParam("sch_taskid"));
        assertEquals("hrcs", shown.getCustomParam("ServiceAppId"));
        assertFalse(((String) shown.getCustomParam("sch_clientjobinfo")).isEmpty());
    }

    /**
     * Builds a TaskInfo with a fixed id; ended chooses between the result path and the progress
     * path of the click.
     */
    private static TaskInfo task(boolean ended) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId("sync-click-task");
        taskInfo.setTaskEnd(ended);
        return taskInfo;
    }
}
