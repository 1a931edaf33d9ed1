/*
 * Loads the enabled, current-version dynamic authorization schemes tied to an event subscription
 * and turns them into DynaScheme models. It then attaches each scheme role's data-range settings.
 * getDynaSchemes resolves the subscriber to its scene, loads the matching schemes and their
 * enabled roles, and splits the schemes into assign and cancel lists by which person item was set.
 * fillSchemeRoleDataRange is meant to run afterwards on one of those lists: it bulk-loads five
 * kinds of per-role-entry settings, converts them with the getRole* builders, and hands them to
 * each SceneRoleInfo through the setRole* matchers. Every member is static, and the only shared
 * state is the filter list built once at class load.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.perm.SceneRoleInfo;
import kd.hr.hrcs.common.model.perm.dyna.BdRule;
import kd.hr.hrcs.common.model.perm.dyna.DynDim;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.Field;
import kd.hr.hrcs.common.model.perm.dyna.Rule;
import kd.hr.hrcs.common.model.perm.dyna.SchemeDim;
import kd.hr.hrcs.common.model.perm.dyna.SchemeField;
import kd.hr.hrcs.common.model.perm.dyna.SchemeOrg;
import kd.hr.hrcs.common.model.perm.dyna.SchemeRule;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance state, so all work happens in static calls that each open their own
 * HRBaseServiceHelper for the entity they query.
 */
public class DynaSchemeService {

    private static final Log LOGGER = LogFactory.getLog(DynaSchemeService.class);

    /**
     * Built once in the static block and shared by every call. It holds the current-version
     * filter, enable = 1 and status = C, and isExistEnableScheme passes it as an array.
     * getDynaSchemes builds its own list with the same three filters plus a scene filter, so this
     * one is never extended per call.
     */
    private static final List<QFilter> COM_QFILTER_LIST;

    static {
        QFilter curVersion = HRPermCommonUtil.buildCurVersionQFilter();
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        COM_QFILTER_LIST = Lists.newArrayListWithExpectedSize(16);
        COM_QFILTER_LIST.add(curVersion);
        COM_QFILTER_LIST.add(enable);
        COM_QFILTER_LIST.add(status);
    }

