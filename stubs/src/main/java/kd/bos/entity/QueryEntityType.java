/* Stand-in for the host platform: the metadata of a query entity over a main entity and the entities it joins. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.list.JoinEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryEntityType extends MainEntityType {

    private final String entityName;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();

    /** name: the query entity's number; entityName: the main entity it reads. */
    public QueryEntityType(String name, String entityName) {
        super(name);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    /** The metadata of the joined entities, in join order. */
    public List<MainEntityType> getAllJoinEntityType() {
        List<MainEntityType> types = new ArrayList<>(joinEntitys.size());
        for (JoinEntity joinEntity : joinEntitys) {
            types.add(EntityMetadataCache.getDataEntityType(joinEntity.getEntityName()));
        }
        return types;
    }

    /** Rows of the main entity, selected and filtered as given. */
    public DataSet getQueryDataSet(String fields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(getName(), entityName, fields, filters, orderBy);
    }
}
