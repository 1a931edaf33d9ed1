/*
 * Makes sure every person has enabled permission files in hrcs_userpermfile and returns the files
 * saved along the way as PermFile records. geneUserPermFile hands each person to genePermFileId,
 * which loads all of that user's existing files and takes one of three branches: create a root-org
 * file, re-enable the existing files, or match files against the person's assignment orgs. Every
 * save goes through saveOrUpdatePermFile, which tags the saved rows with a change type: "1" for
 * newly created, "2" for re-enabled, and "" for already enabled. Only the logger is shared; each
 * person costs one load plus one or more saves.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.common.model.perm.AssignmentInfo;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.dyna.PermFile;

/**
 * 动态授权人员档案生成
 **/
public class DynaPermFileService {

    private static final Log LOGGER = LogFactory.getLog(DynaPermFileService.class);

    /**
     * 人员档案生成
     *
     * @param personInfoSet 人员信息
     * @return 人员档案
     */
    public static Set<PermFile> geneUserPermFile(List<PersonInfo> personInfoSet) {
        // The set is sized to the person count, though one person can add several files.
        Set<PermFile> permFileSet = Sets.newHashSetWithExpectedSize(personInfoSet.size());
        //遍历-生成或更新人员档案
        for (PersonInfo personInfo : personInfoSet) {
            //生成或更新人员档案
            Set<PermFile> permFiles = genePermFileId(personInfo);
            permFileSet.addAll(permFiles);
        }
        return permFileSet;
    }

    /**
     * 生成或更新人员档案
     *
     * @param personInfo 人员信息
     * @return 人员档案
     */
    private static Set<PermFile> genePermFileId(PersonInfo personInfo) {
        List<DynamicObject> addColl = Lists.newArrayListWithExpectedSize(16);
        QFilter[] personFilter = {new QFilter("user", "=", personInfo.getUserId())};
        Set<PermFile> permFileSet = Sets.newHashSetWithExpectedSize(16);
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        // 查询是否已存在这条人员的人员档案
        DynamicObject[] permFileDys = permFileHelper.load("id,user,org,permfileenable,username,description", personFilter);
        Set<AssignmentInfo> assignmentInfoSet = personInfo.getAssignmentInfoSet();
        //人员没有主任职、兼任,且无已存在权限档案,则创建根组织档案
        if (HRArrayUtils.isEmpty(permFileDys) && !personInfo.isExistAssignment()) {
            DynamicObject newPermFile = permFileHelper.generateEmptyDynamicObject();
            newPermFile.set("user", personInfo.getUserId());
            // The id is generated up front, so the row is saved with a known id.
            newPermFile.set("id", RoleMemberAssignServiceHelper.genLongId("hrcs_userpermfile"));
            //人员档案归属于根组织
            newPermFile.set("org", OrgServiceUtil.getHRRootOrgId());
            newPermFile.set("permfileenable", "1");
            newPermFile.set("description", ResManager.loadKDString("由动态授权自动创建。", "DynaPermFileService_0", "hrmp-hrcs-business", new Object[0]));
            addColl.add(newPermFile);
            LOGGER.info("EventPermService genePermFieldId not ermanfile & not permfile,add root org permfile.userId:{}", personInfo.getUserId());
            // 保存人员档案
            if (addColl.size() > 0) {
                permFileSet.addAll(saveOrUpdatePermFile(addColl, "1"));
            }
        }
        //无任职信息：已存在的人员档案若都无效，则全部改为有效
        else if (CollectionUtils.isEmpty(assignmentInfoSet)) {
            // Keeps only the files whose permfileenable is "1".
            List<DynamicObject> enablePfLst = Arrays.stream(permFileDys).filter(it -> HRStringUtils.equals("1", it.getString("permfileenable"))).collect(Collectors.toList());
            //权限档案都无效的时候，需要全部启用
            if (CollectionUtils.isEmpty(enablePfLst)) {
                List<DynamicObject> disPfLst = Arrays.stream(permFileDys).collect(Collectors.toList());
                disPfLst.forEach(it -> it.set("permfileenable", "1"));
                permFileSet.addAll(saveOrUpdatePermFile(disPfLst, "2"));
                LOGGER.info("EventPermService genePermFieldId not ermanfile, enable existed permfiles size:{},userId:{}", disPfLst.size(), personInfo.getUserId());
            }
            //存在有效权限档案时，只保存有效的档案
            else {
                permFileSet.addAll(saveOrUpdatePermFile(enablePfLst, ""));
            }
        }
        //存在任职信息需要生成权限档案
        else {
            //查出赋权任职信息中不存在权限档案的组织，新增权限档案
            Set<Long> buSet = assignmentInfoSet.stream().map(AssignmentInfo::getBuId).collect(Collectors.toSet());
            for (DynamicObject dy : permFileDys) {
                Long org = dy.getLong("org.id");
                String status = dy.getString("permfileenable");
                // remove returns true only for the first file on a given org, and it drops that
                // org from the set. For example, with assignments on orgs 10 and 20 and files on
                // 10 (disabled) and 30, file 10 is enabled and returned as "2", file 30 is neither
                // saved nor returned, and 20 remains in the set for creation.
                if (buSet.remove(org)) {
                    //已存在该组织的档案：无效则启用后保存
                    if (!HRStringUtils.equals("1", status)) {
                        dy.set("permfileenable", "1");
                        // Each matching file is saved in its own call, not in a batch.
                        permFileSet.addAll(saveOrUpdatePermFile(Lists.newArrayList(dy), "2"));
                    } else {
                        permFileSet.addAll(saveOrUpdatePermFile(Lists.newArrayList(dy), ""));
                    }
                }
            }
            //剩余组织没有人员档案，需新建
            if (buSet.size() > 0) {
                // All orgs still left in the set get new enabled files, which are saved in one
                // batch as "1".
                DynamicObjectCollection coll = getNewUserDc(personInfo.getUserId(), buSet);
                permFileSet.addAll(saveOrUpdatePermFile(new ArrayList<>(coll), "1"));
                LOGGER.info("EventPermService genePermFieldId have ermanfile ,create new permfiles size:{}.userId:{}.", coll.size(), personInfo.getUserId());


            }
        }
        return permFileSet;
    }

