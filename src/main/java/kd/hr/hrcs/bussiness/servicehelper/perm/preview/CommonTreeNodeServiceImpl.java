/*
 * A generic tree over whatever entity the form's entityNumber parameter names: the structure
 * entity is that entity itself, and every user gets full org scope, so the partial-permission
 * pruning never runs. Rows are limited to status "C" plus a current-data or current-version flag
 * when the entity defines one. Nodes are keyed by id, long numbers are split on ".", and
 * structnumber is aliased to longnumber.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * 通用的数据权限的查询逻辑
 * <p>其中涉及到的用户权限范围直接返回全部</p>
 */
@ExcludeFromJacocoGeneratedReport
public class CommonTreeNodeServiceImpl extends AbstractTreeNodeService {

    @Override
    protected AuthorizedOrgResultWithSub getHasPermAdminOrgWithSub(IFormView formView) {
        // With full scope the abstract class always takes the all-permission branch and never
        // calls getStructLongNumber for the parent.
        return AuthorizedOrgResultWithSub.allOrg();
    }

    @Override
    protected String getStructEntityNumber(String entityNumber) {
        return entityNumber;
    }

    @Override
    protected String getStructLongNumber(IFormView formView, String entityNumber, Long id) {
        String structEntityNumber = getStructEntityNumber(entityNumber);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityNumber);
        // Fetches by primary key, matching getPrimaryKey returning "id".
        DynamicObject item = serviceHelper.queryOriginalOne("longnumber", id);
        return item.getString("longnumber");
    }

    @Override
    protected List<QFilter> getBaseFilter(IFormView formView) {
        List<QFilter> baseFilter = Lists.newArrayListWithExpectedSize(16);
        QFilter paramFilter = (QFilter) formView.getFormShowParameter().getCustomParam("filter");
        String entityNumber = (String) formView.getFormShowParameter().getCustomParam("entityNumber");
        if (Objects.nonNull(paramFilter)) {
            baseFilter.add(paramFilter);
        }
        //增加状态条件
        QFilter statusFilter = new QFilter("status", "=", "C");
        baseFilter.add(statusFilter);
        // Appends to the same list, so the history filter is combined with the status and caller
        // filters.
        addHisFilter(entityNumber, baseFilter);
        return baseFilter;
    }

    @Override
    protected String getPrimaryKey() {
        return "id";
    }

    @Override
    protected String getSelectFields() {
        // Both longnumber and structnumber map to the longnumber column; the aliases must match
        // what the abstract class reads.
        return "id,number,name,enable,parent.id parentid,longnumber longnumber,longnumber structnumber";
    }

    @Override
    protected String getOrderBy() {
        return "number";
    }

    @Override
    protected String getSeparator() {
        return ".";
    }

  /**
   * iscurrentdata takes precedence when both fields exist; an entity with neither gets no history
   * restriction.
   */
  public void addHisFilter(String entityNumber, List<QFilter> baseFilter) {
    // Resolved from the metadata cache by entity number, so the check reflects that entity's
    // declared fields.
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
    Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
    // 是否当前数据标识
    if (allFields.containsKey("iscurrentdata")) {
      baseFilter.add(HRPermCommonUtil.buildCurDataQFilter());
    } else if (allFields.containsKey("iscurrentversion")){
      // 当前版本 标识
      baseFilter.add(HRPermCommonUtil.buildCurVersionQFilter());
    }
  }
}
