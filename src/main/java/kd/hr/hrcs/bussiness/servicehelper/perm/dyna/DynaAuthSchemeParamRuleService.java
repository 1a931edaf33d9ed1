/*
 * Builds, for the dynamic rule editor, the lists of comparison operators each parameter type may
 * use, read from the hrcs_dynaruleoperator entity. Four near-identical queries each select the
 * enabled operators whose suittype mentions one type tag (bd, enum, boolean, org), in "index"
 * order. Each operator row becomes a name/value/selecttype map. The four lists are then keyed by
 * the matching ParamTypeEnum value.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DynaAuthSchemeParamRuleService {

	/**
	 * Shared by every call. The method reads only through this helper.
	 */
	private static final HRBaseServiceHelper DYN_RULE_HELPER = new HRBaseServiceHelper("hrcs_dynaruleoperator");

	/**
	 * 根据参数项类型返回比较运算符
	 *
	 * @return key：参数类型，value：运算符列表
	 */
	public static Map<String, List<Map<String, String>>> getComparisonOperatorsMap() {
		// key：ParamType ParamTypeEnum，value:Map name value
		// 基础数据：适用类型包含bd的
		QFilter bdQFilter = new QFilter("suittype", "like", "%,bd,%");
		// Only rows with enable equal to "1" are offered. The like pattern matches only when the
		// tag sits between two commas in suittype, so a value such as ",bd,enum," matches both bd
		// and enum.
		bdQFilter.and(new QFilter("enable", "=", "1"));
		DynamicObject[] bdOptDys = DYN_RULE_HELPER.queryOriginalArray("name,number,selecttype",
			new QFilter[] {bdQFilter}, "index");
		// Results come back sorted by the "index" field, so the list order is the display order.
		// With no matching rows the list is empty, not null.
		List<Map<String, String>> bdOptMap = Arrays.stream(bdOptDys).map(dyn -> {
			HashMap<String, String> optMap = Maps.newHashMapWithExpectedSize(16);
			optMap.put("name", dyn.getString("name"));
			// The operator's number is exposed under the key "value", not "number".
			optMap.put("value", dyn.getString("number"));
			optMap.put("selecttype", dyn.getString("selecttype"));
			return optMap;
		}).collect(Collectors.toList());
		// 枚举
		QFilter enumQFilter = new QFilter("suittype", "like", "%,enum,%");
		enumQFilter.and(new QFilter("enable", "=", "1"));
		DynamicObject[] enumOptDys = DYN_RULE_HELPER.queryOriginalArray("name,number,selecttype", new QFilter[] {enumQFilter},
			"index");
		List<Map<String, String>> enumOptMap = Arrays.stream(enumOptDys).map(dyn -> {
			HashMap<String, String> optMap = Maps.newHashMapWithExpectedSize(16);
			optMap.put("name", dyn.getString("name"));
			optMap.put("value", dyn.getString("number"));
			optMap.put("selecttype", dyn.getString("selecttype"));
			return optMap;
		}).collect(Collectors.toList());
		// 布尔boolean
		QFilter booleanQFilter = new QFilter("suittype", "like", "%,boolean,%");
		booleanQFilter.and(new QFilter("enable", "=", "1"));
		DynamicObject[] booleanOptDys = DYN_RULE_HELPER.queryOriginalArray("name,number,selecttype", new QFilter[] {booleanQFilter},
				"index");
		List<Map<String, String>> booleanOptMap = Arrays.stream(booleanOptDys).map(dyn -> {
			HashMap<String, String> optMap = Maps.newHashMapWithExpectedSize(16);
			optMap.put("name", dyn.getString("name"));
			optMap.put("value", dyn.getString("number"));
			optMap.put("selecttype", dyn.getString("selecttype"));
			return optMap;
		}).collect(Collectors.toList());
		// 行政组织
		QFilter orgQFilter = new QFilter("suittype", "like", "%,org,%");
		orgQFilter.and(new QFilter("enable", "=", "1"));
		DynamicObject[] orgOptDys = DYN_RULE_HELPER.queryOriginalArray("name,number,selecttype", new QFilter[] {orgQFilter}, "index");
		List<Map<String, String>> orgOptMap = Arrays.stream(orgOptDys).map(dyn -> {
			HashMap<String, String> optMap = Maps.newHashMapWithExpectedSize(16);
			optMap.put("name", dyn.getString("name"));
			optMap.put("value", dyn.getString("number"));
			optMap.put("selecttype", dyn.getString("selecttype"));
			return optMap;
		}).collect(Collectors.toList());
		// 返回最终结果
		Map<String, List<Map<String, String>>> comparisonOperatorsMap = Maps.newHashMapWithExpectedSize(16);
		// Boolean parameters get the operators tagged boolean.
		comparisonOperatorsMap.put(ParamTypeEnum.BOOLEAN.getValue(), booleanOptMap);
		// Base-data (DYNAMICOBJECT) parameters get the bd-tagged operators.
		comparisonOperatorsMap.put(ParamTypeEnum.DYNAMICOBJECT.getValue(), bdOptMap);
		// Admin-org parameters get the org-tagged operators.
		comparisonOperatorsMap.put(ParamTypeEnum.ADMINORG.getValue(), orgOptMap);
		// Multi-select enum parameters get the enum-tagged operators. No other ParamTypeEnum key
		// is filled, so lookups for other types return null.
		comparisonOperatorsMap.put(ParamTypeEnum.MUL_ENUM.getValue(), enumOptMap);
		return comparisonOperatorsMap;
	}
}
