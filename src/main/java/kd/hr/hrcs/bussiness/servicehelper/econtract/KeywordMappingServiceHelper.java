/*
 * Reads and writes the keyword-mapping records that bind ${...} placeholders in Word contract
 * templates to entity fields or common variables. It also reads and writes the tree of
 * value-object configuration rows (hrcs_tplvariableconfig) that those fields are chosen from.
 * Configuration rows form a tree through parentid, with a main-entity root whose parentid is 0.
 * The tree builders walk it depth-first to fill the form's tree view and custom control, and the
 * path helpers walk it upward to produce dotted display paths. Filter conditions are stored as
 * JSON maps keyed by related-entity id, written by the upgrade routine and read back by
 * buildFilterDesc.
 */
package kd.hr.hrcs.bussiness.servicehelper.econtract;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.econtract.HRWordUtils;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingEntryParam;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.econtract.EContractConstant;
import kd.hr.hrcs.common.constants.econtract.TreeMethodEnum;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.econtract.EContTreeNode;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Holds no state apart from longNameCach; every method builds its own HRBaseServiceHelper for the
 * entity it reads or writes.
 */
public class KeywordMappingServiceHelper {

	private static final Log LOGGER = LogFactory.getLog(KeywordMappingServiceHelper.class);

	/**
	 * Caches display names of configuration rows, keyed by row id joined with the current
	 * language's string form, so each language gets its own entry; getEntityLongPath fills it and
	 * nothing in this class removes entries.
	 */
	private static final Map<String,String> longNameCach = Collections.synchronizedMap(Maps.newHashMapWithExpectedSize(16));

	/**
	 * Deletes every mapping row whose form number and template id both match, returning how many
	 * rows were removed; zero when none match.
	 */
	public static int deleteKeywordMapping(String formNumber, Object bizTemplateId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
		QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
		return serviceHelper.deleteByFilter(new QFilter[] {formNumberFilter});
	}

	/**
	 * Reads one mapping with its entry rows limited to the entity, field and word columns; the
	 * WithCondition variant below also pulls related-entity id, filter condition, customization
	 * and language columns.
	 */
	public static DynamicObject selectKeywordMapping(String formNumber, Object bizTemplateId) {
		String selectField = "id,entryentity.entityfield,entryentity.entitynumber,entryentity.wordfield,contempid,iscustomize";
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
		QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
		return serviceHelper.queryOne(selectField, formNumberFilter);
	}

	public static DynamicObject selectKeywordMappingWithCondition(String formNumber, Object bizTemplateId) {
		String selectField = "id,entryentity.entityfield,entryentity.entitynumber,entryentity.wordfield,contempid,entryentity.relateentityid,entryentity.filtercondition,"
				+ "entryentity.iscustomize,entryentity.customizekey,entryentity.variableid,entryentity.multlang";
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
		QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
		return serviceHelper.queryOne(selectField, formNumberFilter);
	}

	/**
	 * Unlike the select methods, loads the whole object so it can be changed and written back
	 * through saveOne or update.
	 */
	public static DynamicObject loadKeywordMapping(String formNumber, Object bizTemplateId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
		QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
		return serviceHelper.loadDynamicObject(formNumberFilter);
	}

	/**
	 * Related-entity rows are matched on the main entity's number instead of a formnumber column,
	 * hence the separate filter builder.
	 */
	public static DynamicObject loadRelateEntity(String formNumber, Object bizTemplateId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_relateentity");
		QFilter formNumberFilter = getMainFormFilter(formNumber, bizTemplateId);
		return serviceHelper.loadDynamicObject(formNumberFilter);
	}

	/**
	 * Matches related-entity rows on template id alone, without any main-entity condition.
	 */
	public static DynamicObject loadRelateEntityByContmepId(Object bizTemplateId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_relateentity");
		QFilter formNumberFilter = new QFilter("contempid", QCP.equals, bizTemplateId);
		return serviceHelper.loadDynamicObject(formNumberFilter);
	}

