package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckFixture;

/**
 * The host's part for the org-team checks: two structure projects that the org app (haos) has
 * configured for the entity's field "adminorg", an admin org A with a sub org A2 and an unrelated org A3 in the first,
 * an org-team dimension on the entity's field "adminorg", and a role granting A with its subordinates.
 */
final class OrgTeamCheckFixture {

    final String entity = "orgteamemp" + MemoryStore.nextId();
    final PermCheckFixture f = new PermCheckFixture(entity);
    final long rootOrg = MemoryStore.nextId();
    final long structProject;
    final long otherStructProject;
    final long adminOrg = MemoryStore.nextId();
    final long subOrg = MemoryStore.nextId();
    final long otherOrg = MemoryStore.nextId();
    final long orgTeamDim = PermCheckFixture.dimension("orgteam", "tree", "haos_adminorghr");
    final String role = f.role("0");

    OrgTeamCheckFixture() {
        structProject = project();
        otherStructProject = project();
        PermCheckFixture.adminOrgStruct(structProject, rootOrg, "R");
        PermCheckFixture.adminOrgStruct(structProject, adminOrg, "R!A");
        PermCheckFixture.adminOrgStruct(structProject, subOrg, "R!A!A2");
        PermCheckFixture.adminOrgStruct(structProject, otherOrg, "R!B");
        f.control("adminorg", orgTeamDim, "all");
        f.roleDimension(role, orgTeamDim);
        f.orgTeamGroup(role, orgTeamDim, structProject, adminOrg, true);
        // the org app's structure-project configuration of the entity's field
        for (long project : new long[]{structProject, otherStructProject}) {
            DynamicObject config = PermCheckFixture.newObject("haos_structprojectcfg");
            config.set("entitytype", entity);
            config.set("propkey", "adminorg");
            config.set("structproject", project);
            PermCheckFixture.save(config);
        }
    }

    private long project() {
        DynamicObject project = PermCheckFixture.newObject("haos_structproject");
        project.set("rootorg", rootOrg);
        project.set("otclassify", 1010L);
        return PermCheckFixture.save(project);
    }

    void undo() {
        // the admin org structures are shared: take this fixture's projects out again
        new HRBaseServiceHelper("haos_adminorgstruct").deleteByFilter(new QFilter[]{
                new QFilter("structproject", "in", List.of(structProject, otherStructProject))});
        new HRBaseServiceHelper("haos_structproject").delete(new Object[]{structProject, otherStructProject});
    }
}
