/*
 * Static queries and checks around the hrcs_empcoordconfig entity, which ties a coordination
 * business object to change-record settings and an entry list of change categories. The lookup
 * methods read one config by coordbizobject or load all rows. getSelectedChgCategories and
 * validateConfig work only on an already loaded config, using the comma-separated chgcategory
 * value of each entryentity row. The last two methods query hrcs_coordbizobject and hpfs_chgevent
 * through helpers created on each call.
 */
package kd.hr.hrcs.bussiness.service.coordination;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.coordination.EmpCoordConfigConstants;

/**
 * 员工协作配置Service
 */
public class EmpCoordConfigService implements EmpCoordConfigConstants {
    
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrcs_empcoordconfig");

    /**
     * Holds static methods only and cannot be instantiated.
     */
    private EmpCoordConfigService() {}

    /**
     * 根据协作业务对象查询配置
     *
     * @param bizObjId 协作业务对象ID
     * @return 员工协作配置动态对象，不存在时返回null
     */
    public static DynamicObject queryConfigByBizObject(Long bizObjId) {
        QFilter filter = new QFilter("coordbizobject", "=", bizObjId);
        // Selects entryentity.* so the returned object can be passed straight to
        // getSelectedChgCategories and validateConfig.
        return SERVICE_HELPER.queryOne(
                "id,coordbizobject,isgeneratechgrecord,chgrecordstarttime,entryentity.*",
                filter.toArray());
    }

    /**
     * 查询所有配置
     *
     * @return 员工协作配置动态对象集合
     */
    public static DynamicObjectCollection queryAllConfigs() {
        // An empty filter array means no condition, so every config row is returned, with the
        // business object's id and name flattened into it.
        return SERVICE_HELPER.queryOriginalCollection(
                "id,coordbizobject.id,coordbizobject.name,isgeneratechgrecord,chgrecordstarttime",
                new QFilter[] {}
        );
    }

    /**
     * 查询主表已选变动分类
     * <p>汇总主表当前所有分录中已选的变动分类值。</p>
     *
     * @param config 当前配置
     * @param excludeRow 排除的行号，-1表示不排除
     * @return 已在主表选中的变动分类值集合
     */
    public static Set<String> getSelectedChgCategories(DynamicObject config, int excludeRow) {
        Set<String> selectedValues = new HashSet<>();
        DynamicObjectCollection entries = config.getDynamicObjectCollection("entryentity");
        if (entries == null) {
            return selectedValues;
        }
        for (int i = 0; i < entries.size(); i++) {
            // excludeRow is a zero-based index. A value of -1, or any out-of-range value, matches
            // no row, so nothing is skipped.
            if (i == excludeRow) {
                continue;
            }
            String chgCategory = entries.get(i).getString("chgcategory");
            if (chgCategory != null && !chgCategory.isEmpty()) {
                // Example: "A,,B" splits into A, an empty piece and B. The empty piece is dropped,
                // so only A and B are added, and the set removes repeats across rows.
                String[] categories = chgCategory.split(",");
                for (String category : categories) {
                    if (!HRStringUtils.isEmpty(category)) {
                        selectedValues.add(category);
                    }
                }
            }
        }
        return selectedValues;
    }

    /**
     * 校验配置
     * <p>当“生成员工变动记录”开启时，数据范围中必须存在至少一行，且每行都要配置变动分类。</p>
     *
     * @param config 当前配置
     * @return 校验不通过时的提示文案，通过时为null
     */
    public static String validateConfig(DynamicObject config) {
        boolean isGenerate = config.getBoolean("isgeneratechgrecord");
        // With change records switched off, nothing is checked, not even an empty entry list.
        if (!isGenerate) {
            return null;
        }
        DynamicObjectCollection entries = config.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            return ResManager.loadKDString("请设置“员工变动记录生成数据范围”。",
                    "EmpCoordConfigService_0", "hrmp-hrcs-business");
        }
        // Returns on the first row without a category. Only a null or empty value is rejected, so
        // a value holding only commas still passes.
        for (DynamicObject entry : entries) {
            String chgCategory = entry.getString("chgcategory");
            if (chgCategory == null || chgCategory.isEmpty()) {
                return ResManager.loadKDString("数据范围中存在未选择变动分类的配置行，请完善配置。",
                        "EmpCoordConfigService_1", "hrmp-hrcs-business");
            }
        }
        return null;
    }

    /**
     * 获取业务对象对应的协作场景ID
     *
     * @param bizObjId 协作业务对象ID
     * @return 协作场景ID，查询不到时返回null
     */
    public static Long getSceneIdByBizObject(Long bizObjId) {
        HRBaseServiceHelper bizObjHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
        // The result is null only when the business object row itself is missing. A row without a
        // scene still goes through getLong.
        DynamicObject bizObj = bizObjHelper.queryOne("id,scene.id", new QFilter("id", "=", bizObjId).toArray());
        if (bizObj == null) {
            return null;
        }
        return bizObj.getLong("scene.id");
    }

    /**
     * 查询所有变动事件
     *
     * @return 变动事件动态对象数组
     */
    public static DynamicObject[] queryAllChgEvents() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgevent");
        // No filter is applied, so every change event is loaded with only id, number and name
        // populated.
        return helper.load("id,number,name", new QFilter[] {});
    }

}
