package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;

public class ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

    /**
     * Returns the first AaaLogin row for the user, or null when the user has no login.
     */
    public Row hasLogin(Long userId) throws Exception {
        Row loginRow = null;

        Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
        logger.log(Level.INFO, "Criteria to check login for the user : {0}", crit);

        DataObject dobj = DataAccessUtil.getInstance().get("AaaLogin", crit);
        if (!dobj.isEmpty()) {
            loginRow = dobj.getRow("AaaLogin");
        }

        return loginRow;
    }


    /**
     * Failures while writing are only printed, so the caller gets no signal that the body was not
     * sent.
     */
    public static void writeResponse(HttpServletResponse response, Object result, String contentType, String fileName) {
        response.setContentType(contentType);
        // Anything other than HTML or plain text is sent as a file download
        if (!contentType.equals("text/html") && !contentType.equals("text/plain")) {
            response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        }
        // The charset must be set before getWriter(), since a writer keeps the encoding in force
        // when it is obtained.
        response.setCharacterEncoding("UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.println(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadFCMKeyToDB() {
        logger.log(Level.INFO, "Loading FCM key to DB");
        // The path is built by plain concatenation, so getServerHomeDir() must end with a
        // separator.
        String fcmKeyPath = this.getServerHomeDir() + "conf" + File.separator + "Helpdesk" + File.separator + "FCMKey";
        File fcmKeyFile = new File(fcmKeyPath);
        if (fcmKeyFile.exists()) {
            logger.log(Level.INFO, "FCM key file exists");
            try {
                // Trimming drops a trailing newline in the file, which would otherwise be passed
                // into decryption.
                String fcmKey = new String(Files.readAllBytes(Paths.get(fcmKeyPath))).trim();
                String decryptedKey = CryptoUtil.decrypt(fcmKey, "FCM_KEY_PASSWORD_PLACEHOLDER");

                Criteria criteria = new Criteria(Column.getColumn("COMMONPASSWORD", "CATEGORY"), "FCM_DETAILS", 0);
                DataObject dobj = ResourcesUtil.getInstance().get("COMMONPASSWORD", criteria);

                if (dobj != null && !dobj.isEmpty()) {
                    logger.log(Level.INFO, "FCM key is existing in DB, hence updating the value in db from the File");
                    // If several FCM_DETAILS rows exist, only the first one is updated.
                    Row row = dobj.getFirstRow("COMMONPASSWORD");
                    row.set("PASSWORD", decryptedKey);
                    dobj.updateRow(row);
                    ResourcesUtil.getInstance().update(dobj);
                } else {
                    logger.log(Level.INFO, "FCM key is not existing in DB, hence adding the value in db from the File");
                    DataObject addDo = ResourcesUtil.getInstance().constructDataObject();
                    Row row = new Row("COMMONPASSWORD");
                    row.set("CATEGORY", "FCM_DETAILS");
                    row.set("PASSWORD", decryptedKey);
                    row.set("DESCRIPTION", "This Service JSON is used in FCM service");
                    addDo.addRow(row);
                    ResourcesUtil.getInstance().add(addDo);
                }
                // The key file is removed once its content is stored in the DB
                fcmKeyFile.delete();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while loading FCM key to DB", e);
            }
        }
    }
}
