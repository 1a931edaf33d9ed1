/*
 * Stand-in for the host platform: runs the given SQL unchanged on an in-memory H2 database, one
 * database per route, parameters bound as passed; inside a transaction on its connection.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;
import kd.bos.orm.ORM;

public final class DB {

    /** Routes whose database already holds the tables the store shares with the given SQL. */
    private static final java.util.Set<String> PREPARED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private DB() {
    }

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    /**
     * In this stub each route opens its own in-memory H2 database named after the route, whereas
     * the platform's DB connects to the database configured for that route.
     */
    private static Connection open(String route) {
        try {
            String name = route.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_");
            Connection connection = DriverManager.getConnection("jdbc:h2:mem:route_" + name + ";DB_CLOSE_DELAY=-1");
            try (java.sql.Statement statement = connection.createStatement()) {
                // the host database's dialect functions that H2 lacks
                statement.execute("CREATE ALIAS IF NOT EXISTS CHARINDEX FOR 'kd.bos.db.DB.charindex'");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** CHARINDEX(search, text): 1-based position of search in text, 0 when absent. */
    public static int charindex(String search, String text) {
        return search == null || text == null ? 0 : text.indexOf(search) + 1;
    }

    private static <T> T run(DBRoute route, Work<T> work) {
        // the base-data route reaches the system database, where the org tables lie
        String key = DBRoute.basedata.getRouteKey().equals(route.getRouteKey()) ? DBRoute.base.getRouteKey()
                : route.getRouteKey();
        if (PREPARED.add(key)) {
            kd.bos.orm.impl.SharedTables.prepare(key);
        }
        Connection inTx = TX.connectionOf(key, () -> open(key));
        try {
            if (inTx != null) {
                return work.run(inTx);
            }
            try (Connection connection = open(key)) {
                return work.run(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof Date && !(param instanceof Timestamp)) {
                param = new Timestamp(((Date) param).getTime());
            }
            statement.setObject(i + 1, param);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return handler.handle(resultSet);
                }
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params,
                              ResultSetHandler<T> handler) {
        Object[] values = params == null ? null
                : java.util.Arrays.stream(params).map(kd.bos.dataentity.SqlParameter::getValue).toArray();
        return query(route, sql, values, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, resultSet -> {
            ResultSetMetaData meta = resultSet.getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(meta.getColumnLabel(i + 1), DataType.UnknownType);
            }
            List<Object[]> data = new ArrayList<>();
            while (resultSet.next()) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = resultSet.getObject(i + 1);
                }
                data.add(values);
            }
            return new DataSet(new RowMeta(fields), data);
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(route, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                return statement.executeUpdate();
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(route, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                statement.execute();
                return true;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(route, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?",
                new Object[]{tableName.toUpperCase(Locale.ROOT)}, resultSet -> resultSet.next() && resultSet.getInt(1) > 0);
    }

    public static long genLongId(String tableName) {
        return ORM.create().genLongId(tableName);
    }

    public static long[] genLongIds(String tableName, int count) {
        return ORM.create().genLongIds(tableName, count);
    }
}
