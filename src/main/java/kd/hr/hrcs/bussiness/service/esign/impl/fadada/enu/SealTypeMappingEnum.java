/*
 * Links this system's seal-type base-data codes (such as "1020_S") to Fadada's
 * SealCategoryTypeEnum. Lookups work in both directions and throw KDBizException when nothing
 * matches. When the class loads, the static block gathers all six codes and queries the seal-type
 * table once. That query caches each code's database id for getSealTypeId, so the lookup reflects
 * only records present at class initialisation.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignDBServiceServiceHelper;
import kd.hr.hrcs.esign3rd.fadada.enums.seal.SealCategoryTypeEnum;

/**
 * 印章类型 和 法大大的印章类型 SealCategoryTypeEnum 对应关系
 */
public enum SealTypeMappingEnum {

    /** 对应法大大企业公章 */
    OFFICIAL_SEAL(SealCategoryTypeEnum.OFFICIAL_SEAL, "1010_S"),

    /** 对应法大大合同专用章 */
    CONTRACT_SEAL(SealCategoryTypeEnum.CONTRACT_SEAL, "1020_S"),

    /** 对应法大大人事专用章 */
    HR_SEAL(SealCategoryTypeEnum.HR_SEAL, "1030_S"),

    /**对应法大大财务章 */
    FINANCIAL_SEAL(SealCategoryTypeEnum.FINANCIAL_SEAL, "1040_S"),

    /** 对应法大大法人章 */
    LEGAL_REPRESENTATIVE_SEAL(SealCategoryTypeEnum.LEGAL_REPRESENTATIVE_SEAL, "1060_S"),

    /** 对应法大大其他章 */
    OTHER(SealCategoryTypeEnum.OTHER, "1050_S"),
    ;

    /** 法大大印章类型枚举 */
    private final SealCategoryTypeEnum fddSealTypeEnum;

    /** 电子印章类型 - 基础资料编码 */
    private final String sealType;

    /** 电子印章类型 - 基础资料编码的集合 */
    private final static Set<String> sealTypes = new HashSet<>(6);
    
    /**
     * Not final because the static block swaps in the query result; if the query returns no rows
     * it stays this empty map and every getSealTypeId call returns null.
     */
    private static Map<String, Long> sealTypeMappingIds = new HashMap<>(6);

    static {
        // The set must be filled before the query, since it is the IN filter; enum constants and
        // the earlier static fields are already initialised when this block runs.
        for (SealTypeMappingEnum enu : SealTypeMappingEnum.values()) {
            sealTypes.add(enu.sealType);
        }

        // Runs once during class initialisation; an exception here surfaces as
        // ExceptionInInitializerError and leaves the enum unusable.
        DynamicObject[] dynamicObjects = HRCSESignDBServiceServiceHelper.hrSealType.queryOriginalArray("id,number",
                new QFilter[]{new QFilter("number", "in", sealTypes)});
        if (ArrayUtils.isNotEmpty(dynamicObjects)) {
            // toMap throws IllegalStateException if two returned rows share a number.
            sealTypeMappingIds = Arrays.stream(dynamicObjects).collect(Collectors.toMap(item -> item.getString("number"),
                    item -> item.getLong("id")));
        }
    }

    public static Set<String> getAllSealTypes() {
        // Returns the shared set itself, not a copy, so a caller that modifies it changes what
        // later callers see.
        return SealTypeMappingEnum.sealTypes;
    }

    public static Long getSealTypeId(String number) {
        return sealTypeMappingIds.get(number);
    }

    /**
     * @param fddSealTypeEnum 法大大印章类型枚举
     * @param sealType        电子印章类型 - 基础资料编码
     */
    SealTypeMappingEnum(SealCategoryTypeEnum fddSealTypeEnum, String sealType) {
        this.fddSealTypeEnum = fddSealTypeEnum;
        this.sealType = sealType;
    }

    /**
     * 根据印章类型找到对应的法大大印章类型枚举
     *
     * @param sealType 电子印章类型
     * @return 法大大印章类型枚举
     */
    public static SealCategoryTypeEnum findFddSealTypeEnum(String sealType) {
        // Linear scan over the constants: "1020_S" returns CONTRACT_SEAL's category. A null or
        // unknown code matches nothing and falls through to the exception.
        for (SealTypeMappingEnum enu : values()) {
            if (enu.sealType.equals(sealType)) {
                return enu.fddSealTypeEnum;
            }
        }
        //到此处意为在映射关系中未找到合适的fddSealTypeEnum，则只能抛异常处理。
        throw new KDBizException(new ErrorCode("findFddSealTypeError",
                String.format(Locale.ROOT, ResManager.loadKDString(
                        "获取法大大SealCategoryTypeEnum失败，未找到sealType“%s”对应关系。",
                        HrcsBusinessRes.SealTypeMappingEnum_1.resId(), "hrmp-hrcs-business"), sealType)));
    }

    /**
     * fddSealType转成sealType
     *
     * @param fddSealType 法大大印章类型
     * @return sealType: 电子印章类型
     */
    public static String tranSealType(String fddSealType) {
        // Reverse of findFddSealTypeEnum: it matches on the Fadada category-type string and throws
        // when no constant has that category.
        for (SealTypeMappingEnum enu : values()) {
            if (enu.fddSealTypeEnum.getCategoryType().equals(fddSealType)) {
                return enu.sealType;
            }
        }
        throw new KDBizException(new ErrorCode("tranSealTypeError",
                String.format(Locale.ROOT, ResManager.loadKDString(
                        "转换印章类型失败，fddSealType【%s】对应关系！",
                        HrcsBusinessRes.SealTypeMappingEnum_2.resId(), "hrmp-hrcs-business"), fddSealType)));
    }

    /**
     * 是否法人章
     *
     * @param sealType 电子印章类型
     * @return true:是法人章，false:不是法人章
     */
    public static boolean isLegalRepresentativeSeal(String sealType) {
        return LEGAL_REPRESENTATIVE_SEAL.sealType.equals(sealType);
    }
}
