/*
 * Supplies JDBC connections from a container DataSource found through JNDI and later releases
 * result sets, statements and connections. A caller takes a connection from getConn, uses it, and
 * then passes everything to free.
 */
package com.renribex.esb.provider.security;

import com.renribex.esb.client.config.Config;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 提供操作数据库功能
 */
public class DatabaseConnection {
    private static Log log = LogFactory.getLog(DatabaseConnection.class);

    /**
     * 获取连接
     */
    public static Connection getConn() {
        Context ctx = null;
        Connection con = null;
        // The JNDI name is read from Config's log properties under the key "jndi".
        String strLookup = Config.getLogProperty("jndi");
        try {
            ctx = new InitialContext();
            DataSource ds = (DataSource) ctx.lookup(strLookup);
            con = ds.getConnection();
        } catch (NamingException e) {
            if(log.isErrorEnabled()) log.error("获取jndi失败",e);
            e.printStackTrace();
        } catch (SQLException e) {
            if(log.isErrorEnabled()) log.error("获取连接失败",e);
            e.printStackTrace();
        }

        // After a naming or SQL failure the error is logged and con is still null here, so callers
        // must check for null.
        return con;

    }

    /**
     * Closes the result set, then the statement, then the connection, skipping null arguments. The
     * nested finally blocks make each close run even if an earlier one throws.
     */
    public static void free(ResultSet rs, Statement st, Connection con) {
        try {
            if (null != rs) {
                rs.close();
            }
        } catch (SQLException e) {
            log.error("关闭ResultSet出错", e);
        } finally {
            try {
                if (null != st) {
                    st.close();
                }
            } catch (SQLException e) {
                log.error("关闭Statement出错", e);
            } finally {
                try {
                    if (null != con) {
                        con.close();
                    }
                } catch (SQLException e) {
                    log.error("关闭Connection出错", e);
                }
            }

        }
    }

}
