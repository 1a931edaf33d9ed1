/*
 * Checks that SyncAssignLicenseHelper.getSyncModel folds imported PermImportModel rows into one
 * SyncAssignLicenseModel per role, and that an empty list gives null.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.common.model.PermImportModel;
import kd.hr.hrcs.common.model.SyncAssignLicenseModel;

/** One licence-sync model per role from imported permission rows. */
class SyncAssignLicenseHelperTest {

    /**
     * Builds an import row with only role, user, app and entity set.
     */
    private static PermImportModel row(String role, long user, String app, String entity) {
        PermImportModel model = new PermImportModel();
        model.setRoleId(role);
        model.setUserId(user);
        model.setAppId(app);
        model.setEntityNumber(entity);
        return model;
    }

    @Test
    void rowsAreGroupedPerRoleWithDistinctUsersAndEntities() {
        List<SyncAssignLicenseModel> models = SyncAssignLicenseHelper.getSyncModel(List.of(
                row("R1", 1L, "hr", "e1"), row("R1", 2L, "hr", "e1"), row("R1", 1L, "hr", "e2"),
                row("R1", 1L, "pay", "e3"), row("R2", 3L, "hr", "e1")));

        // toMap throws on a repeated key, so this also checks that each role appears in only one
        // model.
        Map<String, SyncAssignLicenseModel> byRole = models.stream()
                .collect(Collectors.toMap(SyncAssignLicenseModel::getRoleId, m -> m));
        assertEquals(2, byRole.size());
        List<Long> users = new ArrayList<>(byRole.get("R1").getUserIds());
        // The users are sorted before comparing, so the test does not depend on the model's
        // ordering of user ids.
        users.sort(null);
        assertEquals(List.of(1L, 2L), users);
        assertEquals(Map.of("hr", List.of("e1", "e2"), "pay", List.of("e3")), byRole.get("R1").getAppEntity());
        assertEquals(Map.of("hr", List.of("e1")), byRole.get("R2").getAppEntity());
    }

    @Test
    void noRowsGiveNull() {
        assertNull(SyncAssignLicenseHelper.getSyncModel(List.of()));
    }
}
