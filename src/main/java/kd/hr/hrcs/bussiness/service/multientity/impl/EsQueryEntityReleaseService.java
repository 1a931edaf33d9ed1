/*
 * Copies the rows of a sync scheme's query entity into an Elasticsearch index. It loads the scheme
 * and reads its query entity number, queries that entity for every row or only the rows matching
 * one filter, and turns each row into a map of property name to value before bulk indexing. The
 * index name comes from getIndexName, which subclasses override.
 */
package kd.hr.hrcs.bussiness.service.multientity.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.EsIndexService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.aisearch.EsSyncSchemeConfigService;

/**
 * 查询实体数据批量导入ES：按同步方案的查询实体读取数据（可按过滤条件限定），写入以查询实体标识命名的索引
 */
public class EsQueryEntityReleaseService {

    private static final Log LOGGER = LogFactory.getLog(EsQueryEntityReleaseService.class);
    private static final EsQueryEntityReleaseService INSTANCE = new EsQueryEntityReleaseService();

    /**
     * Protected so that subclasses such as AISearchEsQueryEntityReleaseService can extend this
     * class, while callers use getInstance.
     */
    protected EsQueryEntityReleaseService() {
    }

    public static EsQueryEntityReleaseService getInstance() {
        return INSTANCE;
    }

    /**
     * 批量导入
     *
     * @param esschemeId 同步方案id
     * @param filter 数据过滤条件，为空时导入全部数据
     * @return 导入条数
     */
    public int batchImportData(Long esschemeId, QFilter filter) {
        DynamicObject esscheme = EsSyncSchemeConfigService.load(esschemeId);
        String queryEntityName = esscheme.getString("queryentity.number");
        // A null filter passes a null filter array, so the query reads every row of the entity.
        DynamicObject[] rows = new HRBaseServiceHelper(queryEntityName).query("",
                filter == null ? null : new QFilter[]{filter});
        List<Map<String, Object>> documents = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            // A LinkedHashMap keeps each document's keys in the order in which the entity type
            // lists its properties.
            Map<String, Object> document = new LinkedHashMap<>();
            for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                document.put(property.getName(), row.get(property.getName()));
            }
            documents.add(document);
        }
        // The returned count is the number bulkIndex reports, which may differ from rows.length.
        int count = EsIndexService.bulkIndex(getIndexName(queryEntityName), documents);
        LOGGER.info("batchImportData:esschemeId={},queryEntity={},count={}", esschemeId, queryEntityName, count);
        return count;
    }

    protected String getIndexName(String queryEntityName) {
        return queryEntityName;
    }
}
