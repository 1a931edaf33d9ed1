/*
 * Builds the lazily loaded, permission-aware children of an expanded tree node and resolves the
 * ancestor chains of given nodes, while subclasses supply the structure entity, base filters, key,
 * select fields, order, separator and the user's admin scope. getHasAdminPermTreeNodeList first
 * queries the expanded node's direct children (first level), then their children (second level) in
 * one batch. The second level is used only to mark each first-level node as leaf or not. With full
 * permission every child is kept and marked permitted; otherwise only children whose struct number
 * appears on some admin scope's long-number path survive. getBaseFilter is called afresh for every
 * query and the returned list is appended to, so implementations must return a new mutable list
 * each time.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 树节点权限服务
 */
@ExcludeFromJacocoGeneratedReport
public abstract class AbstractTreeNodeService implements TreeNodeService {

  private static final Log LOGGER = LogFactory.getLog(AbstractTreeNodeService.class);

  /**
   * 树节点view权限
   *
   * @param formView 视图对象
   * @return the getHasPermAdminOrgWithSub
   */
  protected abstract AuthorizedOrgResultWithSub getHasPermAdminOrgWithSub(IFormView formView);

  /**
   * 获取结构的entityNumber
   *
   * @param entityNumber 业务entityNumber
   * @return the getStructEntityNumber
   */
  protected abstract String getStructEntityNumber(String entityNumber);

  /**
   * 获取树的LongNumber
   *
   * @param formView     视图对象
   * @param entityNumber 业务entityNumber
   * @param id           树的id
   * @return the getStructLongNumber
   */
  protected abstract String getStructLongNumber(IFormView formView, String entityNumber, Long id);

  /**
   * 获取树的基础过滤条件
   *
   * @param formView 视图对象
   * @return the getBaseFilter
   */
  protected abstract List<QFilter> getBaseFilter(IFormView formView);

  /**
   * 获取树的主键
   *
   * @return the getPrimaryKey
   */
  protected abstract String getPrimaryKey();

  /**
   * 获取树的查询字段
   *
   * @return the getSelectFields
   */
  protected abstract String getSelectFields();

  /**
   * 获取树的排序
   *
   * @return the getOrderBy
   */
  protected abstract String getOrderBy();

  /**
   * 获取树的结构分隔符
   *
   * @return the getSeparator
   */
  protected abstract String getSeparator();