    /**
     * Returns true when at least one hrcs_dynascheme row matches every common filter. A caller can
     * use it to skip loading schemes when there are none.
     */
    public static boolean isExistEnableScheme() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynascheme");
        return helper.isExists(COM_QFILTER_LIST.toArray(new QFilter[0]));
    }

    /**
     * Returns (assign schemes, cancel schemes) for the scene whose event subscription id equals
     * subscriberId. For example, with no scene bound to the subscriber, or a scene id of 0, both
     * lists are empty and no scheme query runs.
     */
    public static Pair<List<DynaScheme>, List<DynaScheme>> getDynaSchemes(long subscriberId) {
        // The empty pair holds two fresh ArrayLists, so callers may add to or remove from the
        // result just as with the normal return.
        Pair<List<DynaScheme>, List<DynaScheme>> empty = Pair.of(Lists.newArrayListWithExpectedSize(0), Lists.newArrayListWithExpectedSize(0));

        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynaauthscene");
        // Only the id field is read, because the scene serves solely as the key for the scheme
        // filter and the action-entry match below.
        DynamicObject sceneDyn = sceneHelper.queryOriginalOne("id", new QFilter("eventsub.id", "=", subscriberId));
        if (sceneDyn == null) {
            return empty;
        }
        Long sceneId = sceneDyn.getLong("id");
        // getLong yields a boxed value, so both a missing and a zero id are treated as "no scene".
        if (sceneId == null || sceneId == 0) {
            return empty;
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynascheme");

        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        QFilter sceneFilter = new QFilter("actionentry.scene.id", "=", sceneId);
        QFilter curVersion = HRPermCommonUtil.buildCurVersionQFilter();
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        qFilterList.add(sceneFilter);
        qFilterList.add(curVersion);
        qFilterList.add(enable);
        qFilterList.add(status);

        // This first query reads only sourcevid from the matching rows. The load below then
        // fetches the rows whose id is in that set, so the schemes built here are the ones those
        // sourcevid values point to. Collecting into a Set drops duplicate ids when several rows
        // share one sourcevid.
        DynamicObjectCollection schemeVidColl = helper.queryOriginalCollection("sourcevid", HRPermCommonUtil.listToQFilters(qFilterList));
        Set<Long> schemeVidSet = schemeVidColl.stream().map(dyna -> dyna.getLong("sourcevid")).collect(Collectors.toSet());
        // Loads the scheme header plus its actionentry and roleentry collections in one call. The
        // entries are read below through reference paths such as scene.id and role.enable.
        DynamicObject[] schemeDynArr = helper.load("id,boid,number,name,assigndays,condition,actionentry.scene,actionentry.personitem,roleentry.role,roleentry.customenable", new QFilter[]{new QFilter("id", "in", schemeVidSet)});

        List<DynaScheme> assignSchemeList = Lists.newArrayListWithExpectedSize(16);
        List<DynaScheme> cancelSchemeList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject schemeDyn : schemeDynArr) {
            DynaScheme scheme = new DynaScheme();
            scheme.setId(schemeDyn.getLong("id"));
            scheme.setBoid(schemeDyn.getLong("boid"));
            scheme.setNumber(schemeDyn.getString("number"));
            scheme.setName(schemeDyn.getString("name"));
            scheme.setCondition(schemeDyn.getString("condition"));
            scheme.setAssignDays(schemeDyn.getInt("assigndays"));

            DynamicObjectCollection actionEntryColl = schemeDyn.getDynamicObjectCollection("actionentry");
            // Only action entries for the scene resolved above count. If several entries match,
            // the last one's action wins for authAction, while each entry can still set a person
            // item.
            for (DynamicObject entry : actionEntryColl) {
                Long entrySceneId = entry.getLong("scene.id");
                if (!Objects.equals(entrySceneId, sceneId))
                    continue;
                String action = entry.getString("scene.action");
                Long personItemId = entry.getLong("personitem.id");
                scheme.setAuthAction(action);
                // The action is tested by substring. An action such as "1,2" contains both digits,
                // so the same person item id becomes both the assign and the cancel item, and the
                // scheme lands in both lists.
                if (action != null && action.contains("1")) {
                    scheme.setAssignPersonItemId(personItemId);
                }
                if (action != null && action.contains("2")) {
                    scheme.setCancelPersonItemId(personItemId);
                }
            }

            List<SceneRoleInfo> roleList = Lists.newArrayListWithExpectedSize(16);
            DynamicObjectCollection roleColl = schemeDyn.getDynamicObjectCollection("roleentry");
            for (DynamicObject roleDyn : roleColl) {
                // Disabled roles are skipped. A scheme whose roles are all disabled keeps an empty
                // role list, which fillSchemeRoleDataRange later removes.
                boolean roleEnable = roleDyn.getBoolean("role.enable");
                if (!roleEnable)
                    continue;
                String roleNum = roleDyn.getString("role.number");
                String roleId = roleDyn.getString("role.id");
                String customEnable = roleDyn.getString("customenable");
                Long roleEntryId = roleDyn.getLong("id");
                // Each role keeps its role entry id. That id, together with the role id, is the
                // key setRole* uses to find the data-range rows belonging to this exact entry.
                SceneRoleInfo sceneRoleInfo = new SceneRoleInfo(roleNum, customEnable, roleId);
                sceneRoleInfo.setRoleEntryId(roleEntryId);
                roleList.add(sceneRoleInfo);
            }
            scheme.setRoleList(roleList);

            // The same DynaScheme instance is added to both lists when both person items are set.
            // A change made through one list, such as the role data filled in later, is therefore
            // visible through the other.
            if (scheme.getCancelPersonItemId() != null) {
                cancelSchemeList.add(scheme);
            }
            if (scheme.getAssignPersonItemId() != null) {
                assignSchemeList.add(scheme);
            }
        }
        return Pair.of(assignSchemeList, cancelSchemeList);
    }



    /**
     * Modifies the given list in place, so it must be a non-null, modifiable list such as those
     * returned by getDynaSchemes. Schemes without roles are dropped first, and every SceneRoleInfo
     * left is then given whatever matching rows exist.
     */
    public static void fillSchemeRoleDataRange(List<DynaScheme> schemeList) {
        schemeList.removeIf(it -> CollectionUtils.isEmpty(it.getRoleList()));

        // The two id sets bound all five queries below, so each table is read once for the whole
        // list rather than once per role.
        Set<Long> entryIdSet = Sets.newHashSetWithExpectedSize(schemeList.size());
        Set<Long> schemeIdSet = Sets.newHashSetWithExpectedSize(schemeList.size());
        for (DynaScheme scheme : schemeList) {
            for (SceneRoleInfo src : scheme.getRoleList()) {
                entryIdSet.add(src.getRoleEntryId());
            }
            schemeIdSet.add(scheme.getId());
        }
        // After removeIf, every remaining scheme has at least one role, so this early return is
        // reached only when the list is empty. In that case no query runs.
        if (entryIdSet.size() == 0) {
            return;
        }

        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("hrcs_dynaschorg");
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_dynaschdatarule");
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dynaschdimgrp");
        HRBaseServiceHelper exDimHelper = new HRBaseServiceHelper("hrcs_dynaschexdimgrp");
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_dynaschfield");

        // Every load uses the same pair of filters, role entry id in entryIdSet and scheme id in
        // schemeIdSet. The loaded field lists name only what the matching builder reads.
        DynamicObject[] buDys = buHelper.load("bucafunc,org,includesuborg,roleentryid,role,scheme"
                , new QFilter[]{new QFilter("roleentryid", "in", entryIdSet), new QFilter("scheme.id", "in", schemeIdSet)});

        DynamicObject[] ruleDys = ruleHelper.load("scheme,role,app,entitytype,bucafunc,roleentryid,"
                        + "dataruleentry.permitem,dataruleentry.datarule,"
                        + "rolebdruleentry.propkey,rolebdruleentry.propentnum,rolebdruleentry.bddatarule"
                , new QFilter[]{new QFilter("roleentryid", "in", entryIdSet), new QFilter("scheme.id", "in", schemeIdSet)});

        DynamicObject[] dimDys = dimHelper.load("scheme,role,bucafunc,roleentryid,"
                        + "dimvalentry.dimension,dimvalentry.isall,dimvalentry.structproject,dimvalentry.containssub,dimvalentry.dimval,"
                        + "dimvalentry.valtype,dimvalentry.dynacond"
                , new QFilter[]{new QFilter("roleentryid", "in", entryIdSet), new QFilter("scheme.id", "in", schemeIdSet)});

        DynamicObject[] exDimDys = exDimHelper.load("scheme,role,bucafunc,roleentryid,"
                        + "dimvalentry.dimension,dimvalentry.structproject,dimvalentry.containssub,dimvalentry.dimval"
                , new QFilter[]{new QFilter("roleentryid", "in", entryIdSet), new QFilter("scheme.id", "in", schemeIdSet)});

        DynamicObject[] fieldDys = fieldHelper.load("scheme,role,app,entitytype,roleentryid,"
                        + "fieldpermentry.fieldname,fieldpermentry.isbanread,fieldpermentry.isbanwrite"
                , new QFilter[]{new QFilter("roleentryid", "in", entryIdSet), new QFilter("scheme.id", "in", schemeIdSet)});

        // A list stays null when its query returned no rows. The matching setRole* call then
        // returns without touching the SceneRoleInfo. When rows exist but none match a role, that
        // role gets an empty list instead.
        List<SchemeOrg> roleBuLst = null;
        if (buDys != null && buDys.length > 0) {
            roleBuLst = getRoleBu(buDys);
        }
        List<SchemeRule> roleRuleLst = null;
        if (ruleDys != null && ruleDys.length > 0) {
            roleRuleLst = getRoleDataRule(ruleDys);
        }
        List<SchemeDim> roleDimLst = null;
        if (dimDys != null && dimDys.length > 0) {
            roleDimLst = getRoleDim(dimDys);
        }
        List<SchemeDim> roleExDimLst = null;
        if (exDimDys != null && exDimDys.length > 0) {
            roleExDimLst = getRoleExDim(exDimDys);
        }
        List<SchemeField> roleFieldLst = null;
        if (fieldDys != null && fieldDys.length > 0) {
            roleFieldLst = getRoleField(fieldDys);
        }

        // Each role scans all five lists in full, so the cost grows as the number of roles times
        // the number of loaded rows.
        for (DynaScheme sc : schemeList) {
            for (SceneRoleInfo scr : sc.getRoleList()) {
                setRoleBu(scr,roleBuLst);
                setRoleDr(scr,roleRuleLst);
                setRoleDim(scr,roleDimLst);
                setRoleExDim(scr,roleExDimLst);
                setRoleField(scr,roleFieldLst);
            }
        }
    }

    /**
     * Maps each organization row to one SchemeOrg, reading reference fields through their ".id"
     * paths and keeping the role id as a string so setRoleBu can compare it with
     * SceneRoleInfo.getRoleId.
     */
    private static List<SchemeOrg> getRoleBu(DynamicObject[] buDys) {
        List<SchemeOrg>  roleBuLst = Lists.newArrayListWithExpectedSize(buDys.length);
        for (DynamicObject dy : buDys) {
            SchemeOrg schemeOrg = new SchemeOrg();
            Long scheme = dy.getLong("scheme.id");
            Long buCaFunc = dy.getLong("bucafunc.id");
            Long org = dy.getLong("org.id");
            boolean includeSubOrg = dy.getBoolean("includesuborg");
            Long roleEntryId = dy.getLong("roleentryid");
            String role = dy.getString("role.id");
            schemeOrg.setBuCaFunc(buCaFunc);
            schemeOrg.setScheme(scheme);
            schemeOrg.setIncludeSubOrg(includeSubOrg);
            schemeOrg.setOrgId(org);
            schemeOrg.setRoleEntryId(roleEntryId);
            schemeOrg.setRoleId(role);
            roleBuLst.add(schemeOrg);
        }
        return roleBuLst;
    }

    /**
     * Each row yields one SchemeRule carrying two optional sublists. When an entry collection is
     * empty, its setter is not called, so that list keeps whatever default SchemeRule has.
     */
    private static List<SchemeRule>  getRoleDataRule(DynamicObject[] ruleDys) {
        List<SchemeRule>  roleRuleLst = Lists.newArrayListWithExpectedSize(ruleDys.length);
        for (DynamicObject dy : ruleDys) {
            SchemeRule schemeRule = new SchemeRule();

            Long scheme = dy.getLong("scheme.id");
            Long buCaFunc = dy.getLong("bucafunc.id");
            // Here app and entitytype are read as plain strings, while getRoleField reads its app
            // and entity type through ".id".
            String app = dy.getString("app");
            Long roleEntryId = dy.getLong("roleentryid");
            String role = dy.getString("role.id");
            String entityType = dy.getString("entitytype");
            schemeRule.setScheme(scheme);
            schemeRule.setBuCaFunc(buCaFunc);
            schemeRule.setAppId(app);
            schemeRule.setRoleEntryId(roleEntryId);
            schemeRule.setRoleId(role);
            schemeRule.setEntityNumber(entityType);


            // Each dataruleentry row pairs a permission item id with a data rule id.
            DynamicObjectCollection ruleEntry = dy.getDynamicObjectCollection("dataruleentry");
            if(!ruleEntry.isEmpty()) {
                List<Rule> ruleList = Lists.newArrayListWithExpectedSize(ruleEntry.size());
                for(DynamicObject ruleDy : ruleEntry) {
                    Rule rule = new Rule();

                    String permItem = ruleDy.getString("permitem.id");
                    Long dataRule = ruleDy.getLong("datarule.id");
                    rule.setDataRule(dataRule);
                    rule.setPermItemId(permItem);
                    ruleList.add(rule);
                }
                schemeRule.setRuleList(ruleList);
            }
            // Each rolebdruleentry row ties a property key and entity number to a base-data
            // rule id.
            DynamicObjectCollection bdRuleEntry = dy.getDynamicObjectCollection("rolebdruleentry");
            if(!bdRuleEntry.isEmpty()) {
                List<BdRule> bdRuleList = Lists.newArrayListWithExpectedSize(ruleEntry.size());
                for(DynamicObject bdDy : bdRuleEntry) {
                    BdRule bdRule = new BdRule();

                    String propKey = bdDy.getString("propkey");
                    String propentNum = bdDy.getString("propentnum");
                    Long bdDataRule = bdDy.getLong("bddatarule.id");
                    bdRule.setDataRule(bdDataRule);
                    bdRule.setPropKey(propKey);
                    bdRule.setPropNum(propentNum);
                    bdRuleList.add(bdRule);
                }
                schemeRule.setBdRuleList(bdRuleList);
            }
            roleRuleLst.add(schemeRule);
        }
        return roleRuleLst;
    }

    /**
     * Builds SchemeDim objects with every dimension attribute read, including isall, valtype and
     * the dynacond reference. A row with an empty dimvalentry gets no dim list set.
     */
    private static List<SchemeDim>  getRoleDim(DynamicObject[] dimDys) {
        List<SchemeDim>  roleDimLst = Lists.newArrayListWithExpectedSize(dimDys.length);
        for(DynamicObject dy : dimDys) {
            SchemeDim schemeDim = new SchemeDim();
            Long scheme = dy.getLong("scheme.id");
            Long buCaFunc = dy.getLong("bucafunc.id");
            Long roleEntryId = dy.getLong("roleentryid");
            String role = dy.getString("role.id");
            schemeDim.setScheme(scheme);
            schemeDim.setBuCaFunc(buCaFunc);
            schemeDim.setRoleEntryId(roleEntryId);
            schemeDim.setRoleId(role);

            DynamicObjectCollection dimEntry = dy.getDynamicObjectCollection("dimvalentry");
            if(!dimEntry.isEmpty()) {
                List<DynDim> dimList = Lists.newArrayListWithExpectedSize(dimEntry.size());
                for(DynamicObject dimDy : dimEntry) {
                    DynDim dim = new DynDim();

                    Long dimension = dimDy.getLong("dimension.id");
                    boolean isAll = dimDy.getBoolean("isall");
                    Long structProject = dimDy.getLong("structproject.id");
                    boolean containsSub = dimDy.getBoolean("containssub");
                    String dimVal = dimDy.getString("dimval");
                    String valType = dimDy.getString("valtype");
                    Long dynaCond = dimDy.getLong("dynacond.id");

                    dim.setDimId(dimension);
                    dim.setAll(isAll);
                    dim.setStructProjectId(structProject);
                    dim.setContainsSub(containsSub);
                    dim.setDimVal(dimVal);
                    dim.setValType(valType);
                    dim.setDynaCondId(dynaCond);
                    dimList.add(dim);
                }
                schemeDim.setDimList(dimList);
            }
            roleDimLst.add(schemeDim);
        }
        return roleDimLst;
    }

    /**
     * Uses the same SchemeDim and DynDim types as getRoleDim but reads only dimension, structure
     * project, containssub and dimval. isAll, valType and dynaCondId are never set here, so they
     * keep DynDim's defaults.
     */
    private static List<SchemeDim>  getRoleExDim(DynamicObject[] exDimDys) {
        List<SchemeDim>  roleExDimLst = Lists.newArrayListWithExpectedSize(exDimDys.length);
        for (DynamicObject dy : exDimDys) {
            SchemeDim schemeDim = new SchemeDim();

            Long scheme = dy.getLong("scheme.id");
            Long buCaFunc = dy.getLong("bucafunc.id");
            Long roleEntryId = dy.getLong("roleentryid");
            String role = dy.getString("role.id");

            schemeDim.setScheme(scheme);
            schemeDim.setBuCaFunc(buCaFunc);
            schemeDim.setRoleEntryId(roleEntryId);
            schemeDim.setRoleId(role);

            DynamicObjectCollection dimEntry = dy.getDynamicObjectCollection("dimvalentry");
            if (!dimEntry.isEmpty()) {
                List<DynDim> dimList = Lists.newArrayListWithExpectedSize(dimEntry.size());
                for (DynamicObject dimDy : dimEntry) {
                    DynDim dim = new DynDim();

                    Long dimension = dimDy.getLong("dimension.id");
                    Long structProject = dimDy.getLong("structproject.id");
                    boolean containsSub = dimDy.getBoolean("containssub");
                    String dimVal = dimDy.getString("dimval");

                    dim.setDimId(dimension);
                    dim.setStructProjectId(structProject);
                    dim.setContainsSub(containsSub);
                    dim.setDimVal(dimVal);
                    dimList.add(dim);
                }
                schemeDim.setDimList(dimList);
            }
            roleExDimLst.add(schemeDim);
        }
        return roleExDimLst;
    }

    /**
     * Maps each field-permission row to a SchemeField. Each fieldpermentry becomes a Field holding
     * the field name and its read and write ban flags.
     */
    private static List<SchemeField>  getRoleField(DynamicObject[] fieldDys) {
        List<SchemeField>  roleFieldLst = Lists.newArrayListWithExpectedSize(fieldDys.length);
        for(DynamicObject dy: fieldDys) {
            SchemeField schemeField = new SchemeField();

            Long scheme = dy.getLong("scheme.id");
            String app = dy.getString("app.id");
            Long roleEntryId = dy.getLong("roleentryid");
            String role = dy.getString("role.id");
            String entityType = dy.getString("entitytype.id");

            schemeField.setApp(app);
            schemeField.setScheme(scheme);
            schemeField.setRoleId(role);
            schemeField.setRoleEntryId(roleEntryId);
            schemeField.setEntityType(entityType);

            DynamicObjectCollection fieldEntry = dy.getDynamicObjectCollection("fieldpermentry");
            if (!fieldEntry.isEmpty()) {
                List<Field> fieldList = Lists.newArrayListWithExpectedSize(fieldEntry.size());
                for (DynamicObject fieldDy : fieldEntry) {
                    Field field = new Field();
                    String fieldName = fieldDy.getString("fieldname");
                    boolean isBanRead = fieldDy.getBoolean("isbanread");
                    boolean isBanWrite = fieldDy.getBoolean("isbanwrite");
                    field.setBanRead(isBanRead);
                    field.setBanWrite(isBanWrite);
                    field.setFieldProp(fieldName);
                    fieldList.add(field);
                }
                schemeField.setFieldList(fieldList);
            }
            roleFieldLst.add(schemeField);
        }
        return roleFieldLst;
    }


    /**
     * Attaches to scr every organization row whose role id string and role entry id both equal
     * scr's. For example, a role "100" with entry 7 receives rows keyed ("100", 7) but not ("100",
     * 8). equals is called on scr's role entry id, so that id must be non-null.
     */
    private static void setRoleBu(SceneRoleInfo scr,List<SchemeOrg> roleBuLst) {
        if(roleBuLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        // HRStringUtils.equals compares role ids as strings, and Long.equals compares entry ids by
        // value, not by reference.
        List<SchemeOrg> roleBu = roleBuLst.stream().filter(it -> HRStringUtils.equals(roleId, it.getRoleId()) && roleEntryId.equals(it.getRoleEntryId())).collect(Collectors.toList());
        scr.setRoleBuLst(roleBu);
    }

    /**
     * Uses the same role id and role entry id match as setRoleBu, applied to the data-rule rows.
     */
    private static void setRoleDr(SceneRoleInfo scr,List<SchemeRule> roleRuleLst) {
        if(roleRuleLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        List<SchemeRule> roleDr = roleRuleLst.stream().filter(it -> HRStringUtils.equals(roleId, it.getRoleId()) && roleEntryId.equals(it.getRoleEntryId())).collect(Collectors.toList());
        scr.setRoleRuleLst(roleDr);
    }

    /**
     * Uses the same match for the dimension rows built by getRoleDim.
     */
    private static void setRoleDim(SceneRoleInfo scr,List<SchemeDim> roleDimLst) {
        if(roleDimLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        List<SchemeDim> roleDim = roleDimLst.stream().filter(it -> HRStringUtils.equals(roleId, it.getRoleId()) && roleEntryId.equals(it.getRoleEntryId())).collect(Collectors.toList());
        scr.setRoleDimLst(roleDim);
    }

    /**
     * Uses the same match for the rows built by getRoleExDim. They are stored in a separate list
     * from the dimensions of setRoleDim even though both share the SchemeDim type.
     */
    private static void setRoleExDim(SceneRoleInfo scr,List<SchemeDim> roleExDimLst) {
        if(roleExDimLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        List<SchemeDim> roleDim = roleExDimLst.stream().filter(it -> HRStringUtils.equals(roleId, it.getRoleId()) && roleEntryId.equals(it.getRoleEntryId())).collect(Collectors.toList());
        scr.setRoleExDimLst(roleDim);
    }

    /**
     * Uses the same match for the field-permission rows. This is the last of the five setters
     * fillSchemeRoleDataRange calls for each role.
     */
    private static void setRoleField(SceneRoleInfo scr,List<SchemeField> roleFieldLst) {
        if(roleFieldLst == null) {
            return;
        }
        String roleId = scr.getRoleId();
        Long roleEntryId = scr.getRoleEntryId();
        List<SchemeField> roleField = roleFieldLst.stream().filter(it -> HRStringUtils.equals(roleId, it.getRoleId()) && roleEntryId.equals(it.getRoleEntryId())).collect(Collectors.toList());
        scr.setRoleFieldLst(roleField);
    }

}
