// Stand-in for the maker's persistence start-up (com.adventnet.persistence): loads the schema and seed SQL when the web app starts,
// and serves the settings of conf/persistence-configurations.conf.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class PersistenceInitializer implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static Properties configuration = null;
    private static boolean initialized = false;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        try {
            initialize();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Persistence could not start", e); // No I18N
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

    /** Loads sql/schema.sql, then sql/seed.sql, into the database (both are idempotent); later calls do nothing. */
    public static synchronized void initialize() throws IOException, SQLException {
        if (initialized) {
            return;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            run(con, "/sql/schema.sql"); // No I18N
            run(con, "/sql/seed.sql"); // No I18N
        }
        MetaDataUtil.clear();
        initialized = true;
        LOGGER.info("Persistence initialized"); // No I18N
    }

    /** Runs the statements of a class-path SQL file; a statement ends with ';' at the end of a line, outside $$ bodies. */
    private static void run(Connection con, String resource) throws IOException, SQLException {
        InputStream in = PersistenceInitializer.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("Missing " + resource); // No I18N
        }
        StringBuilder sql = new StringBuilder();
        boolean inBody = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
             Statement st = con.createStatement()) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!inBody && (line.trim().startsWith("--") || line.trim().isEmpty())) { // No I18N
                    continue;
                }
                sql.append(line).append('\n');
                inBody ^= (line.split("\\$\\$", -1).length - 1) % 2 == 1;
                if (!inBody && line.trim().endsWith(";")) {
                    try {
                        st.execute(sql.toString());
                    } catch (SQLException e) {
                        throw new SQLException("Failed in " + resource + ": " + sql, e); // No I18N
                    }
                    sql.setLength(0);
                }
            }
        }
    }

    /** A setting of conf/persistence-configurations.conf under server.home, or null. */
    public static synchronized String getConfigurationValue(String name) {
        if (configuration == null) {
            configuration = new Properties();
            File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "persistence-configurations.conf"); // No I18N
            try (InputStream in = new FileInputStream(conf)) {
                configuration.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Cannot read " + conf, e); // No I18N
            }
        }
        return configuration.getProperty(name);
    }
}
