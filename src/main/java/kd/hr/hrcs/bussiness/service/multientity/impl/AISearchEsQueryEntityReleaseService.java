/*
 * Imports query-entity rows into Elasticsearch just as its parent does, but into an index named
 * with the "aisearch_" prefix; query entity abc goes to index aisearch_abc.
 */
package kd.hr.hrcs.bussiness.service.multientity.impl;

/**
 * 智能搜索（AI Search）应用的查询实体数据批量导入ES，索引名以 "aisearch_" 开头
 */
public class AISearchEsQueryEntityReleaseService extends EsQueryEntityReleaseService {

    private static final AISearchEsQueryEntityReleaseService INSTANCE = new AISearchEsQueryEntityReleaseService();

    public static AISearchEsQueryEntityReleaseService getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getIndexName(String queryEntityName) {
        return "aisearch_" + queryEntityName;
    }
}
