/*
 * Builds a diagnostics bundle for support and mails it. createSupportFileContents first
 * regenerates report files under logs, and createlicenseFile writes a license copy with key text
 * cut out. getSupportZipFiles then lists a fixed set of log and config paths, plus any files in
 * two optional log folders. createSupportZip zips the existing files, gzips the zip into a
 * per-user support folder and deletes the plain zip, and sendMail attaches that bundle and any
 * files the user uploaded to a mail built from request parameters. The shared instance comes from
 * getInstance, and getInstance(String) also resets the static fileName that sendMail passes to
 * createSupportZip as the bundle's base name.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.action.AESessionUtil;
import com.calvodex.servicedesk.form.SupportRequestBean;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.servlet.PerformanceDebug;
import com.calvodex.servicedesk.tools.ScheduleStatistics;
import com.calvodex.servicedesk.tools.TableDataCount;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;

import com.calvodex.servicedesk.utils.DBAnalyzerUtil;

import org.apache.commons.io.FileUtils;

public class SupportZipUtil extends HttpServlet {
	/**
	 * Shared by all callers and overwritten with a new name from getFileName() on every
	 * getInstance(String) call; sendMail reads it right after that call to name the bundle.
	 */
	public static String fileName = "";
	public String fileLink = "";
	public boolean stillZipping = true;
	private static Logger logger = Logger.getLogger(SupportZipUtil.class.getName());

	/**
	 * Lazily created shared instance; it may be an implementation registered with ServiceDeskUtil
	 * under "SUPPORTZIP_UTIL", otherwise a plain SupportZipUtil.
	 */
	public static SupportZipUtil supportUtilObj = null;
	/**
	 * True while one thread is assembling the file list in getSupportZipFiles; compareAndSet lets
	 * only one thread in at a time.
	 */
	private static AtomicBoolean isProgress = new AtomicBoolean(false);

	/**
	 * Asks ServiceDeskUtil for a registered implementation first and falls back to the protected
	 * constructor only when that lookup returns null; later calls return the cached object.
	 */
	public static SupportZipUtil getInstance() throws Exception {
		if(supportUtilObj==null){
			// Called before the lookup below; its return value is not used.
			ServiceDeskUtil.getInstance();
			supportUtilObj = (SupportZipUtil) ServiceDeskUtil.getUtilClassInstance("SUPPORTZIP_UTIL", null); // No I18N
			if(supportUtilObj == null) {
				supportUtilObj = new SupportZipUtil();
			}
		}
		return supportUtilObj;
	}
	
	/**
	 * Same lookup as getInstance(), but it also regenerates the static fileName on every call, so
	 * each call yields a fresh timestamped base name even when the instance already exists.
	 */
	public static SupportZipUtil getInstance(String uName) throws Exception {
		if(supportUtilObj==null){
			ServiceDeskUtil.getInstance();
			supportUtilObj = (SupportZipUtil) ServiceDeskUtil.getUtilClassInstance("SUPPORTZIP_UTIL", null); // No I18N
            if(supportUtilObj == null) {
				supportUtilObj = new SupportZipUtil();
			}
		}
		 fileName = getFileName();
		return supportUtilObj;
	}
	/**
	 * Protected so instances come from getInstance or from a subclass returned by the registered
	 * lookup.
	 */
	protected SupportZipUtil() {}

	/**
	 * Returns File objects for every candidate path, whether or not the file exists;
	 * zipRecursively later skips missing ones. The result always holds the 123 fixed entries,
	 * followed by the contents of the optional log folders when those folders exist.
	 */
	public File[] getSupportZipFiles() throws Exception{
		logger.log(Level.INFO,"Inside getSupportZipFiles() method");
		// The first caller flips the flag from false to true and builds the list; the finally
		// block resets it, so both a normal return and an exception release it for the next
		// thread.
		if(isProgress.compareAndSet(false, true)){
		logger.log(Level.INFO,"No other thread has called getSupportZipFiles(). Hence proceeding with this");
		try {
			String SERVER_HOME = SDDataManager.getInstance().getRootDir();
			// Runs before any path is listed so that generated files such as systemInfo.xml and
			// upgradeDetails.html are current when the zip is built; failures inside it are
			// swallowed, so listing continues regardless.
			createSupportFileContents(SERVER_HOME);
			// Names are appended straight onto SERVER_HOME without a separator, so the root
			// directory value must already end with one.
			String directory = SERVER_HOME + "logs";
			
			// Every index from 0 to 122 must be filled, because the loop below builds a File from
			// each slot and a null path would throw. Slots 121 and 122 are filled out of order
			// further down. Adding a file means enlarging this array and the loop bound together.
			String[] filesToZip = new String[123];
			filesToZip[0] = directory + File.separator + "serverout0.txt";
			filesToZip[1] = directory + File.separator + "serverout1.txt";
			filesToZip[2] = directory + File.separator + "catalina0.txt";
			filesToZip[3] = directory + File.separator + "catalina1.txt";
			filesToZip[4] = directory + File.separator + "distributedscanlog0.txt";
			filesToZip[5] = directory + File.separator + "distributedscanlog1.txt";
			filesToZip[6] = directory + File.separator + "systemInfo.xml";
			filesToZip[7] = directory + File.separator + "upgradeDetails.html";
			filesToZip[8] = directory + File.separator + "ScheduleList.html";

			directory = SERVER_HOME + "conf";
			filesToZip[9] = directory + File.separator + "buildInfo.xml";
			filesToZip[10] = directory + File.separator + "wrapper.conf";
			filesToZip[11] = directory + File.separator + "sdpArchitecture.xml";

			directory = SERVER_HOME + "bin" + File.separator;
			filesToZip[12] = directory + File.separator + "wrapper.log";
			// Writes a stripped license copy under conf and returns its path, even if the write
			// failed.
			filesToZip[13] = createlicenseFile(SERVER_HOME);
			directory = SERVER_HOME + "zreports" + File.separator + "uploadtool" + File.separator + "logs";
			filesToZip[14] = directory + File.separator + "error0.log";
			filesToZip[15] = directory + File.separator + "error1.log";
			filesToZip[16] = directory + File.separator + "tool1.log";
			filesToZip[17] = directory + File.separator + "tool2.log";
			// This path and the ones that follow depend on the value MDHThreadLocal.getHelpdesk()
			// returns for the calling thread.
			directory = SERVER_HOME + File.separator + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "uploadtool" + File.separator + "uploadstatus";
			filesToZip[18] = directory + File.separator + "uploadstatus.xml";

			directory = SERVER_HOME + "logs";
			filesToZip[19] = directory + File.separator + "zrmeinteglog_" + MDHThreadLocal.getHelpdesk() + "_0.txt";
			filesToZip[20] = directory + File.separator + "zrmeinteglog_" + MDHThreadLocal.getHelpdesk() + "_1.txt";
			directory = SERVER_HOME + "zreports" +File.separator+MDHThreadLocal.getHelpdesk() + File.separator + "sync" + File.separator + "conf";
			filesToZip[21] = directory + File.separator + "ZRMEModules.xml";
			directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() +File.separator+"reference";
			filesToZip[22] = directory + File.separator + "ZRMEModules_copy.xml";

			directory = SERVER_HOME + "zreports" + File.separator+MDHThreadLocal.getHelpdesk() + File.separator+"sdp";
			filesToZip[23] = directory + File.separator + "DynamicModuleList.xml";

			directory = SERVER_HOME + "zreports" + File.separator+ MDHThreadLocal.getHelpdesk() + File.separator+"sdp";
			filesToZip[24] = directory + File.separator + "IgnoredZRSRModulesList.conf";

			directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() +File.separator+"recorder"+File.separator+"conf";
			filesToZip[25] = directory + File.separator + "ConfigRecordTables.xml";

			directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() +File.separator+"sdp";
			// Fills the last two slots here, between indices 25 and 26; keep them within the array
			// size set above.
			filesToZip[121] = directory + File.separator + "IgnoredZRModulesList.xml";

			directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() +File.separator+"recorder"+File.separator+"conf";
			filesToZip[122] = directory + File.separator + "APIBasedModulesRecordTable.xml";

			directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() +File.separator+"reference";
			filesToZip[26] = directory + File.separator + "ZRMEModulesCopy.xml";

			directory = SERVER_HOME + "zreports" + File.separator+"reference";
			filesToZip[27] = directory + File.separator + "ZRMEModulesFactory.xml";

			directory = SERVER_HOME + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() +File.separator+"uploadtool"+File.separator+"conf";
			filesToZip[28] = directory + File.separator + "database_sql_queries.xml";

			directory = SERVER_HOME + "logs";
			filesToZip[29] = directory + File.separator + "startout.log";
			filesToZip[30] = directory + File.separator + "wrapper.log";
			filesToZip[31] = directory + File.separator + "securitylog0.txt";
			filesToZip[32] = directory + File.separator + "securitylog1.txt";
			filesToZip[33] = directory + File.separator + "SucceedQuery.html";
			filesToZip[34] = directory + File.separator + "FailedQuery.html";
			filesToZip[35] = directory + File.separator + "UserAdditionalFields.json";
			filesToZip[36] = directory + File.separator + "filemonitoring0.txt";
			filesToZip[37] = directory + File.separator + "senderstats0.txt";
			filesToZip[38] = directory + File.separator + "senderstats1.txt";
			filesToZip[39] = directory + File.separator + "serverout2.txt";
			filesToZip[40] = directory + File.separator + "serverout3.txt";
			filesToZip[41] = directory + File.separator + "serverout4.txt";
			filesToZip[42] = directory + File.separator + "ScheduledBackUp_log_0.txt";
			filesToZip[43] = directory + File.separator + "ScheduledBackUp_log_1.txt";
			filesToZip[44] = directory + File.separator + "O365Logs.txt";
			
			// Monitoring output is read from the sps subfolder of logs, and backup logs from its
			// pgsql subfolder.
			String sps_directory = SERVER_HOME + "logs" + File.separator + "sps";
			filesToZip[45] = sps_directory + File.separator + "stuckthreads0.txt";
			filesToZip[46] = sps_directory + File.separator + "stuckthreads1.txt";
			filesToZip[47] = sps_directory + File.separator + "stuckthreads2.txt";
			filesToZip[48] = sps_directory + File.separator + "stuckthreads3.txt";
			filesToZip[49] = sps_directory + File.separator + "stuckthreads4.txt";
			filesToZip[50] = sps_directory + File.separator + "stuckthreads5.txt";
			filesToZip[51] = sps_directory + File.separator + "stuckthreads6.txt";
			filesToZip[52] = sps_directory + File.separator + "stuckthreads7.txt";
			filesToZip[53] = sps_directory + File.separator + "stuckthreads8.txt";
			filesToZip[54] = sps_directory + File.separator + "stuckthreads9.txt";
			filesToZip[55] = sps_directory + File.separator + "threaddump0.txt";
			filesToZip[56] = sps_directory + File.separator + "threaddump1.txt";
			filesToZip[57] = sps_directory + File.separator + "threaddump2.txt";
			filesToZip[58] = sps_directory + File.separator + "threaddump3.txt";
			filesToZip[59] = sps_directory + File.separator + "threaddump4.txt";
			filesToZip[60] = sps_directory + File.separator + "runningqueries0.txt";
			filesToZip[61] = sps_directory + File.separator + "runningqueries1.txt";
			filesToZip[62] = sps_directory + File.separator + "runningqueries2.txt";
			filesToZip[63] = sps_directory + File.separator + "runningqueries3.txt";
			filesToZip[64] = sps_directory + File.separator + "runningqueries4.txt";
			filesToZip[65] = sps_directory + File.separator + "cd0.txt";
			filesToZip[66] = sps_directory + File.separator + "cd1.txt";
			filesToZip[67] = sps_directory + File.separator + "cd2.txt";
			filesToZip[68] = sps_directory + File.separator + "cd3.txt";
			filesToZip[69] = sps_directory + File.separator + "cd4.txt";
			filesToZip[70] = sps_directory + File.separator + "DiskIO0.txt";
			filesToZip[71] = sps_directory + File.separator + "DiskIO1.txt";
			filesToZip[72] = sps_directory + File.separator + "CPUMonitoring0.txt";
			filesToZip[73] = sps_directory + File.separator + "CPUMonitoring1.txt";
			filesToZip[74] = sps_directory + File.separator + "CheckDBConnection0.txt";
			filesToZip[75] = sps_directory + File.separator + "CheckDBConnection1.txt";
			filesToZip[76] = sps_directory + File.separator + "querymonitoring0.txt";
			filesToZip[77] = sps_directory + File.separator + "querymonitoring1.txt";
			filesToZip[78] = sps_directory + File.separator + "FragmentationRatio0.txt";
			filesToZip[79] = sps_directory + File.separator + "FragmentationRatio1.txt";
			filesToZip[80] = sps_directory + File.separator + "Reindex_log_0.txt";
			filesToZip[81] = sps_directory + File.separator + "Reindex_log_1.txt";
			filesToZip[82] = sps_directory + File.separator + "Reindex_log_2.txt";
			filesToZip[83] = sps_directory + File.separator + "stuckqueries0.txt";
			filesToZip[84] = sps_directory + File.separator + "stuckqueries1.txt";
			filesToZip[85] = sps_directory + File.separator + "stuckqueries2.txt";
			filesToZip[86] = sps_directory + File.separator + "stuckqueries3.txt";
			filesToZip[87] = sps_directory + File.separator + "stuckqueries4.txt";
			filesToZip[88] = sps_directory + File.separator + "MissingIndexLog0.txt";
			filesToZip[89] = sps_directory + File.separator + "MissingIndexLog1.txt";
			filesToZip[90] = sps_directory + File.separator + "HealthMeter.html";
			filesToZip[91] = sps_directory + File.separator + "TableDataCount.html";
			String pg_directory = sps_directory + File.separator+"pgsql";
			filesToZip[92] = pg_directory + File.separator + "dailypgbackup0.txt";
			filesToZip[93] = pg_directory + File.separator + "dailypgbackup1.txt";
			filesToZip[94] = pg_directory + File.separator + "dailypgbackup2.txt";
			filesToZip[95] = pg_directory + File.separator + "dailypgbackup3.txt";
			filesToZip[96] = pg_directory + File.separator + "dailypgbackup4.txt";
			// directory still holds SERVER_HOME + "logs" from the earlier assignment, so these
			// entries point into logs, not into the sps folder.
			filesToZip[97] = directory + File.separator + "LuceneIndex_log_0.txt";
			filesToZip[98] = directory + File.separator + "LuceneIndex_log_1.txt";
			filesToZip[99] = directory + File.separator + "DBAnalyzerDiff.txt";
			filesToZip[100] = directory + File.separator + "autoupgrade0.txt";
			filesToZip[101] = directory + File.separator + "autoupgrade1.txt";
			filesToZip[102] = directory + File.separator + "autoupgrade2.txt";
			filesToZip[103] = directory + File.separator + "autoupgrade3.txt";
			filesToZip[104] = directory + File.separator + "autoupgrade4.txt";
			filesToZip[105] = directory + File.separator + "autoupgrade5.txt";
			filesToZip[106] = directory + File.separator + "autoupgrade6.txt";
			filesToZip[107] = directory + File.separator + "autoupgrade7.txt";
			filesToZip[108] = directory + File.separator + "autoupgrade8.txt";
			filesToZip[109] = directory + File.separator + "autoupgrade9.txt";
			filesToZip[110] = directory + File.separator + "usermergelog0.txt";
			filesToZip[111] = directory + File.separator + "usermergelog1.txt";
			filesToZip[112] = directory + File.separator + "usermergelog2.txt";
			filesToZip[113] = directory + File.separator + "usermergelog3.txt";
			filesToZip[114] = directory + File.separator + "usermergelog4.txt";
			filesToZip[115] = directory + File.separator + "usermergelog5.txt";
			filesToZip[116] = directory + File.separator + "usermergelog6.txt";
			filesToZip[117] = directory + File.separator + "usermergelog7.txt";
			filesToZip[118] = directory + File.separator + "usermergelog8.txt";
			filesToZip[119] = directory + File.separator + "usermergelog9.txt";
			filesToZip[120] = directory + File.separator + "ChangeDBServer_log_0.txt";
			
			// Creating a File does not touch the disk, so paths that do not exist are harmless
			// here; the exists() check in zipRecursively filters them out.
			File[] files = new File[123];
			for(int i = 0;i<123;i++) 
			{
				files[i] = new File(filesToZip[i]);
			}
			//SCCM Logs
			directory = SERVER_HOME + "logs" + File.separator + "SCCMLogs";
			File sccmLogsDirectory = new File(directory);
		    // When present, everything directly inside this folder is appended after the fixed
		    // entries; zipRecursively does not descend into directories, so only its top-level
		    // files end up in the zip.
		    if (sccmLogsDirectory.exists())
		    {
		    	File[] sccmLogs = sccmLogsDirectory.listFiles();
			    // With 3 files in the folder, allFiles has length 126: the fixed entries go to
			    // 0..122 and the folder's files to 123..125.
			    File[] allFiles = new File[sccmLogs.length+files.length];		    
			    System.arraycopy( files, 0, allFiles, 0, files.length );
			    System.arraycopy( sccmLogs, 0, allFiles, files.length, sccmLogs.length );
			    files = allFiles;
		    }
		    //End of SCCM Logs
			//Solarwinds Logs
			directory = SERVER_HOME + "logs" + File.separator + "SolarwindsLogs";
			File solarwindsLogsDirectory = new File(directory);
		    // Same merge as above. It appends after whatever files now holds, so these files land
		    // after any from the previous folder.
		    if (solarwindsLogsDirectory.exists()) 
		    {
		    	File[] solarwindsLogs = solarwindsLogsDirectory.listFiles();
			    File[] allFiles = new File[solarwindsLogs.length+files.length];		    
			    System.arraycopy( files, 0, allFiles, 0, files.length );
			    System.arraycopy( solarwindsLogs, 0, allFiles, files.length, solarwindsLogs.length );
			    files = allFiles;
		    }
		    //End of Solarwinds Logs
		    return files;
		} finally {
			isProgress.set(false);
		}
		}else{
		// A second caller does not wait on the first one's result: it sleeps 5 seconds and then
		// retries the whole method, competing for the flag again and building its own list once it
		// wins.
		logger.log(Level.INFO,"Some other thread has called getSupportZipFiles() method. So, putting this thread to sleep for 5s and retry it again");
		Thread.sleep(5*1000L);
		return getSupportZipFiles();
		}
	}

	/**
	 * Produces support/<userId>/<fileName>.zip.gz under the root directory. It deletes and
	 * recreates that user folder, writes the zip there, streams the zip through gzip into the .gz
	 * file, and finally deletes the plain zip, so only the .zip.gz remains for sendMail to attach.
	 */
	public static void createSupportZip(String fileName) throws Exception{
		String SERVER_HOME = SDDataManager.getInstance().getRootDir();
		GZIPOutputStream gzipOut = null;
		FileInputStream in = null;
		try {
			// The folder is keyed by user id, so different users' bundles stay apart, but each run
			// wipes the same user's previous bundle.
			File supportDir = new File(SERVER_HOME + File.separator+ "support"+ File.separator+ServiceDeskUtil.getInstance().getUserId());
			FileUtils.deleteDirectory(supportDir);
			supportDir.mkdirs();
			// The bare name is kept before the parameter is reused: base "X_logs" gives
			// outFilename "X_logs.zip.gz", while fileName becomes
			// "<root>/support/<id>/X_logs.zip".
			String outFilename = fileName+".zip.gz";
			fileName = supportDir + File.separator+ fileName + ".zip";
			ZipOutputStream zipOut =  new ZipOutputStream(new FileOutputStream(fileName));
			
			SupportZipUtil.zipRecursively(zipOut, SupportZipUtil.getInstance().getSupportZipFiles());
			// The zip must be closed, which writes its central directory, before its bytes are
			// read back for gzip compression.
			zipOut.close();
			gzipOut = new GZIPOutputStream(new FileOutputStream(SERVER_HOME + File.separator+ "support"+ File.separator+ServiceDeskUtil.getInstance().getUserId()+File.separator+outFilename));
			in = new FileInputStream(fileName);
			try{
				byte[] buf = new byte[1024];
			    int len;
			    // Copies in 1024-byte chunks until read reports end of file.
			    while ((len = in.read(buf)) > 0) {
			    	gzipOut.write(buf, 0, len);
			    }
			}catch(Exception ex){
				ex.printStackTrace();
				logger.log(Level.INFO,"There was a problem in creating the support file. Please zip it manually.");
			}finally{
				in.close();
			}
			// finish() writes the gzip trailer; without it the .gz file would be unreadable.
			gzipOut.finish();
			gzipOut.close();
			new File(fileName).delete();
		}
		catch(IOException e) {
			e.printStackTrace();
			logger.log(Level.INFO,"There was a problem in creating the support file. Please zip it manually.");
		}
	}

	/**
	 * Reads lib/AdventNetLicense.xml line by line, cuts out key text, inserts an integration
	 * status property, and writes the result to conf/temp_license.xml. The path is returned even
	 * when reading or writing failed, so the zip step simply skips the file if it does not exist.
	 */
	public static String createlicenseFile(String rootdir){

		String temp_license = rootdir + "conf"+File.separator+"temp_license.xml";
		String licensefile = rootdir + "lib" + File.separator + "AdventNetLicense.xml";
		try{
			FileReader fr = new FileReader(licensefile);
			BufferedReader br = new BufferedReader(fr);
			String line = "";

			String content = "";
			while((line = br.readLine() )!= null){
				// Strip license keys from the copy that goes into the support file
				if(line.indexOf("<LicenseKey") != -1){
					int end = line.indexOf("<LicenseKey");
					line = line.substring(0, end);
				}
				// Any line containing "Key" is cut there and closed with ">": for example,
				// `<Component Name="X" Key="abc">` becomes `<Component Name="X" >`. A line already
				// cut by the check above no longer contains "Key" and passes through unchanged.
				if(line.indexOf("Key") != -1){
					int end = line.indexOf("Key");
					line = line.substring(0, end);
					line = line + ">";
				}
				// Record the current analytics integration status in the copied license file
				if (line.contains("/Component") && !ServiceDeskUtil.getInstance().isAssetBuild())
				{
					if(ConfigurationInterface.getInstance().getZRIntegrationStatus()){
						if(ConfigurationInterface.getInstance().isZROP()){
							content = content + "<Properties Name=\"AnalyticsPlus_Integ\" Value=\"true\"/>\n"; // No I18N
						}
						else{
							content = content + "<Properties Name=\"ZohoAnalytics_Integ\" Value=\"true\"/>\n"; // No I18N
						}
					}
					else{
						if(ConfigurationInterface.getInstance().isZROP()){
							content = content + "<Properties Name=\"AnalyticsPlus_Integ\" Value=\"false\"/>\n"; // No I18N
						}
						else{
							content = content + "<Properties Name=\"ZohoAnalytics_Integ\" Value=\"false\"/>\n"; // No I18N
						}
					}
				}

				// Every line is kept in its original order, each ending with "\n", even when
				// trimming left it empty.
				content = content + line + "\n";
			}

			FileWriter fw = new FileWriter(temp_license);
			fw.write(content);
			fw.close();
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Error while reading license file"); // No I18N
		}
		return  temp_license;
	}

	/**
	 * Writes one entry per existing regular file and streams its bytes into that entry. Missing
	 * files and directories are skipped silently, with no recursion. Each putNextEntry implicitly
	 * closes the previous entry, and the caller closes the stream.
	 */
	public static void zipRecursively(ZipOutputStream zipOut, File[] files) {

		for(int i=0;i<files.length;i++) {
			File file = files[i];
			if(file.exists()) {
				String filePath = file.getAbsolutePath();
				if(!file.isDirectory()) {
					// The entry name is the full absolute path, so the archive mirrors the
					// server's directory layout.
					ZipEntry entry = new ZipEntry(filePath);
					try {
						zipOut.putNextEntry(entry);
						logger.log(Level.INFO,"File path obtained while zipping : {0}",filePath);
					}
					catch(IOException ioe) {
						ioe.printStackTrace();
					}
					SupportZipUtil.getFileContents(file.getAbsolutePath(),zipOut);
				}
			}
		}
	}

	/**
	 * Copies the file byte by byte through a buffered stream into output. It returns false if the
	 * file cannot be opened or an I/O error occurs, and true otherwise. output is never closed
	 * here, so the zip stream stays open for the next entry.
	 */
	public static boolean getFileContents(String fileName, OutputStream output) {

		File file = null;
		FileInputStream fis =  null;
		BufferedInputStream bis = null;
		int data;

		file = new File(fileName);
		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
		}
		catch(FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			return false;
		}
		try {
			while((data = bis.read())!=-1) {
				output.write(data);
			}
			if(fis!=null) {
				fis.close();
			}
			if(bis!=null) {
				bis.close();
			}
			return true;
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			return false;
		}
	}

	/**
	 * Adds file lengths, recursing into directories, on top of the passed-in running total. The 50
	 * MB cap is checked only before each child, so the result can overshoot it. For example, a
	 * total of 49 MB plus a 10 MB file returns 59 MB, and after that no further children are read.
	 */
	public static long getFileSize(File file, long totalsize){
		if (file.isDirectory()) {
			String[] entries = file.list();
			// list() returns null when the directory cannot be read; that case is treated as
			// empty.
			int maxlen = entries == null ? 0 : entries.length;
			for (int i = 0; i != maxlen && totalsize <= 50*FileUtils.ONE_MB; i++) {
				totalsize = getFileSize(new File(file, entries[i]), totalsize);
			}
		} else if (file.isFile()) {
			totalsize += file.length();
		}
		return totalsize;
	}

	/**
	 * Writes logs/systemInfo.xml with the OS name and version, the first character of the user
	 * directory, free space on "/", total physical RAM and the database name and version. Values
	 * are inserted as-is, without XML escaping.
	 */
	public static void createSystemInfo(String rootDir) throws Exception
	{
		StringBuilder builder = null;
		FileWriter writer = null;
		File fileObj = null;
		String filePath = null;
		builder = new StringBuilder();
		filePath = rootDir + "logs" + File.separator + "systemInfo.xml";
		fileObj = new File(filePath);
		writer = new FileWriter(fileObj);
		builder.append("<system_info>\n");
		builder.append("\t<os_name>"+System.getProperty("os.name")+"</os_name>\n");
		builder.append("\t<os_version>"+System.getProperty("os.version")+"</os_version>\n");
		builder.append("\t<drive_name>"+ResourcesUtil.getUserDir().substring(0, 1)+"</drive_name>\n");
		builder.append("\t<free_space>"+(new File("/").getFreeSpace())+"</free_space>\n");
		// The cast relies on the JVM supplying the com.sun.management variant of the OS bean,
		// which exposes total physical memory.
		builder.append("\t<ram_size>"+((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize() +"</ram_size>\n");
		builder.append("\t<db_name>"+DBUtilities.getInstance().getDbName()+"</db_name>\n");
		builder.append("\t<db_version>"+DBUtilities.getInstance().getDbVersion()+"</db_version>\n");
		builder.append("</system_info>");
		writer.write(builder.toString());
		writer.flush();
	}
	/**
	 * Queries every UpgradeHistory row and writes logs/upgradeDetails.html: a header row, then one
	 * table row per upgrade with its id, from/to build, patch name and update date.
	 */
	public static void getUpgradeDetails() throws Exception
	{
		StringBuilder builder = new StringBuilder();
		File fileObj = new File(SDDataManager.getInstance().getRootDir()+"logs"+File.separator+"upgradeDetails.html");
		FileWriter writer = new FileWriter(fileObj);
		builder.append("<html><body><table width='100%' cellspacing='0' cellpadding='0' border = 1px solid silver><tr><td>upgradeId</td><td>build_from</td><td>build_to</td><td>patch_name</td><td>updatedon</td>");
		SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("UpgradeHistory"));
		sqImpl.addSelectColumn(Column.getColumn("UpgradeHistory", "*"));
		DataObject dObject=DataAccessUtil.getInstance().get(sqImpl);
		Row row = null;
		for (Iterator iter = dObject.getRows("UpgradeHistory"); iter.hasNext(); ) 
		{
			row =(Row)iter.next();
			builder.append("<tr>");
			builder.append("<td>"+row.get("UPGRADEID")+"</td>");
			builder.append("<td>"+row.get("FROM")+"</td>");
			builder.append("<td>"+row.get("TO")+"</td>");
			builder.append("<td>"+row.get("PATCH_NAME")+"</td>");
			// UPDATED_ON holds epoch milliseconds; it is formatted as day/month/two-digit year in
			// the JVM's default time zone.
			Long updatedOn = (Long)row.get("UPDATED_ON");
			Date date = new Date(updatedOn);
			SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy");
			String dateText = df2.format(date);
			builder.append("<td>"+dateText+"</td>");
			builder.append("</tr>");
		}
		builder.append("</table></body></html>");
		writer.write(new String(builder));
		if(writer != null)
		{
			writer.flush();
			writer.close();
		}
	}

	/**
	 * Runs the report generators in a fixed order. The first exception stops all the steps after
	 * it (a failing getUpgradeDetails skips the database analyzer diff, for example) and is only
	 * printed, so the caller continues with whatever files already exist.
	 */
	public static void createSupportFileContents(String rootdir) 
	{
		try
		{
			ScheduleStatistics scheduleStats = new ScheduleStatistics();
			scheduleStats.process();
			PerformanceDebug.collectPerformanceLogs(false, false);
			TableDataCount tableCountObj=new TableDataCount();
			tableCountObj.process();
			createSystemInfo(rootdir);
			getUpgradeDetails();
			DBAnalyzerUtil.getInstance();
			DBAnalyzerUtil.generateDBAnalyzerDiff();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds "<Mon>_<day>_<year>_<hour>_<minute>_<second>_sd_<build>_logs", with Calendar.MONTH
	 * 0..11 indexing the array. Fields are not zero-padded (9:07:03 gives "_9_7_3_"), and two
	 * calls within the same second produce the same name.
	 */
	public static String getFileName(){
		String uniqueTimeStr = "";
		String[] Months = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
		Calendar rightNow = Calendar.getInstance(Locale.US);
		uniqueTimeStr = Months[rightNow.get(Calendar.MONTH)]+"_"+rightNow.get(Calendar.DAY_OF_MONTH)+"_"+rightNow.get(Calendar.YEAR)+"_"+rightNow.get(Calendar.HOUR_OF_DAY)+"_"+rightNow.get(Calendar.MINUTE)+"_"+rightNow.get(Calendar.SECOND);
		String buildno = SDDataManager.getInstance().getBuildNumber();
		String fileName = uniqueTimeStr+"_sd_"+buildno+"_logs";
		return fileName;
	}
	
	/**
	 * Fills a SupportRequestBean for the current user with contact details, logged-in user count,
	 * database, build and license data, and stores it as request attribute "supportRequestForm".
	 */
	public void fillSupportBean(SDRequestWrapper request) throws Exception
	{
		SupportRequestBean srb = new SupportRequestBean();

		Long userId = ServiceDeskUtil.getInstance().getUserId();
		srb.setUserName(ServiceDeskUtil.getInstance().getUserName(new Long(userId)));
		srb.setEmail(ServiceDeskUtil.getInstance().getUserEMailID(userId));
		srb.setMobileNo(ServiceDeskUtil.getInstance().getUserMobileNo(userId));
		srb.setLogInUser(AESessionUtil.getInstance().getNoOfLoggedInUsers());
		srb.setDbName(DBUtilities.getInstance().getDbName());
		srb.setDbVersion(DBUtilities.getInstance().getDbVersion());
		srb.setBuildNo(SDDataManager.getInstance().getBuildNumber());
		srb.setBitNo(SDDataManager.getInstance().getBuildArchitecture());
		Wield wield = Wield.getInstance();
		String licenseType = wield.getUserType();
		// The codes T, F and R map to Trial, Free and Registered; a null or any other code leaves
		// the license type unset.
		if(licenseType!= null && licenseType.equals("T")){
			srb.setLicenseType("Trial");
		}else if(licenseType!= null && licenseType.equals("F")){
			srb.setLicenseType("Free");
		}else if(licenseType!= null && licenseType.equals("R")){
			srb.setLicenseType("Registered");
		}
		srb.setProductType(wield.getLicenseTypeString());
		request.setAttribute("supportRequestForm",srb);
	}

	/**
	 * Sends a support mail built from request parameters and returns a status message instead of
	 * throwing. Uploaded files named in the comma-separated "fileName" parameter are attached from
	 * the user's Support upload folder. Any non-null "defaultFile" value also builds a fresh
	 * bundle and attaches it.
	 */
	public String sendMail(SDRequestWrapper request) throws Exception{
		try{
			String filePath = SDDataManager.getInstance().getRootDir();
			NotificationFactory nf = NotificationFactory.getInstance();
			String fromAddress = request.getParameter("fromAddress");
			String toAddress = request.getParameter("toAddress");
			String ccAddress = request.getParameter("ccAddress");
			String subject = request.getParameter("subject");
			String description = request.getParameter("description");
			String uploadedLogFile = request.getParameter("fileName");
			String defaultFile = request.getParameter("defaultFile");
			SupportZipUtil szu = null;
			String fileName = null;
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			String userName = ServiceDeskUtil.getInstance().getUserName(new Long(userId));
			// This call refreshes the static fileName, so the bundle built below gets a new
			// timestamped name.
			szu = SupportZipUtil.getInstance(userName);
			fileName = szu.fileName;
			// A missing "fileName" parameter makes split throw; the catch below turns that into
			// the failure message.
			String[] fileNameAry = uploadedLogFile.split(",");
			
			Vector<String> fileAttachment = new Vector<String>();
			for(int i=0; i < fileNameAry.length; i++){
				// Only the bare file name is used so attachments stay inside the user's upload folder
				fileAttachment.add(filePath+File.separator+"bin"+File.separator+"Attachments"+File.separator+"Support"+File.separator+userId.toString()+File.separator+new File(fileNameAry[i]).getName());
			}
			if(defaultFile != null){
				createSupportZip(fileName);
				// Matches the output path of createSupportZip; like that method, it relies on the
				// root directory ending with a separator.
				fileAttachment.add(filePath+"support"+File.separator+userId+File.separator+fileName + ".zip.gz");
			}
			
			OutgoingMail mail = new OutgoingMailBuilder().setSender(fromAddress).setToAddress(toAddress).setTitle(subject).setDescription(description).setCcAddress(ccAddress).setContentType("text/html").buildWithAttachments(fileAttachment.toArray(new String[fileAttachment.size()]));
			nf.sendMail(mail);		
			return "Sent Successfully";
			}
		
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception while sending support file through mail",e);
			return "Something went wrong please send mail manually and attach the support file by downloading sample file";
		}
	}
}
