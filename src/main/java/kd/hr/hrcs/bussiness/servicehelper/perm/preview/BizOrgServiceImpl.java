/*
 * Tree data comes from the org structure entity bos_org_structure, restricted to approved rows of
 * the default view for the view id carried in the form's currentHRbuCaFunc parameter. Users whose
 * minimum user-group level is between 0 and 2 get full org scope. Everyone else is scoped to the
 * orgs returned for the admin group function, each resolved to its struct number and long number
 * and always treated as including subordinates. Nodes are keyed by org.id, and long numbers use
 * "!" as separator.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * 业务组织权限-树服务
 */
@ExcludeFromJacocoGeneratedReport
public class BizOrgServiceImpl extends AbstractTreeNodeService{
  private static final Log LOGGER = LogFactory.getLog(BizOrgServiceImpl.class);

  @Override
  protected AuthorizedOrgResultWithSub getHasPermAdminOrgWithSub(IFormView formView) {
    long level = HRPermServiceHelper.getUserGroupMinLevel();
    LOGGER.info("Got level:[{}].", level);
    // A negative level or one above 2 falls through to the per-org scope lookup.
    if (level >= 0 && level <= 2L) {
      return AuthorizedOrgResultWithSub.allOrg();
    }
    // 查询用户所拥有的所有的管理权限范围
    String currentHRbuCaFunc = (String) formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
    List<Long> adminGroupFuncIds = HRPermServiceHelper.getAdminGroupFunc(Long.parseLong(currentHRbuCaFunc));
    List<TreeNodeBean> orgBeans = getStructBeansByIds(formView, adminGroupFuncIds);
    // Duplicate org ids keep the last bean read.
    Map<Long, TreeNodeBean> orgBeanMap = orgBeans.stream().collect(Collectors.toMap(TreeNodeBean::getId, bean -> bean, (oldValue, newValue) -> newValue));
    LOGGER.info("Got all admin group func ids: [{}], orgBeans:[{}], orgBeanMap:[{}]", adminGroupFuncIds, orgBeans, orgBeanMap);
    List<OrgSubInfo> orgSubInfos = Lists.newArrayListWithCapacity(adminGroupFuncIds.size());
    // 管理范围默认包含下级
    for (Long orgId : adminGroupFuncIds) {
      // Scope org ids with no structure row under the base filter are skipped, so they grant
      // nothing in the tree.
      TreeNodeBean orgBean = orgBeanMap.get(orgId);
      if(null != orgBean){
        orgSubInfos.add(new OrgSubInfo(orgId, true,
                orgBean.getStructNumber(), orgBean.getStructLongNumber()));
      }
    }
    // The false flag makes the caller use the per-node path check instead of granting everything.
    return new AuthorizedOrgResultWithSub(false, orgSubInfos);
  }

  @Override
  protected String getStructEntityNumber(String entityNumber) {
    return "bos_org_structure";
  }

  @Override
  protected String getStructLongNumber(IFormView formView, String entityNumber, Long id) {
    String structEntityNumber = this.getStructEntityNumber(entityNumber);
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityNumber);
    // Looks up by org.id under the tree's base filter, because tree node ids here are org ids
    // rather than structure row ids. An org without a row there has no long number to match.
    List<QFilter> baseQFilterList = this.getBaseFilter(formView);
    baseQFilterList.add(new QFilter("org.id", "=", id));
    DynamicObject item = serviceHelper.queryOriginalOne("longnumber", HRPermCommonUtil.listToQFilters(baseQFilterList));
    return item == null ? "" : item.getString("longnumber");
  }

  @Override
  protected List<QFilter> getBaseFilter(IFormView formView) {
    List<QFilter> baseFilter = Lists.newArrayListWithExpectedSize(16);
    String hrBuCaFuncId = (String) formView.getFormShowParameter().getCustomParam("currentHRbuCaFunc");
    // An optional caller-supplied filter is prepended unchanged.
    QFilter paramFilter = (QFilter) formView.getFormShowParameter().getCustomParam("filter");
    if (Objects.nonNull(paramFilter)) {
      baseFilter.add(paramFilter);
    }
    //增加状态条件, 并且只查询当前视图下的默认视图数据
    QFilter statusFilter = new QFilter("status", "=", "C");
    // The same custom parameter read as the admin function id also serves as the structure view
    // id; a non-numeric value throws here.
    QFilter viewFilter = new QFilter("view.id", "=", Long.valueOf(hrBuCaFuncId));
    QFilter viewDefaultFilter = new QFilter("view.isdefault", "=", "1");
    baseFilter.addAll(Arrays.asList(statusFilter, viewFilter, viewDefaultFilter));
    return baseFilter;
  }

  @Override
  protected String getPrimaryKey() {
    return "org.id";
  }

  @Override
  protected String getSelectFields() {
    // The aliases id, parentid, number, name, enable, longnumber and structnumber are the names
    // the abstract class reads, so renaming them breaks the node mapping.
    return "org.id id,parent.id parentid,org.number number,org.name name,org.enable enable, longnumber longnumber,org.number structnumber";
  }

  @Override
  protected String getOrderBy() {
    return "org.number";
  }

  @Override
  protected String getSeparator() {
    return "!";
  }

  /**
   * 查询 {@param orgIds}对应的组织结构数据
   *
   * @param orgIds 组织ID列表
   */
  private List<TreeNodeBean> getStructBeansByIds(IFormView formView, List<Long> orgIds) {
    // Only the fields needed to build OrgSubInfo are selected, under the same base filter as the
    // tree itself.
    String selectFields = "org.id id,org.number structnumber,longnumber";
    List<QFilter> baseQFilterList = this.getBaseFilter(formView);
    QFilter idsQFilter = new QFilter("org.id", "in", orgIds);
    baseQFilterList.add(idsQFilter);
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
    DynamicObjectCollection orgColl = serviceHelper.queryOriginalCollection(selectFields,
            HRPermCommonUtil.listToQFilters(baseQFilterList));
    return orgColl.stream().map(dyno ->{
      TreeNodeBean treeNodeBean = new TreeNodeBean();
      treeNodeBean.setId(dyno.getLong("id"));
      treeNodeBean.setStructNumber(dyno.getString("structnumber"));
      treeNodeBean.setStructLongNumber(dyno.getString("longnumber"));
      treeNodeBean.setCurrentClassify(1010L);
      return treeNodeBean;
    }).collect(Collectors.toList());
  }
}