	public static DynamicObject loadKeywordMappingDyById(Object id) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_keywordmapping");
		return helper.loadSingle(id);
	}

	/**
	 * Fetches only the id of the matching mapping, through queryOriginalOne.
	 */
	public static DynamicObject queryId(String formNumber, Object bizTemplateId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_keywordmapping");
		QFilter formNumberFilter = getFormFilter(formNumber, bizTemplateId);
		return helper.queryOriginalOne("id", formNumberFilter);
	}


	/**
	 * Groups the entry rows' entity fields by entity number as comma-joined strings. The first row
	 * seeds the map, each later row whose entity number equals an existing key appends its field,
	 * and a row of a new entity number starts its own key: rows (e1,f1),(e2,g1),(e1,f2) give
	 * e1 -> "f1,f2", e2 -> "g1".
	 */
	public static Map<String,String> getMapFromKeywordMapping(DynamicObjectCollection dyColl) {
		Map<String,String> fieldEntityMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dy : dyColl) {
			String entityNumber = dy.getString("entitynumber");
			String entityField = dy.getString("entityfield");
			if (fieldEntityMap.size() == 0) {
				fieldEntityMap.put(entityNumber, entityField);
				continue;
			}
			for (Entry<String, String> entry : new HashMap<>(fieldEntityMap).entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (HRStringUtils.equals(entityNumber, key)) {
					value += "," + entityField;
					fieldEntityMap.put(key, value);
				} else {
					if (!fieldEntityMap.containsKey(entityNumber)) {
						fieldEntityMap.put(entityNumber, entityField);
					}
				}
			}
		}
		return fieldEntityMap;
	}


	public static void saveOne(DynamicObject dy) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_keywordmapping");
		helper.saveOne(dy);
	}

	public static void update(DynamicObject dy) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_keywordmapping");
		helper.update(new DynamicObject[] {dy});
	}

	/**
	 * Reconciles existing mapping entries with the set of placeholders now found in the template.
	 * With an empty set every entry is kept, copied with fresh ids when isCopy is true. Otherwise
	 * only entries whose wordfield is in the set are kept, and each matched word is removed from
	 * the caller's set. Words left over become new blank entries. Example: set {A,B,C}, entries A
	 * and X, isCopy false: A is kept as it is, X is dropped, and B and C are added with the second
	 * and third generated ids.
	 */
	public static DynamicObjectCollection compareKeyword(Set<String> newFieldSet,
														 DynamicObjectCollection entityColl,
														 boolean isCopy) {
		DynamicObjectCollection returnColl = new DynamicObjectCollection();
		if (CollectionUtils.isEmpty(newFieldSet)) {
			// 如果newFieldSet为空，则直接返回entityColl
			if (!isCopy) {
				returnColl.addAll(entityColl);
			} else {
				// 如果是复制，则id需要重新生成
				long[] newEntrtIds = DBServiceHelper.genLongIds("hrcs_keymappingentry", entityColl.size());
				int i = 0;
				for (DynamicObject dy : entityColl) {
					DynamicObject newDy = new DynamicObject(dy.getDynamicObjectType());
					HRDynamicObjectUtils.copy(dy, newDy);
					newDy.set("id", newEntrtIds[i]);
					returnColl.add(newDy);
					i++;
				}
			}
		} else {
			// One id is reserved per placeholder up front; matched entries consume an index even
			// when they keep their own id, so i + j below stays below the array length.
			long[] newEntrtIds = DBServiceHelper.genLongIds("hrcs_keymappingentry", newFieldSet.size());
			// 如果newFieldSet不为空。则比较添加entityColl和newFieldSet中相同变量的DynamicObject,并从newFieldSet中删除对应的变量
			int i = 0;
			for (DynamicObject dy : entityColl) {
				String wordField = dy.getString("wordfield");
				if (newFieldSet.contains(wordField)) {
					if (isCopy) {
						DynamicObject newDy = new DynamicObject(dy.getDynamicObjectType());
						HRDynamicObjectUtils.copy(dy, newDy);
						newDy.set("id", newEntrtIds[i]);
						returnColl.add(newDy);
					} else {
						returnColl.add(dy);
					}
					i++;
					// Removing the word means a later entry with the same wordfield no longer
					// matches and is dropped, so each placeholder yields at most one kept entry.
					newFieldSet.remove(wordField);
				}
			}
			if (newFieldSet.size() > 0) {
				// 添加newFieldSet中剩余的变量
				int j = 0;
				for (String addField : newFieldSet) {
					// New entries use the collection's own row type and carry only id and
					// wordfield, leaving the entity field unmapped.
					DynamicObject dy = new DynamicObject(entityColl.getDynamicObjectType());
					dy.set("id", newEntrtIds[i + j]);
					dy.set("wordfield", addField);
					returnColl.add(dy);
					j++;
				}
			}
	    }
		return returnColl;
	}

	/**
	 * Both conditions are joined with AND, so a mapping is identified by one form number together
	 * with one contract template id.
	 */
	private static QFilter getFormFilter(String formNumber, Object bizTemplateId) {
		QFilter formNumberFilter = new QFilter("formnumber", QCP.equals, formNumber);
		formNumberFilter.and("contempid", QCP.equals, bizTemplateId);
		return formNumberFilter;
	}

	private static QFilter getMainFormFilter(String formNumber, Object bizTemplateId) {
		QFilter formNumberFilter = new QFilter("mainentity.number", QCP.equals, formNumber);
		formNumberFilter.and("contempid", QCP.equals, bizTemplateId);
		return formNumberFilter;
	}

	/**
	 * Applies the same form-and-template match as getFormFilter, given as two separate filters,
	 * and reads only the entries' entity numbers and word fields.
	 */
	public static DynamicObject queryKeyWordMapping(String formNumber, Long contempid) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_keywordmapping");
		QFilter qFilter = new QFilter("formnumber", QCP.equals, formNumber);
		return serviceHelper.queryOne("entryentity,entryentity.entitynumber,entryentity.wordfield",
				new QFilter[] {qFilter, new QFilter("contempid", QCP.equals, contempid)});
	}

	/**
	 * Removes all related-entity rows of one template, whatever form they belong to.
	 */
	public static int deleteRelateEntityMapping(Long contempDyId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_relateentity");
		return serviceHelper.deleteByFilter(new QFilter[] {new QFilter("contempid", QCP.equals, contempDyId)});
	}

	public static DynamicObject getTplVariableConfig(Object pk) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
		return serviceHelper.queryOne(pk);
	}

	/**
	 * Selects only the four fields the path builders read and keys rows by primary key, which the
	 * cast expects to be a Long.
	 */
	public static HashMap<Long, DynamicObject> getAllTplVariableConfigMap() {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
		DynamicObject[] query = serviceHelper.query("isentry,entrynumber,sonentity,parentid",new QFilter[0]);
		HashMap<Long, DynamicObject> objectObjectHashMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dynamicObject : query) {
			objectObjectHashMap.put((Long)dynamicObject.getPkValue(), dynamicObject);
		}
		return objectObjectHashMap;
	}

	/**
	 * The main-entity root is the row for this entity with parentid 0, the shape saveMainEntity
	 * creates.
	 */
	public static DynamicObject getTplVariableMainEntity(String formNumber) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
		return serviceHelper.loadDynamicObject(new QFilter[] {new QFilter("mainentity",QCP.equals,formNumber),
				new QFilter("parentid",QCP.equals,0L)});
	}

	public static DynamicObject getTplVariableConfigSimple(String field,Object pk) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
		return serviceHelper.queryOne(field,pk);
	}

	public static DynamicObject getEntityobject(String number) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbp_entityobject");
		return serviceHelper.queryOne(number);
	}

	/**
	 * Returns null for an empty rule so callers can skip filtering; otherwise the JSON is
	 * converted against the given entity's metadata.
	 */
	public static QFilter convertJsonToQFilter(String entityId, String dataRuleJson){
		if(HRStringUtils.isEmpty(dataRuleJson)){
			return null;
		}else{
			return HRPermCommonUtil.getQFilterFromFilterCondition(entityId, dataRuleJson);
		}
	}

	/**
	 * Logs how many milliseconds the runtime metadata read took.
	 */
	public static EntityMetadata getRuntimeMetaData(String entityId){
		long l1 = System.currentTimeMillis();
		EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,MetaCategory.Entity);
		long l2 = System.currentTimeMillis();
		LOGGER.info("HisCommonFilterService.getRuntimeMetaData excute time " +  (l2-l1));
		return metadata;
	}

	public static DynamicObject[] getTplvariableConfigList() {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
		return serviceHelper.query("sonentityalias",new QFilter[] {});
	}

	/**
	 * Returns the direct children of one configuration row; root rows are the children of 0.
	 */
	public static DynamicObject[] findEntityByParentId(long parentId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
		return serviceHelper.query("parentid,isentry,entryname,entrynumber,sonentity,rule,entryentity",new QFilter[] {
				new QFilter("parentid",QCP.equals,parentId)
		});
	}

	public static void deleteEntityById(ArrayList<Long> ids) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
		serviceHelper.delete(ids.toArray(new Long[0]));
	}

	/**
	 * Rebuilds the field tree for a main entity. It clears the tree view, adds a root and then its
	 * descendants, and focuses the given node. The same tree is pushed as JSON to the custom
	 * control and stored in the page cache. A treeNodeClick of "1" skips all of this. mainEntity
	 * serves both as the root's id and as a parentid in the child query, so it must be a
	 * configuration row id that parses as a long, such as the value from getRootId.
	 */
	public static void initEntityTree(TreeNode focusNode,IFormView view,String mainEntity,String mainEntityName,String treeNodeClick) {
		if (HRStringUtils.equals("1",treeNodeClick)){
			return;
		}
		TreeView tv = view.getControl("treeviewap");
		tv.deleteAllNodes();
		List<String[]> treeNodeInfos = Lists.newArrayListWithCapacity(16);
		// Arguments are parent id, node id and text, the same order constractEntityTree uses for
		// children.
		TreeNode root = new TreeNode("0", mainEntity, mainEntityName);
		String[] treeNodeInfo = new String[]{root.getText(),root.getId(),root.getParentid()};
		treeNodeInfos.add(treeNodeInfo);
		tv.expand(root.getId());
		constractEntityTree(root,mainEntity ,treeNodeInfos);
		tv.addNode(root);
		root.setIsOpened(true);
		tv.focusNode(focusNode);
		Map<String, Object> treeData = Maps.newHashMapWithExpectedSize(16);
		EContTreeNode eContTreeNode = cachTreeNodeJson(root);
		// The payload carries the INIT_TREE method, the converted tree, the page flag, the focused
		// node id and the current time in milliseconds.
		treeData.put("method", TreeMethodEnum.INIT_TREE);
		treeData.put("treeNodes", eContTreeNode);
		treeData.put("entityMappingPage", true);
		treeData.put("timestamp", System.currentTimeMillis());
		treeData.put("focusNodeId", focusNode.getId());
		CustomControl fieldTreeControl = view.getControl("fieldmptreeap");
		if (!HRStringUtils.equals("1",treeNodeClick)){
			fieldTreeControl.setData(SerializationUtils.toJsonString(treeData));
		}
		// The page cache keeps the TreeView form of the tree, not the EContTreeNode form sent to
		// the control.
		view.getPageCache().put("treeNodeInfos", SerializationUtils.toJsonString(root));
	}
	/**
	 * Converts a TreeView tree into the EContTreeNode form the custom control receives; the root
	 * is always marked "0" for configured filter, and its descendants are marked by
	 * getTreeNodeInfoJson.
	 */
	public static EContTreeNode cachTreeNodeJson(TreeNode root) {
		EContTreeNode eContTreeNode = new EContTreeNode();
		eContTreeNode.setKey(root.getId());
		eContTreeNode.setTitle(root.getText());
		eContTreeNode.setHasConfigFilter("0");
		List<TreeNode> children = root.getChildren();
		getTreeNodeInfoJson(children,eContTreeNode);
		return eContTreeNode;
	}

	/**
	 * Copies the tree depth-first, costing one configuration-row query per child by its id. A
	 * non-empty rule on that row sets hasConfigFilter to "1", otherwise "0". Nodes without
	 * children get no children list.
	 */
	private static void getTreeNodeInfoJson(List<TreeNode> children, EContTreeNode parentTreeNode) {
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		ArrayList<EContTreeNode> childrenList = Lists.newArrayListWithCapacity(16);
		for (TreeNode child : children) {
			EContTreeNode eContTreeNode = new EContTreeNode();
			DynamicObject tplVariableConfig = getTplVariableConfig(child.getId());
			String rule = tplVariableConfig.getString("rule");
			if (HRStringUtils.isNotEmpty(rule)){
				eContTreeNode.setHasConfigFilter("1");
			} else {
				eContTreeNode.setHasConfigFilter("0");
			}
			eContTreeNode.setKey(child.getId());
			eContTreeNode.setTitle(child.getText());
			eContTreeNode.setParentId(parentTreeNode.getKey());
			childrenList.add(eContTreeNode);
			getTreeNodeInfoJson(child.getChildren(),eContTreeNode);
		}
		parentTreeNode.setChildren(childrenList);
	}

	/**
	 * Adds the configuration rows whose parentid equals parentId as children of parentNode,
	 * ordered by creation time, then recurses into each. The whole subtree thus costs one query
	 * per node, and recursion ends only at rows without children, so parentid links must not form
	 * a cycle. A node's label is its alias when set, else the son entity's name, else the entry
	 * name for rows without a son entity. Each node is also appended to treeNodeInfos as text, id
	 * and parent id.
	 */
	public static void constractEntityTree(TreeNode parentNode, String parentId, List<String[]> treeNodeInfos) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
		DynamicObject[] query = serviceHelper.query("sonentityalias,sonentity,entryname", new QFilter[] {
				new QFilter("parentid", QCP.equals, Long.valueOf(parentId))}, "createtime asc");
		Arrays.stream(query).forEach(entityMapping -> {
			DynamicObject sonEntity = (DynamicObject)entityMapping.get("sonentity");
			Object pkValue = entityMapping.getPkValue();
			String name;
			if (null == sonEntity) {
				name = entityMapping.getString("entryname");
			} else {
				name = sonEntity.getString("name");
			}
			String alias = entityMapping.getString("sonentityalias");
			TreeNode sonNode = new TreeNode(parentNode.getId(), pkValue.toString(),
					HRStringUtils.isEmpty(alias) ? name : alias);
			String[] treeNodeInfo = new String[]{sonNode.getText(),sonNode.getId(),sonNode.getParentid()};
			treeNodeInfos.add(treeNodeInfo);
			sonNode.setIsOpened(Boolean.TRUE);
			parentNode.addChild(sonNode);
			constractEntityTree(sonNode, pkValue.toString(),treeNodeInfos);
		});
	}


	/**
	 * Makes the same depth-first walk as constractEntityTree, but records each node in
	 * treeNodeInfos keyed by node id, with its entity number, parent entity number, entry flag and
	 * entry number. The entity number stays empty for rows without a son entity, and the parent
	 * entity number is empty when no parent entity is set.
	 */
	public static void constractEntityTreeForShow(
			TreeNode parentNode, String parentId, Map<String,EContTreeNode> treeNodeInfos) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
		DynamicObject[] query = serviceHelper.query("sonentityalias,sonentity,entryname,parententity,isentry,parententity,entrynumber", new QFilter[] {
				new QFilter("parentid", QCP.equals, Long.valueOf(parentId))}, "createtime asc");
		Arrays.stream(query).forEach(entityMapping -> {
			DynamicObject sonEntity = (DynamicObject)entityMapping.get("sonentity");
			String entityNum = "";
			Object pkValue = entityMapping.getPkValue();
			String name;
			if (null == sonEntity) {
				name = entityMapping.getString("entryname");
			} else {
				name = sonEntity.getString("name");
				entityNum = sonEntity.getString("number");
			}
			String alias = entityMapping.getString("sonentityalias");
			TreeNode sonNode = new TreeNode(parentNode.getId(), pkValue.toString(),
					HRStringUtils.isEmpty(alias) ? name : alias,entityNum);
			DynamicObject parentEntity = (DynamicObject)entityMapping.get("parententity");
			String parentEntityNum = parentEntity == null?"":parentEntity.getString("number");
			EContTreeNode eContTreeNode = new EContTreeNode(
					sonNode.getId(), sonNode.getText(), entityNum, sonNode.getParentid(), parentEntityNum,
					entityMapping.getString("isentry"),entityMapping.getString("entrynumber"));
			treeNodeInfos.put(sonNode.getId(),eContTreeNode);
			sonNode.setIsOpened(Boolean.TRUE);
			parentNode.addChild(sonNode);
			constractEntityTreeForShow(sonNode, pkValue.toString(),treeNodeInfos);
		});
	}

	/**
	 * Wraps one serialized FilterCondition into a map keyed by the related-entity id, e.g. a
	 * condition for id 5 becomes {"5": {...}}, the layout buildFilterDesc reads back. An empty
	 * condition leaves the row untouched.
	 */
	private static boolean setFilterConditionNew(String filtercondition, String relateEntityId, DynamicObject object) {
		if (HRStringUtils.isNotEmpty(filtercondition)) {
			FilterCondition fc = SerializationUtils.fromJsonString(filtercondition, FilterCondition.class);
			Map<String, Object> conditionMap = Maps.newHashMapWithExpectedSize(16);
			conditionMap.put(relateEntityId, fc);
			String newFiltercondition = SerializationUtils.toJsonString(conditionMap);
			object.set("filtercondition", newFiltercondition);
		}
		return true;
	}

	/**
	 * Returns the root node id of the organization tree for the view number set here.
	 */
	public static String getOrgRootId(){
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber("11");
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		return rootNode.getId();
	}

	/**
	 * Resolves the id of the main entity's root configuration row, the starting parentid for the
	 * tree builders; a missing root raises a localized business error naming the form.
	 */
	public static String getRootId(String formNumber) {
		DynamicObject tplVariableMainEntity = getTplVariableMainEntity(formNumber);
		if (tplVariableMainEntity == null){
			LOGGER.info("KeywordMappingServiceHelper.getRootId formNumber: {}",formNumber);
			throw new KDBizException(String.format(ResManager.loadKDString("取值对象配置表的主实体没有配置根节点为%1$s的数据，请检查。",
					"KeywordMappingServiceHelper_1", "hrmp-hrcs-business",
					new Object[0]),formNumber));
		}
		LOGGER.info("KeywordMappingServiceHelper.getRootId formNumber: {}, tplVariableMainEntity.pk: {}",formNumber,tplVariableMainEntity.getPkValue());
		return tplVariableMainEntity.getPkValue().toString();
	}

	/**
	 * Walks up the configuration tree from the given row, appending each row's display name, so
	 * the list ends up leaf-first: for a row directly under the root, its own name then the root's
	 * name. The walk stops at parentid 0, after the root has been added. An id absent from the map
	 * is looked up in the database and the walk goes on from that row; it stops when the row is not
	 * found there either (a failed lookup is only logged).
	 */
	public static ArrayList<String> getEntityLongPath(
			long parentId, ArrayList<String> pathList, Map<Long, DynamicObject> tplVariableConfigMap) {
		if (parentId == 0) {
			return pathList;
		}
		DynamicObject entityByParentId = tplVariableConfigMap.get(parentId);
		if (entityByParentId == null) {
			try {
				entityByParentId = getTplVariableConfig(parentId);
			} catch (Exception exception) {
				LOGGER.error("getEntityLongPath error parentid={}", parentId);
			}
			if (entityByParentId == null) {
				return pathList;
			}
		}
		// A cached name for the current language skips the metadata lookups below.
		String localeValue = longNameCach.get(parentId+Lang.get().toString());
		if (HRStringUtils.isEmpty(localeValue)) {
			// Entry rows take their name from entity metadata: entrynumber "entity.entry" is split
			// on the dot, and the entry property's display name is used, or its plain name when
			// the display name has no locale values.
			String isEntry = entityByParentId.getString("isentry");
			if (HRStringUtils.equals("1", isEntry)) {
				String entryNumber = entityByParentId.getString("entrynumber");
				String[] split = entryNumber.split("\\.");
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(split[0]);
				LocaleString displayName = dataEntityType.getProperty(split[1]).getDisplayName();
				if (displayName.size() == 0) {
					localeValue = dataEntityType.getProperty(split[1]).getName();
				} else {
					localeValue = displayName.getLocaleValue();
				}
				pathList.add(localeValue);
				longNameCach.put(parentId+Lang.get().toString(), localeValue);
			} else {
				// Non-entry rows use the son entity's localized name.
				pathList.add(entityByParentId.getDynamicObject("sonentity").getLocaleString("name").getLocaleValue());
				longNameCach.put(parentId+Lang.get().toString(), entityByParentId.getDynamicObject("sonentity").getLocaleString("name").getLocaleValue());
			}
		} else {
			pathList.add(localeValue);
		}
		// Recursion follows the current row's parentid, so the call depth equals the row's depth
		// in the tree.
		getEntityLongPath(entityByParentId.getLong("parentid"), pathList, tplVariableConfigMap);
		return pathList;
	}


	/**
	 * Loads all configuration rows when no map is supplied, walks up from the row, then reverses
	 * the leaf-first list in place and joins it with dots. For example, the leaf-first list
	 * [Contract, Employee] gives "Employee.Contract".
	 */
	public static String getdisplayEntityPath(
			long parentId, ArrayList<String> pathList, Map<Long, DynamicObject> tplVariableConfigMap) {
		if (CollectionUtils.isEmpty(tplVariableConfigMap)) {
			tplVariableConfigMap = getAllTplVariableConfigMap();
		}
		getEntityLongPath(parentId, pathList, tplVariableConfigMap);
		Collections.reverse(pathList);
		return String.join(".", pathList);
	}


	public static DynamicObject getCommonVariable(Object pkvalue) {
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_commonvariable");
		return baseServiceHelper.queryOne(pkvalue);
	}

	/**
	 * For entry rows (entryFlag "1"), keeps only the field columns whose entryEntity equals the
	 * part of entrynumber after the dot, e.g. "ent.entry1" keeps the columns of entry1. Any other
	 * flag returns null, not the full list.
	 */
	public static List<Map<String, Object>> getFilterField(List<Map<String, Object>> fieldColumns, DynamicObject tplVariableConfig, String entryFlag) {
		if ("1".equals(entryFlag)) {
			String entryNumber = tplVariableConfig.getString("entrynumber");
			String[] split = entryNumber.split("\\.");
			List<Map<String, Object>> fieldList = fieldColumns.stream().filter((fieldMap) -> {
				String entryEntity = (String)fieldMap.get("entryEntity");
				if (HRStringUtils.equals(entryEntity, split[1])) {
					return true;
				}
				return false;
			}).collect(Collectors.toList());
			return fieldList;
		}
		return null;
	}


	/**
	 * 构建表达式
	 */
	public static String buildFilterDesc(String msg, String entityNumber, String filterConditionAllMapStr, String relateEntityId) {
		// Appends a readable description of the filter stored for relateEntityId to msg. The
		// stored value is a JSON map from related-entity id to condition, as written by
		// setFilterConditionNew. msg comes back unchanged when that map is empty, holds nothing
		// for this id, or the condition has no filter rows.
		if (StringUtils.isEmpty(filterConditionAllMapStr)) {
			return msg;
		}
		Map<String, Map<String, Object>> filterMapAll = SerializationUtils.fromJsonString(filterConditionAllMapStr, Map.class);
		Map<String, Object> filterMap = filterMapAll.get(relateEntityId);
		if (filterMap == null || filterMap.isEmpty()) {
			return msg;
		}
		// Re-serializing the generic map lets it be parsed as a typed FilterCondition.
		String filterCondition = SerializationUtils.toJsonString(filterMap);
		FilterCondition fc = SerializationUtils.fromJsonString(filterCondition, FilterCondition.class);
		if (kd.bos.util.CollectionUtils.isEmpty(fc.getFilterRow())) {
			return msg;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		// The description is built against this entity's metadata, so the condition's fields must
		// belong to that entity.
		FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, fc);
		filterBuilder.buildFilter();
		// Runs of whitespace, line breaks included, collapse to single spaces.
		String orgFilterDesc = filterBuilder.getFilterStringDesc().replaceAll("\\s+", " ");
		String filterMsg = ResManager.loadKDString("过滤条件：%s", "KeywordMappingPlugin_5",
				"hrmp-hrcs-formplugin", new Object[0]);
		String localeFilterMsg = String.format(Locale.ROOT, filterMsg, orgFilterDesc);
		// The formatted text is cut to end four characters before its last ")", and its first "("
		// is removed. The result goes on a new line after msg. With no ")" the index becomes -1 -
		// 4 = -5 and substring throws.
		int useMsgIndex = localeFilterMsg.lastIndexOf(")") - 4;
		String useLocaleStr = localeFilterMsg.substring(0, useMsgIndex);
		useLocaleStr = useLocaleStr.replaceFirst("\\(", "");
		return msg + "\r\n" + useLocaleStr;
	}


	/**
	 * Appends localized display names for a field path to pathList. For an entry form number such
	 * as "ent.entry", split[1] names a field of that entry and split[2], when present, a property
	 * of that field's base data; split[0] is not read. For a plain entity, split[0] is the field
	 * and split[1] the base-data property. Sub-names are added only when the field is a base-data
	 * property.
	 */
	public static  void getPrePathList(String formNumber, String[] split, ArrayList<String> pathList) {
		if (formNumber.contains(".")){
			String[] entryStr = formNumber.split("\\.");
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entryStr[0]);
			DynamicProperty property = dataEntityType.getProperty(entryStr[1]);
			if (property instanceof EntryProp) {
				DynamicObjectType entryProp = ((EntryProp) property).getDynamicCollectionItemPropertyType();
				String localeValue = entryProp.getProperty(split[1]).getDisplayName().getLocaleValue();
				pathList.add(localeValue);
				if (split.length > 2) {
					DynamicProperty entryPropProperty = entryProp.getProperty(split[1]);
					if (entryPropProperty instanceof BasedataProp) {
						DataEntityPropertyCollection sonBaseDataProps = ((BasedataProp) entryPropProperty).getComplexType().getProperties();
						String subLocaleValue = ((IDataEntityProperty) sonBaseDataProps.get(split[2])).getDisplayName().getLocaleValue();
						pathList.add(subLocaleValue);
					}
				}
			}
		} else {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formNumber);
			// In the plain case an unknown entity or field adds nothing.
			if (dataEntityType != null && dataEntityType.getProperty(split[0]) != null){
				String localeValue = dataEntityType.getProperty(split[0]).getDisplayName().getLocaleValue();
				pathList.add(localeValue);
				if (split.length > 1){
					DynamicProperty property = dataEntityType.getProperty(split[0]);
					if (property instanceof BasedataProp) {
						DataEntityPropertyCollection sonBaseDataProps = ((BasedataProp) property).getComplexType().getProperties();
						String subLocaleValue = ((IDataEntityProperty) sonBaseDataProps.get(split[1])).getDisplayName().getLocaleValue();
						pathList.add(subLocaleValue);
					}
				}
			}
			}
		}

	/**
	 * Loads the enabled common variables of the main entity and maps each template keyword to at
	 * most one of them.
	 */
	public static KeyWordMappingParam matchingVariable(List<String> keywords, String mainEntityNumber) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_commonvariable");
		DynamicObject[] commonVariableDyns = serviceHelper.load("name,multilang", new QFilter[] {
				new QFilter("mainentity", QCP.equals, mainEntityNumber),
				new QFilter("enable",QCP.equals,"1"),
		});
		return getKeyWordMappingParam(keywords, commonVariableDyns);
	}

	/**
	 * For each keyword, the text between the first "{" and the first "}" is compared with every
	 * language value of each variable's name, skipping the "GLang" entry. A keyword binds to a
	 * variable only when exactly one variable matches. No match, or several matching variables,
	 * leaves an entry holding only the ${word} placeholder. Example: "${name}" matched by one
	 * variable in both en_US and zh_CN binds that variable's id, with language zh_CN when the
	 * variable is multilingual.
	 */
	private static KeyWordMappingParam getKeyWordMappingParam(List<String> keywords, DynamicObject[] commonVariableDyns) {
		KeyWordMappingParam mappingParam = new KeyWordMappingParam();
		List<KeyWordMappingEntryParam> entryList = Lists.newArrayListWithCapacity(16);
		for (String word : keywords) {
			// A keyword without "}" makes substring throw; without "{" the text starts at index 0.
			word = word.substring(word.indexOf("{")+1, word.indexOf("}"));
			ArrayList<KeyWordMappingEntryParam> matchResult = Lists.newArrayListWithCapacity(16);

			for (DynamicObject dynamicObject : commonVariableDyns) {
				ILocaleString name = dynamicObject.getLocaleString("name");
				String multilang = dynamicObject.getString("multilang");
				ArrayList<KeyWordMappingEntryParam> langMatchResult = Lists.newArrayListWithCapacity(16);
				for (Entry<String, String> entry : name.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					if ("GLang".equals(key)) {
						continue;
					}
					if (value.equals(word)) {
						KeyWordMappingEntryParam mappingEntryParam = new KeyWordMappingEntryParam();
						mappingEntryParam.setWordField("${" + word + "}");
						mappingEntryParam.setCommonVarId((Long) dynamicObject.getPkValue());
						// The language is recorded only for multilingual variables; for the others
						// it stays unset, so the zh_CN preference below finds nothing and the
						// first match is taken.
						if ("1".equals(multilang)) {
							mappingEntryParam.setLang(key);
						}
						langMatchResult.add(mappingEntryParam);
					}
				}
				// Several language values of one variable can equal the word; they count as a
				// single match, preferring the zh_CN one.
				if (langMatchResult.size()>1){
					List<String> langList = langMatchResult.stream().map(KeyWordMappingEntryParam::getLang).collect(Collectors.toList());
					if (langList.contains("zh_CN")){
						for (KeyWordMappingEntryParam keyWordMappingEntryParam : langMatchResult) {
							String lang = keyWordMappingEntryParam.getLang();
							if ("zh_CN".equals(lang)) {
								matchResult.add(keyWordMappingEntryParam);
								break;
							}
						}
					} else {
						matchResult.add(langMatchResult.get(0));
					}
				} else if (langMatchResult.size() == 1){
					matchResult.addAll(langMatchResult);
				}
			}
			if (matchResult.size()!=1){
				KeyWordMappingEntryParam mappingEntryParam = new KeyWordMappingEntryParam();
				mappingEntryParam.setWordField("${" + word + "}");
				entryList.add(mappingEntryParam);
			} else {
				entryList.addAll(matchResult);
			}
		}
		mappingParam.setEntryParam(entryList);
		return mappingParam;
	}

	/**
	 * Reads the Word document at url and checks its placeholders. A null document raises a
	 * business error asking for a docx file, which is not caught here. An IOException is only
	 * logged, and the response then comes back with no check result set.
	 */
	public static CheckVariableResp keyWordCheck(String url, boolean isTempFile) {

		CheckVariableResp checkVariableResp = new CheckVariableResp();
		// Try-with-resources closes the document once its text has been read.
		try (XWPFDocument document = HRWordUtils.getXWPFDocumentFromUrl(url, isTempFile)) {
			if (Objects.isNull(document)) {
				throw new KDBizException(ResManager.loadKDString("请上传docx格式文件。", "KeywordMappingPlugin_0",
						"hrmp-hrcs-formplugin", new Object[] {}));
			}
			// 获取文档全部文本
			StringBuffer strFormWord = HRWordUtils.getStringFormWord(document);
			checkWordContent(checkVariableResp, strFormWord);
		} catch (IOException exception) {
			LOGGER.error("read word file error",exception);
		}
		return checkVariableResp;
	}

	/**
	 * Every keyword is checked so that each malformed one reaches errorList. The response then
	 * carries either the whole keyword set as success words or only the error words, never both.
	 */
	private static void checkWordContent(CheckVariableResp checkVariableResp, StringBuffer strFormWord) {
		List<String> errorList = Lists.newArrayListWithExpectedSize(10);
		List<String> successList = Lists.newArrayListWithExpectedSize(10);
		Set<String> keywordSet = HRWordUtils.getAllKeywords(strFormWord);
		checkVariableResp.setCheckResult(true);
		for (String wordField : keywordSet) {
			String isEnableKeyword = checkWordField(wordField, errorList);
			if ("0".equals(isEnableKeyword)) {
				checkVariableResp.setCheckResult(false);
			}
		}
		if (checkVariableResp.getCheckResult()){
			successList.addAll(keywordSet);
			checkVariableResp.setSuccessWords(successList);
		} else {
			checkVariableResp.setErrorWords(errorList);
		}
	}

	/**
	 * Returns "1" when the keyword contains a closing "}" and "0" otherwise, recording the failing
	 * keyword in errorList.
	 */
	private static String checkWordField(String wordField, List<String> errorList) {
		String isEnableKeyword = "1";
		int endIndex = wordField.indexOf("}");
		if (endIndex == -1) {
			isEnableKeyword = "0";
			errorList.add(wordField);
		}
		return isEnableKeyword;
	}

	public static DynamicObject getCommonVarById(Object pkValue) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_commonvariable");
		return serviceHelper.queryOne(pkValue);
	}


	/**
	 * Loads every configuration row in full and groups the rows by parentid, so roots appear under
	 * key 0 and each row's children under that row's id.
	 */
	public static Map<Long, List<DynamicObject>> groupTplvariableByParentId() {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
		DynamicObject[] relateEntity = serviceHelper.loadDynamicObjectArray(new QFilter[0]);
		return Arrays.stream(relateEntity).collect(Collectors.groupingBy(dy -> dy.getLong("parentid")));
	}

	/**
	 * Maps each related-entity id to its stored filter condition, skipping entries without one;
	 * when two entries share an id, the later one wins.
	 */
	public static Map<Long, String> getEntityIdFilterConditionMap(DynamicObjectCollection keywordMappingDyColl) {
		HashMap<Long, String> resutlMap = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dynamicObject : keywordMappingDyColl) {
			if (HRStringUtils.isNotEmpty(dynamicObject.getString("filtercondition"))){
				resutlMap.put(dynamicObject.getLong("relateentityid"), dynamicObject.getString("filtercondition"));
			}
		}
		return resutlMap;
	}

	/**
	 * Creates the root configuration row for an entity when getTplVariableMainEntity finds none.
	 * mainentity and sonentity are both set to the entity number, isentry to "0" and parentid to
	 * 0, so later root lookups find the row. Calling it again creates no duplicate.
	 */
	public static void saveMainEntity(String mainEntity) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
		DynamicObject tplVariableMainEntity = getTplVariableMainEntity(mainEntity);
		if (tplVariableMainEntity == null) {
			DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
			dynamicObject.set("mainentity", mainEntity);
			dynamicObject.set("sonentity", mainEntity);
			dynamicObject.set("isentry", "0");
			dynamicObject.set("parentid", 0);
			serviceHelper.saveOne(dynamicObject);
		}
	}

	/**
	 * Upgrades keyword mappings for entity hlcm_contractapplybase whose entries still have
	 * relateentityid 0. The first pass only detects whether any such entry exists. If none does,
	 * nothing is written, so repeated runs after migration change nothing.
	 */
	public static void updateMainEntityFilterConditionNew() {
		boolean flag = false;
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(
				"hrcs_keywordmapping");
		DynamicObject[] contempIds = baseServiceHelper.query(
				"entryentity.entitynumber,entryentity.relateentityid,entryentity.filtercondition", new QFilter[] {});
		for (DynamicObject dynamicObject : contempIds) {
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject object : entryentity) {
				String keyWordEntityNumber = object.getString("entitynumber");
				long relateentityid = object.getLong("relateentityid");
				if ("hlcm_contractapplybase".equals(keyWordEntityNumber)) {
					if (relateentityid==0){
						flag = true;
					}
				}
			}
		}
		if (!flag){
			return;
		}
		dealContractapplybase(contempIds, baseServiceHelper);
	}

	/**
	 * Points each such entry at EContractConstant.ROOT_ID and rewraps its filter condition under
	 * that id, then writes every mapping back in one update, unchanged ones included. Only entries
	 * still at 0 are rewrapped, so no condition is wrapped twice.
	 */
	private static void dealContractapplybase(
			DynamicObject[] contempIds, HRBaseServiceHelper baseServiceHelper) {
		for (DynamicObject dynamicObject : contempIds) {
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject object : entryentity) {
				String keyWordEntityNumber = object.getString("entitynumber");
				long relateentityid = object.getLong("relateentityid");
				if ("hlcm_contractapplybase".equals(keyWordEntityNumber)) {
					if (relateentityid==0){
						object.set("relateentityid",EContractConstant.ROOT_ID);
						String filtercondition = object.getString("filtercondition");
						if (!setFilterConditionNew(filtercondition, EContractConstant.ROOT_ID.toString(), object)) {
							continue;
						}
					}
				}
			}
		}
		baseServiceHelper.update(contempIds);
	}

	/**
	 * Marks the main entity's root row as upgraded. Type "1" sets entityupgradflag, and any other
	 * value sets variableupgradflag. The root row must already exist, e.g. created through
	 * saveMainEntity.
	 */
	public static void updateModelUpgradFlag(String formNumber,String type) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_tplvariableconfig");
		DynamicObject tplVariableMainEntity = getTplVariableMainEntity(formNumber);
		dealUpgradFlag(type, serviceHelper, tplVariableMainEntity);
	}

	/**
	 * Writes only when the chosen flag is not already "1", so repeated calls cause no further
	 * updates.
	 */
	private static void dealUpgradFlag(
			String type, HRBaseServiceHelper serviceHelper, DynamicObject tplVariableMainEntity) {
		String entityupgradflag = tplVariableMainEntity.getString("entityupgradflag");
		String variableupgradflag = tplVariableMainEntity.getString("variableupgradflag");
		// 升级取值对象
		if ("1".equals(type)) {
			if (!"1".equals(entityupgradflag)){
				tplVariableMainEntity.set("entityupgradflag","1");
				serviceHelper.updateOne(tplVariableMainEntity);
			}
		} else {
			if (!"1".equals(variableupgradflag)){
				tplVariableMainEntity.set("variableupgradflag","1");
				serviceHelper.updateOne(tplVariableMainEntity);
			}
		}
	}
}
