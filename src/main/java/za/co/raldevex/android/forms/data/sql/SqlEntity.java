/*
 * Base class for objects stored in SQLite; it holds their row key, and a null key means not yet
 * stored.
 */
package za.co.raldevex.android.forms.data.sql;

public abstract class SqlEntity {

    private Long sqlKey;

    public boolean hasSqlKey() {
        return sqlKey != null;
    }

    public Long getSqlKey() {
        return sqlKey;
    }

    public void setSqlKey(long sqlKey) {
        this.sqlKey = sqlKey;
    }

    public void clearSqlKey() {
        this.sqlKey = null;
    }
}
