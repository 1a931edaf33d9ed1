/*
 * Tests three lookups from user permission files to their users: a single id to a user id or null,
 * a list of ids to the user ids found, and a list of ids to a map from file id to user id. Ids
 * with no file are left out or answered with null.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PermFilesServiceHelperTest {

    /**
     * Saves a user with the given number and a permission file referencing that user. Returns
     * {permission file id, user id}.
     */
    private static long[] saveUserWithFile(String name) {
        HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
        DynamicObject user = users.generateEmptyDynamicObject();
        user.set("number", name);
        long userId = (Long) users.saveOne(user);
        HRBaseServiceHelper permFiles = new HRBaseServiceHelper("hrcs_userpermfile");
        DynamicObject permFile = permFiles.generateEmptyDynamicObject();
        permFile.set("user", user);
        return new long[]{(Long) permFiles.saveOne(permFile), userId};
    }

    @Test
    void lookupsResolveUsersOfKnownFilesAndSkipUnknownOnes() {
        long[] first = saveUserWithFile("first");
        long[] second = saveUserWithFile("second");
        // An id that no saved permission file has.
        long unknown = -7L;

        assertEquals(second[1], PermFilesServiceHelper.getUserIdByPermFile(second[0]));
        assertNull(PermFilesServiceHelper.getUserIdByPermFile(unknown));

        // The asked order mixes known and unknown ids. The unknown one is dropped, so two ids come
        // back, compared after sorting because their order is not asserted.
        List<Long> asked = Arrays.asList(second[0], unknown, first[0]);
        List<Long> userIds = PermFilesServiceHelper.getUserIdListByPermFile(asked);
        assertEquals(2, userIds.size());
        assertEquals(List.of(first[1], second[1]), userIds.stream().sorted().toList());

        Map<Long, Long> map = PermFilesServiceHelper.getPermFileUserMapByPermFile(asked);
        // The map is keyed by permission file id, and the unknown id has no entry.
        assertEquals(Map.of(first[0], first[1], second[0], second[1]), map);
    }
}
