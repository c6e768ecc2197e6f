/*
 * Gives the services JDBC access, with each call on its own connection. prepare opens the first
 * connection once and runs schema.sql on it, then opens a fresh connection for the statement.
 * query and update close that connection through statement.getConnection when they finish, and
 * they turn any SQLException into an IllegalStateException.
 */
package com.me.osd.common.api.v1.service;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

/** Plain JDBC on the database at osd.db.url. */
public final class Database {
    /** Runs the schema, and stays open so that the database does. */
    private static Connection first;

    /**
     * Synchronized so that two concurrent first calls cannot both run the schema; parameters are
     * bound in order from index 1.
     */
    private static synchronized PreparedStatement prepare(String sql, Object... params) throws SQLException {
        String url = System.getProperty("osd.db.url", "jdbc:h2:./osd;AUTO_SERVER=TRUE");
        if (first == null) {
            first = DriverManager.getConnection(url);
            RunScript.execute(first, new InputStreamReader(Database.class.getResourceAsStream("/schema.sql")));
        }
        PreparedStatement statement = DriverManager.getConnection(url).prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    public static List<Map> query(String sql, Object... params) {
        // Rows are keyed by column label, so quoted aliases such as repositoryID keep their case,
        // while plain columns come back as the database names them and callers read them as ID or
        // PATH.
        try (PreparedStatement statement = prepare(sql, params); Connection connection = statement.getConnection(); ResultSet resultSet = statement.executeQuery()) {
            List<Map> rows = new ArrayList<>();
            ResultSetMetaData columns = resultSet.getMetaData();
            while (resultSet.next()) {
                Map row = new LinkedHashMap();
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    row.put(columns.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key an INSERT made, else the number of rows. */
    public static long update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params); Connection connection = statement.getConnection()) {
            long count = statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            // The prefix test is case-sensitive, so MERGE and UPDATE always give the row count,
            // which setBlocked reads as 0 for a missing driver.
            return sql.startsWith("INSERT") && keys.next() ? keys.getLong(1) : count;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