  /**
   * 获取树的有管理权限的节点
   *
   * @param formView      视图
   * @param parentId      当前展开节点ID
   * @param otClassifies  机构类型
   * @param extendQFilter 扩展过滤条件
   */
  @Override
  public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> otClassifies,
                                                        Set<String> structLongNumbers, QFilter extendQFilter, boolean showCompanyName) {
    // Only hasAllCurrentNodePerm uses this value here; the private query helpers read the same
    // custom parameter again themselves.
    String entityNumber = (String) formView.getFormShowParameter().getCustomParam("entityNumber");
    // 获取当前展开节点下全量一级节点
    List<TreeNodeBean> firstLevelList = getFirstLevelData(formView, parentId, otClassifies, structLongNumbers, extendQFilter);
    // 获取一级节点ID列表
    List<Long> firstLevelIdList = firstLevelList.stream().map(TreeNodeBean::getId).collect(Collectors.toList());
    // 获取用户的管理范围，包含是否包含下级
    AuthorizedOrgResultWithSub permOrgResult = getHasPermAdminOrgWithSub(formView);
    // Each OrgSubInfo carries an org id, a contains-sub flag, a struct number and a struct long
    // number, which the permission checks below rely on.
    List<OrgSubInfo> orgsWithSub = permOrgResult.getHasPermOrgsWithSub();
    // 获取二级节点，用于判断一级节点是否有子节点
    List<TreeNodeBean> secondLevelList = getSecondLevelData(formView, firstLevelIdList, null);

    // 当前展开节点是不是拥有所有权限
    boolean hasAll;
    // A global all-org result skips the long-number lookup for the parent, which
    // hasAllCurrentNodePerm would otherwise need.
    if (permOrgResult.isHasAllOrgPerm()) {
      hasAll = true;
    } else {
      hasAll = hasAllCurrentNodePerm(formView, entityNumber, parentId, orgsWithSub);
    }
    LOGGER.info("Got admin perm tree node param values with hasAll:[{}], firstLevelList:[{}], secondLevelList:[{}], orgsWithSub:[{}].",
        hasAll, firstLevelList.size(), secondLevelList.size(), orgsWithSub);
    // Full permission keeps every first-level node; partial permission prunes nodes off the scope
    // paths and sets hasPerm per node.
    if (hasAll) {
      return getFirstLevelWithAllPerm(firstLevelList, secondLevelList);
    } else {
      return getFirstLevelWithoutAllPerm(firstLevelList, secondLevelList, orgsWithSub);
    }
  }

  /**
   * 获取树当前节点的所有父节点
   */
  @Override
  public Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView formView, List<Long> nodeIds, List<Long> struct) {
    String primaryKey = getPrimaryKey();
    String entityNumber = (String) formView.getFormShowParameter().getCustomParam("entityNumber");
    // 获取结构表名
    String structEntityNumber = getStructEntityNumber(entityNumber);
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityNumber);
    List<QFilter> qFilters = getBaseFilter(formView);
    // Restricts the first query to the requested nodes, whose own long numbers are the starting
    // points for the ancestor walk.
    qFilters.add(new QFilter(primaryKey, "in", nodeIds));
    Set<String> structLongNumberList = new HashSet<>(16);
    Set<String> leafStructLongNumberList = new HashSet<>(16);
    // Each long number and all of its prefixes are collected by cutting at the last separator
    // until none remains; with "." as separator, "A.B.C" yields "A.B.C", "A.B" and "A".
    Arrays.stream(serviceHelper.query("longnumber", HRPermCommonUtil.listToQFilters(qFilters))).forEach(item -> {
      int tempIndex;
      String structLongNumber = item.getString("longnumber");
      leafStructLongNumberList.add(structLongNumber);
      while (HRStringUtils.isNotEmpty(structLongNumber)) {
        structLongNumberList.add(structLongNumber);
        tempIndex = structLongNumber.lastIndexOf(getSeparator());
        if (-1 == tempIndex) {
          break;
        }
        structLongNumber = structLongNumber.substring(0, tempIndex);
      }
    });
    // Removes the requested nodes' own long numbers, so only proper ancestors remain; a requested
    // node that is also an ancestor of another requested node is removed too.
    structLongNumberList.removeAll(leafStructLongNumberList);
    // 查节点父级数据：
    List<QFilter> commonParentFilters = getBaseFilter(formView);
    commonParentFilters.add(new QFilter("longnumber", "in", structLongNumberList));
    // Sorting by long-number length puts shorter prefixes, i.e. higher levels, first, so the list
    // runs from the root downward.
    List<Pair<Long, String>> commonParent = Arrays.stream(serviceHelper.query(primaryKey + ",longnumber", HRPermCommonUtil.listToQFilters(commonParentFilters)))
        .map(it -> Pair.of(it.getLong(primaryKey), it.getString("longnumber"))).sorted(Comparator.comparingInt(it -> it.getRight().length())).collect(Collectors.toList());
    // 查叶子节点父级数据：包含自身
    List<QFilter> parentFilters = getBaseFilter(formView);
    parentFilters.add(new QFilter("longnumber", "in", leafStructLongNumberList));
    // Every requested node maps to the same shared ancestor list, which is the union of all
    // requested nodes' ancestors, followed by the node itself as the last element; duplicate keys
    // keep the first entry.
    return Arrays.stream(serviceHelper.query(primaryKey + ",longnumber", HRPermCommonUtil.listToQFilters(parentFilters)))
        .collect(Collectors.toMap(item -> item.getLong(primaryKey), item -> {
          List<Pair<Long, String>> list = new ArrayList<>();
          list.addAll(commonParent);
          list.add(list.size(), Pair.of(item.getLong(primaryKey), item.getString("longnumber")));
          return list;
        }, (oldValue, newValue) -> oldValue));
  }

  /**
   * 获取一级节点
   *
   * @param formView       视图
   * @param parentId       父节点
   * @param otClassifies   机构类型
   * @param extendQFilter  扩展过滤条件
   */
  private List<TreeNodeBean> getFirstLevelData(IFormView formView, Long parentId, List<Long> otClassifies,
                                               Set<String> structLongNumbers, QFilter extendQFilter) {
    String entityNumber = (String) formView.getFormShowParameter().getCustomParam("entityNumber");
    // 获取默认过滤条件
    String structEntityNumber = getStructEntityNumber(entityNumber);
    String selectFields = getSelectFields();
    List<QFilter> baseQFilterList = getBaseFilter(formView);
    // Only direct children of the expanded node are selected; deeper levels load when those nodes
    // are expanded.
    baseQFilterList.add(new QFilter("parent", "=", parentId));
    // A single classify id of 0 short-circuits to an empty list without querying; any other list,
    // including an empty one, falls through to the query.
    if (otClassifies.size() == 1 && otClassifies.get(0) == 0L) {
      return new ArrayList<>();
    }
    // A null or empty set adds no long-number restriction, so all children are returned.
    if (null != structLongNumbers && !structLongNumbers.isEmpty()) {
      baseQFilterList.add(new QFilter("longnumber", "in", structLongNumbers));
    }
    if (null != extendQFilter) {
      baseQFilterList.add(extendQFilter);
    }
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityNumber);
    DynamicObjectCollection firstLevelCollection = serviceHelper.queryOriginalCollection(selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList), getOrderBy());
    // Rows whose id reads as 0 are dropped before conversion.
    return firstLevelCollection
        .stream()
        .filter(dyno -> 0 != dyno.getLong("id"))
        .map(dyno -> {
          TreeNodeBean nodeBean = new TreeNodeBean();
          nodeBean.setId(dyno.getLong("id"));
          nodeBean.setName(dyno.getString("name"));
          nodeBean.setNumber(dyno.getString("number"));
          nodeBean.setStructNumber(dyno.getString("structnumber"));
          nodeBean.setStructLongNumber(dyno.getString("longnumber"));
          nodeBean.setCurrentClassify(1010L);
          // An enable value of "0" appends a grey localized label to the node; the node itself is
          // still returned.
          if ("0".equals(dyno.getString("enable"))) {
            String disabledPrefix = ResManager.loadKDString("已停用", "PermOTLazyTreeCommonHelper_4",
                "hrmp-hrcs-business");
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel();
            treeNodeLabel.setColor("#999999");
            treeNodeLabel.setLabel(disabledPrefix);
            nodeBean.getLabelPara().add(treeNodeLabel);
          }
          return nodeBean;
        }).collect(Collectors.toList());
  }

  /**
   * 获取二级节点
   *
   * @param formView          页面视图
   * @param firstLevelIdList  一级节点ID列表
   * @return List<TreeNodeBean>
   */
  private List<TreeNodeBean> getSecondLevelData(IFormView formView, List<Long> firstLevelIdList, QFilter extendQFilter) {
    String entityNumber = (String) formView.getFormShowParameter().getCustomParam("entityNumber");
    // 获取默认过滤条件
    String structEntityNumber = getStructEntityNumber(entityNumber);
    List<QFilter> baseQFilterList = getBaseFilter(formView);
    baseQFilterList.add(new QFilter("parent", "in", firstLevelIdList));
    baseQFilterList.add(extendQFilter);
    String selectFields = getSelectFields();
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityNumber);
    DynamicObjectCollection secondLevelColl = serviceHelper.queryOriginalCollection(selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));
    // Only id, parent id, long number, classify and the disabled label are filled, since callers
    // use these beans just to find which first-level ids have children.
    return secondLevelColl.stream().map(dyno -> {
      TreeNodeBean nodeBean = new TreeNodeBean();
      nodeBean.setId(dyno.getLong("id"));
      nodeBean.setParentId(dyno.getLong("parentid"));
      nodeBean.setStructLongNumber(dyno.getString("longnumber"));
      nodeBean.setCurrentClassify(1010L);
      if ("0".equals(dyno.getString("enable"))) {
        String disabledPrefix = ResManager.loadKDString("已停用", "PermOTLazyTreeCommonHelper_4",
                "hrmp-hrcs-business");
        TreeNodeLabel treeNodeLabel = new TreeNodeLabel();
        treeNodeLabel.setColor("#999999");
        treeNodeLabel.setLabel(disabledPrefix);
        nodeBean.getLabelPara().add(treeNodeLabel);
      }
      return nodeBean;
    }).collect(Collectors.toList());
  }

  /**
   * 判断是否拥有当前节点及下级节点的权限
   *
   * @param formView
   * @param entityNumber
   * @param parentId
   * @param orgsWithSub
   * @return true: 有所有节点权限, false: 无所有节点权限
   */
  private boolean hasAllCurrentNodePerm(IFormView formView, String entityNumber, Long parentId, List<OrgSubInfo> orgsWithSub) {
    // Example: the parent's long number "10!20!30" matches a scope with long number "10!20" and
    // containsSub true, so the method returns true.
    String structLongNumber = getStructLongNumber(formView, entityNumber, parentId);
    for (OrgSubInfo orgSubInfo : orgsWithSub) {
      // Scopes without a long number cannot be prefix-matched and are skipped.
      if (HRStringUtils.isEmpty(orgSubInfo.getLongStructNumber())) {
        continue;
      }
      // A scope that excludes subordinates never grants the whole subtree, even when its path is a
      // prefix.
      if (orgSubInfo.isContainsSub() && (structLongNumber.equals(orgSubInfo.getLongStructNumber())
          || structLongNumber.startsWith(orgSubInfo.getLongStructNumber() + getSeparator()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * 拥有展开节点全部权限时, 一级节点全部有权限
   *
   * @param firstLevelList
   * @param secondLevelList
   */
  private List<TreeNodeBean> getFirstLevelWithAllPerm(List<TreeNodeBean> firstLevelList, List<TreeNodeBean> secondLevelList) {
    // A first-level node is a leaf exactly when no second-level row names it as parent.
    Set<Long> parentIdSet = secondLevelList.stream().map(TreeNodeBean::getParentId).collect(Collectors.toSet());
    // Mutates the beans in place and returns the same list instance.
    for (TreeNodeBean orgBean : firstLevelList) {
      orgBean.setLeaf(!parentIdSet.contains(orgBean.getId()));
      orgBean.setHasPerm(true);
    }
    return firstLevelList;
  }

  /**
   * 未拥有展开节点全部权限时, 只保留在管理范围路径上的一级节点
   *
   * @param firstLevelList
   * @param secondLevelList
   * @param orgsWithSub
   */
  private List<TreeNodeBean> getFirstLevelWithoutAllPerm(List<TreeNodeBean> firstLevelList, List<TreeNodeBean> secondLevelList, List<OrgSubInfo> orgsWithSub) {
    // The union of every path segment from all scope long numbers, i.e. each scope org and all its
    // ancestors by struct number.
    Set<String> hasPermAllParentStructNumber = getAllParentStructNumber(orgsWithSub);
    Set<Long> parentIdSet = secondLevelList.stream().map(TreeNodeBean::getParentId).collect(Collectors.toSet());
    Set<Long> hasPermOrgIds = orgsWithSub.stream().map(OrgSubInfo::getOrgId).collect(Collectors.toSet());
    LOGGER.info("Got all parent struct number: [{}], hasPermOrgIds:[{}].", hasPermAllParentStructNumber, hasPermOrgIds);
    List<TreeNodeBean> result = Lists.newArrayListWithExpectedSize(16);
    for (TreeNodeBean orgBean : firstLevelList) {
      // Example: a scope long number "01!0102!010203" gives {01, 0102, 010203}; a child with
      // struct number 0102 is kept as a path node, while 0103 is dropped.
      if (!hasPermAllParentStructNumber.contains(orgBean.getStructNumber())) {
        continue;
      }
      result.add(orgBean);
      // A kept node is permitted only if its id is itself a scope org; pure ancestors stay visible
      // as non-permitted path nodes.
      orgBean.setHasPerm(hasPermOrgIds.contains(orgBean.getId()));
      orgBean.setLeaf(!parentIdSet.contains(orgBean.getId()));
    }
    return result;
  }

  /**
   * Collects path segments from every scope; scopes with a null or empty long number contribute
   * nothing.
   */
  private static Set<String> getAllParentStructNumber(List<OrgSubInfo> orgsWithSub) {
    Set<String> result = Sets.newHashSetWithExpectedSize(16);
    for (OrgSubInfo orgSubInfo : orgsWithSub) {
      result.addAll(splitLongNumber(orgSubInfo.getLongStructNumber()));
    }
    return result;
  }

  /**
   * 将{@param longNumber}进行分割
   * 例如: 1!2!3!4
   * 分割后结果: 1,2,3,4
   * 分隔以后进行返回
   * @param longNumber 长编码
   * @return 拆分longNumber后返回
   */
  private static Set<String> splitLongNumber(String longNumber) {
    Set<String> result = Sets.newHashSetWithExpectedSize(16);
    if (HRStringUtils.isEmpty(longNumber)) {
      return result;
    }
    // The delimiter here is the literal "!", not getSeparator(); "!" has no special meaning in the
    // regex that String.split takes.
    String[] structNumberArr = longNumber.split("!");
    Collections.addAll(result, structNumberArr);
    return result;
  }

}
