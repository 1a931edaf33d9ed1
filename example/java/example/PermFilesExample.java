/*
 * Plays the host's part once: puts a few users and permission files into the stand-in's store
 * through its save path, then asks the permission-file lookups that forms of other modules call.
 * Run: mvn -q compile exec:java
 */
package example;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;

/**
 * The user is saved before its permission file, so the file's user field refers to a user that is
 * already stored and whose primary key is printed below.
 */
public class PermFilesExample {

    public static void main(String[] args) {
        // One helper for each entity: bos_user holds the users and hrcs_userpermfile holds the
        // permission files that point at them.
        HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
        HRBaseServiceHelper permFiles = new HRBaseServiceHelper("hrcs_userpermfile");
        Long[] fileIds = new Long[3];
        String[] names = {"zhangsan", "lisi", "wangwu"};
        for (int i = 0; i < names.length; i++) {
            DynamicObject user = users.generateEmptyDynamicObject();
            user.set("number", names[i]);
            users.saveOne(user);
            DynamicObject permFile = permFiles.generateEmptyDynamicObject();
            permFile.set("user", user);
            permFile.set("number", "PF-" + names[i]);
            // saveOne returns the new primary key as Object; the cast to Long throws
            // ClassCastException if the store answers with any other key type.
            fileIds[i] = (Long) permFiles.saveOne(permFile);
            System.out.println("saved permission file " + fileIds[i] + " for user " + user.getPkValue()
                    + " (" + names[i] + ")");
        }
        // 42 is asked next to the saved ids to show what each lookup answers for an id that may
        // match no saved permission file.
        long unknown = 42L;
        System.out.println("getUserIdByPermFile(" + fileIds[1] + ") = "
                + PermFilesServiceHelper.getUserIdByPermFile(fileIds[1]));
        System.out.println("getUserIdByPermFile(" + unknown + ") = "
                + PermFilesServiceHelper.getUserIdByPermFile(unknown));
        // The order is third file, then 42, then first file, so the list and map answers show how
        // order and an unmatched id come back.
        List<Long> asked = Arrays.asList(fileIds[2], unknown, fileIds[0]);
        System.out.println("getUserIdListByPermFile(" + asked + ") = "
                + PermFilesServiceHelper.getUserIdListByPermFile(asked));
        System.out.println("getPermFileUserMapByPermFile(" + asked + ") = "
                + PermFilesServiceHelper.getPermFileUserMapByPermFile(asked));
    }
}
