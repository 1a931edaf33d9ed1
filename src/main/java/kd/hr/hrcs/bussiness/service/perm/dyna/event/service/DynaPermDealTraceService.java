/*
 * Builds and saves one trace record in hrcs_dynamsgdealtrace that describes how a consumed event
 * was handled, taking every value from the DynaPermConsumeContext filled in by the event services.
 * The header holds the trace, message, subscriber, change category, raw event content, person
 * infos, start time, status and result. Child entries record the business keys, one row per scheme
 * processed and one row per rule-parameter calculation. Collection-like values are stored as text
 * through objectToString, where null becomes an empty string.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.RuleParamCalResult;

public class DynaPermDealTraceService {

	private static final Log LOGGER = LogFactory.getLog(DynaPermDealTraceService.class);

	/**
	 * 写事件处理轨迹日志
	 */
	public static void writeDealTraceLog(DynaPermConsumeContext context) {
		// The whole build and save runs in one try block, so a failure while writing the trace is
		// logged and swallowed and never interrupts event handling.
		try {
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynamsgdealtrace");
			DynamicObject msgDealTraceDyna = helper.generateEmptyDynamicObject();
			msgDealTraceDyna.set("traceid", context.getTraceId());
			msgDealTraceDyna.set("message", context.getMessageId());
			msgDealTraceDyna.set("subscriber", context.getSubscriberId());
			msgDealTraceDyna.set("chgcategory", context.getChgCategory());
			msgDealTraceDyna.set("eventContent", context.getEventContent());
			// Each business key becomes one entry of the chgrecords collection, stored under
			// fbasedataid. With no keys the collection is left empty.
			DynamicObjectCollection chgRecords = msgDealTraceDyna.getDynamicObjectCollection("chgrecords");
			List<Long> businessKeys = context.getBusinessKeys();
			if (!CollectionUtils.isEmpty(businessKeys)) {
				for (Long businessKey : businessKeys) {
					DynamicObject chgRecordDyn = chgRecords.addNew();
					chgRecordDyn.set("fbasedataid", businessKey);
				}
			}
			msgDealTraceDyna.set("chgrecords", chgRecords);
			msgDealTraceDyna.set("personinfos", DynaPermCommonService.objectToString(context.getPersonInfos()));
			msgDealTraceDyna.set("dealstarttime", context.getDealStartTime());
			msgDealTraceDyna.set("dealstatus", context.getDealStatus());
			msgDealTraceDyna.set("dealresult", context.getDealResult());
			DynamicObjectCollection schemeEntryCollection = msgDealTraceDyna.getDynamicObjectCollection("schemeentry");
			DynamicObjectCollection calResultEntryCollection = msgDealTraceDyna.getDynamicObjectCollection("ruleparamcalentry");
			List<DynaScheme> cancelSchemeList = context.getCancelSchemeList();
			// A null scheme list is treated as empty, so a context with no cancel or assign work
			// still saves a record with only the header.
			cancelSchemeList = Objects.isNull(cancelSchemeList) ? Lists.newArrayList() : cancelSchemeList;
			for (DynaScheme scheme : cancelSchemeList) {
				DynamicObject row = schemeEntryCollection.addNew();
				row.set("scheme", scheme.getId());
				// Cancel rows are written before assign rows and are marked with action "2".
				// Assign rows use "1" and fill the assign_ columns instead of the cancel_ ones.
				row.set("curaction", "2");
				// conditionsize stores the character length of the scheme's condition string, not
				// a count of conditions.
				row.set("conditionsize", scheme.getCondition().length());
				row.set("cancel_person", DynaPermCommonService.objectToString(scheme.getCancelPersonInfos()));
				row.set("cancel_ruleparamval", DynaPermCommonService.objectToString(scheme.getCancelMatchRuleParamVal()));
				row.set("cancel_matchresult", DynaPermCommonService.objectToString(scheme.getCancelMatchRuleResult()));
				row.set("cancel_dealedperson", DynaPermCommonService.objectToString(scheme.getCancelDealedPersonInfos()));
				row.set("cancel_nomatcheduser", DynaPermCommonService.objectToString(scheme.getNoMatchedUserIds()));
				row.set("cancel_relats", DynaPermCommonService.objectToString(scheme.getNeedCancelRelats()));
				// Calculation rows go into their own flat collection rather than under the scheme
				// row. calparam_scheme carries the scheme id that links each one back to its
				// scheme.
				for (RuleParamCalResult calResult : scheme.getRuleParamCalResults()) {
					DynamicObject calResultDyna = calResultEntryCollection.addNew();
					calResultDyna.set("calparam_scheme", calResult.getSchemeId());
					DynamicObjectCollection ruleParamColl = calResultDyna.getDynamicObjectCollection("multiruleparam");
					// Entries of the multiruleparam collection are created from that collection's
					// own element type, and each entry holds one rule parameter id under
					// fbasedataid.
					DynamicObjectType orgRangeType = ruleParamColl.getDynamicObjectType();
					for (Long ruleParamId : calResult.getRuleParamIds()) {
						DynamicObject ruleParamDyna = new DynamicObject(orgRangeType);
						ruleParamDyna.set("fbasedataid", ruleParamId);
						ruleParamColl.add(ruleParamDyna);
					}
					calResultDyna.set("calmode", calResult.getCalMode());
					calResultDyna.set("appnumber", calResult.getAppNumber());
					calResultDyna.set("mserviceclass", calResult.getMserviceClass());
					calResultDyna.set("mservicemethod", calResult.getMserviceMethod());
					calResultDyna.set("apiinparam", calResult.getApiInParam());
					calResultDyna.set("apiresult", calResult.getApiResult());
					calResultDyna.set("ruleparamval", calResult.getRuleParamVal());
				}
			}
			List<DynaScheme> assignSchemeList = context.getAssignSchemeList();
			assignSchemeList = Objects.isNull(assignSchemeList) ? Lists.newArrayList() : assignSchemeList;
			for (DynaScheme scheme : assignSchemeList) {
				DynamicObject row = schemeEntryCollection.addNew();
				row.set("scheme", scheme.getId());
				// Assign rows are built the same way as the cancel rows above, with the same
				// calculation-row layout.
				row.set("curaction", "1");
				row.set("conditionsize", scheme.getCondition().length());
				row.set("assign_person", DynaPermCommonService.objectToString(scheme.getAssignPersonInfos()));
				row.set("assign_ruleparamval", DynaPermCommonService.objectToString(scheme.getAssignMatchRuleParamVal()));
				row.set("assign_matchresult", DynaPermCommonService.objectToString(scheme.getAssignMatchRuleResult()));
				row.set("assign_dealedperson", DynaPermCommonService.objectToString(scheme.getAssignDealedPersonInfos()));
				row.set("assign_matchedperson", DynaPermCommonService.objectToString(scheme.getMatchedAssignPersonInfos()));
				row.set("assign_permfile", DynaPermCommonService.objectToString(scheme.getNeedAssignPermFiles()));
				for (RuleParamCalResult calResult : scheme.getRuleParamCalResults()) {
					DynamicObject calResultDyna = calResultEntryCollection.addNew();
					calResultDyna.set("calparam_scheme", calResult.getSchemeId());
					DynamicObjectCollection ruleParamColl = calResultDyna.getDynamicObjectCollection("multiruleparam");
					DynamicObjectType orgRangeType = ruleParamColl.getDynamicObjectType();
					for (Long ruleParamId : calResult.getRuleParamIds()) {
						DynamicObject ruleParamDyna = new DynamicObject(orgRangeType);
						ruleParamDyna.set("fbasedataid", ruleParamId);
						ruleParamColl.add(ruleParamDyna);
					}
					calResultDyna.set("calmode", calResult.getCalMode());
					calResultDyna.set("appnumber", calResult.getAppNumber());
					calResultDyna.set("mserviceclass", calResult.getMserviceClass());
					calResultDyna.set("mservicemethod", calResult.getMserviceMethod());
					calResultDyna.set("apiinparam", calResult.getApiInParam());
					calResultDyna.set("apiresult", calResult.getApiResult());
					calResultDyna.set("ruleparamval", calResult.getRuleParamVal());
				}
			}
			// One save writes the header together with all the entry rows built above.
			helper.saveOne(msgDealTraceDyna);
		} catch (Exception ex) {
			LOGGER.error("DynaPermEventPlugin:writeDealTraceLog error. ", ex);
		}
	}
}
