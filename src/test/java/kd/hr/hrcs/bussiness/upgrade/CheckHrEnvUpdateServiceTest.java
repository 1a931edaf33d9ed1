/*
 * Checks the HR environment upgrade step. Without the table t_hrpi_ermanfile on the "hr" route, it
 * succeeds with "HRPRO" in its log. With that table present, it fails with "HRPRO" in its error
 * text.
 */
package kd.hr.hrcs.bussiness.upgrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

class CheckHrEnvUpdateServiceTest {

    private final CheckHrEnvUpdateService service = new CheckHrEnvUpdateService();

    @Test
    void matchingEnvironmentPassesTheUpgrade() {
        UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "1", "hr", "hrcs.sql");

        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("HRPRO"));
    }

    @Test
    void oldHrTableFailsTheUpgradeWithTheErrorText() throws Exception {
        DB.execute(new DBRoute("hr"), "CREATE TABLE t_hrpi_ermanfile (fid BIGINT)");
        try {
            AtomicReference<UpgradeResult> result = new AtomicReference<>();
            // The failing check blocks in waits, so it runs on its own thread. The loop keeps
            // interrupting it and joining for 5 ms until it ends, so the test never sits through
            // the real waits.
            Thread upgrade = new Thread(() -> result.set(
                    service.afterExecuteSqlWithResult("1.0", "1", "hr", "hrcs.sql")));
            upgrade.start();
            // The check then waits twenty times a minute for a manual stop; each interrupt ends one wait.
            while (upgrade.isAlive()) {
                upgrade.interrupt();
                upgrade.join(5);
            }
            assertFalse(result.get().isSuccess());
            assertTrue(result.get().getErrorInfo().contains("HRPRO"));
        } finally {
            // Dropping the table in finally keeps it from failing the upgrade in later tests, even
            // when an assertion fails.
            DB.execute(new DBRoute("hr"), "DROP TABLE t_hrpi_ermanfile");
        }
    }
}