    /**
     * 保存人员档案
     *
     * @param pfList    人员档案数据
     * @param changeType 动态授权角色人员明细的操作标识
     * @return 本次保存的人员档案，包含id、组织id、用户id及{@code changeType}
     */
    private static Set<PermFile> saveOrUpdatePermFile(List<DynamicObject> pfList, String changeType) {
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        // The result is built from the objects that save returns, not from pfList.
        Object[] pFiles = permFileHelper.save(pfList.toArray(new DynamicObject[0]));
        Set<PermFile> set = Sets.newHashSetWithExpectedSize(pfList.size());
        for (Object obj : pFiles) {
            DynamicObject dy = (DynamicObject) obj;
            PermFile permFile = new PermFile();
            permFile.setId(dy.getLong("id"));
            long orgId = dy.getLong("org.id");
            permFile.setOrgId(orgId != 0L ? orgId : dy.getLong("org"));
            permFile.setUserId(getUserIdFromDynaObject(dy));
            permFile.setChangeType(changeType);
            set.add(permFile);
        }
        return set;
    }

    /**
     * Rows built in this class set "user" to a bare id, while loaded rows may hold it as a
     * reference. So "user.id" is read first, and a 0 there falls back to reading "user".
     */
    private static Long getUserIdFromDynaObject(DynamicObject dyna) {
        long userId = dyna.getLong("user.id");
        if (Objects.equals(userId, 0L)) {
            userId = dyna.getLong("user");
            LOGGER.info("DynaPermEventPlugin:getUserIdFromDynaObject getLong(\"user\")");
        } else {
            LOGGER.info("DynaPermEventPlugin:getUserIdFromDynaObject getLong(\"user.id\")");
        }
        return userId;
    }

    private static DynamicObjectCollection getNewUserDc(Long sysUserId, Set<Long> buSet) {
        // Ids are fetched in one batch, one per org. index hands them out in the set's iteration
        // order, so ids[i] goes to the i-th org visited.
        long[] ids = RoleMemberAssignServiceHelper.genLongIds("hrcs_userpermfile", buSet.size());
        int index = 0;
        DynamicObjectCollection addColl = new DynamicObjectCollection();
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        for (Long bu : buSet) {
            // Unlike the root-org file, these rows get no description.
            DynamicObject newPermFile = permFileHelper.generateEmptyDynamicObject();
            newPermFile.set("user", sysUserId);
            //人员档案归属于任职组织
            newPermFile.set("org", bu);
            newPermFile.set("id", ids[index]);
            newPermFile.set("permfileenable", "1");
            addColl.add(newPermFile);
            index++;
        }
        return addColl;
    }


}
