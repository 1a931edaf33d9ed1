package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The host's part for the org-team tree: an admin-org structure in one structure project (root R
 * with children A, B and a disabled C; B has child B1), and a user whose admin group (of the
 * given level) holds B. Each instance uses its own ids and its own user, restored by {@link #close()}.
 */
public class OrgTeamFixture implements AutoCloseable {

    public static final long DOMAIN = 1386267129346523136L;

    private final long previousUser = RequestContext.get().getCurrUserId();
    public final String tag = "orgteamot" + MemoryStore.nextId();
    public final long user = MemoryStore.nextId();
    public final long project;
    public final long root;
    public final long orgA;
    public final long orgB;
    public final long orgB1;
    public final long orgC;
    public long group;


    public OrgTeamFixture(int groupLevel) {
        RequestContext.get().setCurrUserId(user);
        project = save("haos_structproject", "number", tag + "P", "name", new LocaleString(tag + " project"));
        root = org("R", "R", 0L, "1", 1010L);
        orgA = org("A", "R!A", root, "1", 1010L);
        orgB = org("B", "R!B", root, "1", 1010L);
        orgB1 = org("B1", "R!B!B1", orgB, "1", 1020L);
        orgC = org("C", "R!C", root, "0", 1010L);
        grant(groupLevel);
    }

    /** The long number of a path of the fixture's struct numbers, e.g. "R!B". */
    public String longNumber(String path) {
        return tag + path.replace("!", "!" + tag);
    }

    /** One more enabled org of the fixture's project, e.g. addOrg("BX", "R!BX", root). */
    public long addOrg(String number, String longNumber, long parent) {
        return org(number, longNumber, parent, "1", 1010L);
    }

    private void grant(int groupLevel) {
        group = save("perm_admingroup", "isdomain", "1", "domain", DOMAIN, "level", groupLevel);
        save("perm_useradmingroup", "user", user, "usergroup", group);
        save("hrcs_admingrouporg", "admingroup", group, "adminorg", orgB, "struct", project);
    }

    private long org(String number, String longNumber, long parent, String enable, long classify) {
        long org = save("haos_adminorghrf7", "number", tag + number, "name", new LocaleString("Org " + number),
                "structnumber", tag + number, "otclassify", classify, "enable", enable);
        save("haos_adminorgstruct", "adminorg", org, "parentorg", parent, "structproject", project,
                "structlongnumber", longNumber(longNumber), "iscurrentversion", "1", "bsed", new Date(0L),
                "bsled", new Date(Long.MAX_VALUE / 2), "isroot", parent == 0L);
        return org;
    }

    public static long save(String entity, Object... pairs) {
        DynamicObject object = MemoryStore.newObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return (Long) new HRBaseServiceHelper(entity).saveOne(object);
    }

    @Override
    public void close() {
        RequestContext.get().setCurrUserId(previousUser);
    }
}
