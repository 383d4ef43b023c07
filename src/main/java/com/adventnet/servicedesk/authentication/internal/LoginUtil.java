/*
 * Tracks failed logins, captcha challenges and account locks for form login. Per-host counters
 * live in AaaAccBadLoginStatus, lock and captcha flags in LockedAccountDetails, and the state for
 * unknown login names and captcha answers in two named LRU caches. checkIfAnyBadLogin reads an
 * account's state and reports it through request attributes such as account_locked and
 * invalid_captcha. abort records a failure by raising counters, enabling captcha, locking and
 * notifying technicians, while commit resets the client's counter after success. The
 * IS_ACCOUNT_LOCK_USER_BASED setting, read by isAccountLockUserBased, switches many methods
 * between summing counts over all hosts and counting each client IP apart.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.common.util.CommonCacheUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.authentication.InvalidUserBadLoginDTO;
import com.calvodex.servicedesk.authentication.UserDTO;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginUtil {
  private static Logger logger = Logger.getLogger(LoginUtil.class.getName());
  /**
   * Name of the LRU cache that maps a captcha key to its six-character answer. The interned string
   * literal is also the monitor addCaptchaTextInCache synchronizes on, so any code locking on the
   * same literal shares that lock.
   */
  private static final String CAPTCHA_TEXT_CACHE = "CAPTCHA_TEXT_CACHE";
  /**
   * Name of the LRU cache that holds an InvalidUserBadLoginDTO for each unknown login name, with
   * the client IP added in per-IP mode. The constant is also the lock held by
   * addBadLoginCountForInvalidUserInCache during its read-modify-write.
   */
  private static final String INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE = "INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE";

  /**
   * Returns the account DataObject from AuthDBUtil, or null if that lookup throws
   * DataAccessException. Lock and captcha state are reported through request attributes and table
   * writes, not through the result. Only a DataAccessException can lead to a thrown
   * LoginException, raised by sendOutput; every other exception is logged and the DataObject
   * loaded so far is returned.
   */
  protected DataObject checkIfAnyBadLogin(HttpServletRequest request, CallbackHandler callbackHandler, String loginName, String service) throws LoginException {
    DataObject accountDO = null;
    try {
      boolean otpbasedLogin = false;
      if (ServiceDeskUtil.isOTPLoginEnabled()) {
        // The OTPLogin parameter is honoured only while OTP login is switched on globally;
        // otherwise the DOMAIN_NAME parameter decides the domain.
        otpbasedLogin = request.getParameter("OTPLogin") != null;// this parameter is sent only for otp based login
      }
      String domainName = request.getParameter("DOMAIN_NAME");
      if (otpbasedLogin) {
        // For OTP login the domain is derived from j_username instead of being read from the
        // DOMAIN_NAME parameter.
        domainName = MSPFactory.getMSPDeskUtil().getDomainNameforLogin(request.getParameter("j_username"));
      }
      accountDO = AuthDBUtil.getAccountDO(loginName, service, domainName);
      // Both tables must be present. An account with no stored failure yet, or with no admin
      // profile, skips every check and is returned unchanged.
      if (accountDO.containsTable("AaaAccBadLoginStatus") && accountDO.containsTable("AaaAccAdminProfile")) {
        String hostName = SecurityUtil.getClientIP(request);// hostname added while calling login.
        // The placeholder is spelled "unknwon" in the methods of this class that fall back on it,
        // so HOST values and cache keys written for a client without an IP still match each other.
        hostName = hostName == null ? "unknwon" : hostName;
        Boolean isAccountLockUserBased = isAccountLockUserBased();
        Long accountId = (Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
        boolean isCaptchaEnabled = isCaptchaAuthEnabled(request, accountDO);
        // The two-argument check reads only the IS_ACCOUNT_LOCKED flag and applies no time window;
        // the windowed check comes further down.
        boolean isAccountLocked = isUserAccountLocked(accountId, hostName);
        int numof_badlogin = 0;
        Row adminProfileRow = accountDO.getRow("AaaAccAdminProfile");
        int allowed_badlogin = (Integer) adminProfileRow.get("ALLOWED_BADLOGIN");
        Row badLoginRow;
        if (isAccountLockUserBased) {
          // In user-based mode the count is the sum of NUMOF_BADLOGIN over every host's row, e.g.
          // rows of 2 and 2 give 4.
          numof_badlogin = getTotalBadLoginCount(accountId, accountDO);
        }
        if (isAccountLockUserBased && (isCaptchaEnabled || isAccountLocked)) {// only when captcha is enabled or the user account is locked get the latest bad login row.
          // Sorting by UPDATEDTIME descending makes the first row the most recent failure from any
          // host. That row's time then decides whether the lock or captcha window has run out.
          accountDO.sortRows("AaaAccBadLoginStatus", new SortColumn[]{new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false)});
          badLoginRow = accountDO.getFirstRow("AaaAccBadLoginStatus");
        }
        else {
          // Otherwise only the row of this client's host is considered, so in per-IP mode failures
          // from other hosts have no effect here.
          badLoginRow = accountDO.getRow("AaaAccBadLoginStatus", new Criteria(Column.getColumn("AaaAccBadLoginStatus", "HOST"), hostName, QueryConstants.EQUAL));
          // Example: with ALLOWED_BADLOGIN 5 and other hosts totalling 4, 4 >= 4 holds, so a row
          // with count 1 and the current time is built in memory only. It is neither added to
          // accountDO nor stored; it only lets the checks below run.
          if (isAccountLockUserBased && badLoginRow == null && numof_badlogin >= allowed_badlogin - 1) {
            // No bad login status exists for the current ip but the bad logins of other ip's reach the limit, so a new bad login status is created for this ip.
            badLoginRow = getNewBadLoginRow(accountId, hostName);
          }
        }
        if (badLoginRow != null) {
          if (!isAccountLockUserBased) {
            // In per-IP mode the count is this host's own NUMOF_BADLOGIN.
            numof_badlogin = (Integer) badLoginRow.get("NUMOF_BADLOGIN");
          }
          if (numof_badlogin >= allowed_badlogin || isAccountLocked) {
            numof_badlogin = allowed_badlogin;// To Keep the badlogin value as specified in badlogin settings
            if (!isAccountLocked) {
              // A lock row is written only when none is flagged yet. isAccountLocked becomes true
              // when that write succeeds and stays false if it fails.
              isAccountLocked = addAccountLockIfNotExists(accountId, accountDO, badLoginRow, request);
            }
          }
          // UPDATE_INTERVAL is in minutes and serves both as the lock duration and as the captcha
          // window, measured from the row's UPDATEDTIME.
          int updateInterval = (Integer) accountDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL");
          // The three-argument check counts a lock only while the matching host's bad-login row
          // was updated within the interval. An expired lock therefore falls through to the
          // captcha branch, or to the unlock below.
          if (!isUserAccountLocked(accountId, hostName, updateInterval)) {
            // This is the captcha zone: the last allowed attempt or the limit itself, e.g. counts
            // 4 and 5 when ALLOWED_BADLOGIN is 5. Lower counts need nothing here.
            if (numof_badlogin == allowed_badlogin - 1 || numof_badlogin == allowed_badlogin) {
              // Account users' captcha answers are cached under their USER_ID as a string. A
              // correct answer only turns captcha off here; the password is not judged in this
              // method.
              if (validateUserCaptchaText(request, (accountDO.getFirstRow("AaaUser").getLong("USER_ID")).toString())) {
                disableCaptchaAuthentication(request, accountId);
              }
              else {
                long statusUpdatedTime = (Long) badLoginRow.get("UPDATEDTIME");
                // Example: UPDATEDTIME 1,000,000 with a 30 minute interval gives 1,000,000 +
                // 1,800,000 = 2,800,000 ms as the end of the window.
                Long diffTime = statusUpdatedTime + (updateInterval * 60 * 1000);
                // && binds tighter than ||. Captcha is kept or switched on when neither captcha
                // nor lock is recorded yet, or when the last failure is still inside the window;
                // otherwise the stale state is cleared.
                if (!isCaptchaEnabled && !isAccountLocked || diffTime >= System.currentTimeMillis()) {
                  if (!isCaptchaEnabled) {
                    enableCaptchaAuthentication(request, accountId);
                  }
                  // invalid_captcha is flagged only when the form actually carried an answer, so
                  // the first captcha page shows no error.
                  if (request.getParameter("captcha_text") != null) { //No I18N
                    request.setAttribute("invalid_captcha", "true");
                  }
                }
                else {
                  // Outside the window, this host's counter is reset to 0, or every host's counter
                  // when a lock exists in user mode. Lock rows and lock notifications are deleted,
                  // and the lock attribute on the request is dropped.
                  removeBadLoginStatusIfPresent(accountDO, hostName, isAccountLocked);
                  request.removeAttribute("account_locked");
                }
              }
            }
            else if (numof_badlogin == allowed_badlogin) {
              logger.info("Number of Bad Login is equal to Allowed Bad Login");//No I18N
            }
          }
          else {
            long statusUpdatedTime = (Long) badLoginRow.get("UPDATEDTIME");
            // The lock is older than the interval, so IS_ACCOUNT_LOCKED is set false. The
            // bad-login row stays and its counter is not reset here.
            if (statusUpdatedTime + (updateInterval * 60 * 1000) < System.currentTimeMillis()) {
              unlockAccount(request, accountId);
              //Here the user account is unlocked. So the user should be able to login even if he reached allowed bad login.
            }
            else {
              // Still inside the lock window: the current session is invalidated and
              // account_locked is set on the request.
              request.getSession().invalidate();
              request.setAttribute("account_locked", "true");
            }
          }
        }
      }
    }
    catch (DataAccessException dae) {
      // Type 2 is TextOutputCallback.ERROR. The generic text does not reveal whether the name or
      // the password was wrong.
      sendOutput(2, "Invalid Login Name or Password. Access denied !", callbackHandler);
      String message = formatLogMsg("Exception occurred while fetching account details for user : {0} to access service : {1} ", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), service});
      logger.info(message);
      logger.log(Level.SEVERE, "DataAccessException trace - ", dae);
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while checking if any bad login", e);//No I18N
    }
    return accountDO;
  }

  /**
   * Public check with the default lock interval. The -1 sentinel makes the three-argument overload
   * read the interval from getUnlockIntervalTime, and no IP filter is applied.
   */
  public boolean isUserAccountLocked(Long accountId) {
    try {
      return isUserAccountLocked(accountId, null, -1);
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while checking is user account is locked", e);//No I18N
    }
    return false;
  }

  /**
   * Locked means a LockedAccountDetails row flagged locked whose IPADDRESS equals the HOST of one
   * of the account's bad-login rows updated after now minus the interval. Example: interval 15 and
   * now = 5,000,000 ms give a cutoff of 4,100,000, so a row touched at 4,000,000 no longer counts.
   * Any exception is logged and reported as not locked.
   */
  private boolean isUserAccountLocked(Long accountId, String ipaddress, int updateInterval) {
    try {
      // Any negative interval selects the global value; callers otherwise pass the account's
      // password-profile interval.
      if (updateInterval < 0) {
        updateInterval = getUnlockIntervalTime();
      }
      Long intervalTime = System.currentTimeMillis() - (updateInterval * 60 * 1000);// minutes converted to milliseconds
      SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
      query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
      query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"));
      query.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
      query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
      query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
      query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
      query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
      Join account = new Join("LockedAccountDetails", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
      Join badlogin = new Join("AaaAccount", "AaaAccBadLoginStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2);
      query.addJoin(account);
      query.addJoin(badlogin);
      Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
      // Tying IPADDRESS to HOST makes the time window apply to the failures of the same host that
      // caused the lock.
      cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), Column.getColumn("AaaAccBadLoginStatus", "HOST"), QueryConstants.EQUAL);
      cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), intervalTime, QueryConstants.GREATER_THAN);
      cri = cri.and(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
      // The extra IP filter is applied only in per-IP mode with a known address; user mode accepts
      // a lock from any host.
      if (!isAccountLockUserBased() && ipaddress != null) {
        cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), ipaddress, QueryConstants.EQUAL);
      }
      query.setCriteria(cri);
      DataObject dObject = (DataObject) DataAccessUtil.getInstance().get(query);
      // Any row that survives the joins and criteria means the account is locked.
      return dObject.containsTable("LockedAccountDetails");
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while checking is user account is locked", e);//No I18N
    }
    return false;
  }

  /**
   * Untimed lock check. In per-IP mode it reads the row for this IP, which may hold only captcha
   * state and carry IS_ACCOUNT_LOCKED false. In user mode it requires a row flagged locked, so any
   * match returns true.
   */
  private boolean isUserAccountLocked(Long accountId, String ipaddress) {
    try {
      Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
      if (!isAccountLockUserBased()) {
        cri = cri.and(new Criteria(Column.getColumn("LockedAccountDetails", "IPADDRESS"), ipaddress, QueryConstants.EQUAL));
      }
      else {
        cri = cri.and(new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL));
      }
      DataObject dObject = (DataObject) DataAccessUtil.getInstance().get("LockedAccountDetails", cri);
      if (!dObject.containsTable("LockedAccountDetails")) {
        return false;
      }
      else {
        // The first row's flag is returned rather than mere existence, because per-IP rows are
        // also created for captcha state.
        return (Boolean) dObject.getFirstRow("LockedAccountDetails").get("IS_ACCOUNT_LOCKED");
      }
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while checking is user account is locked", e);//No I18N
    }
    return false;
  }

  /**
   * Reads UPDATE_INTERVAL in minutes from password profile 2 and caches it under
   * ACCOUNT_LOCKED_INTERVAL_TIME, with AaaPasswordProfile as the related table. When no profile
   * row exists the value stays null, toString throws, and the method logs and returns 0. With 0,
   * the cutoff in the windowed lock check equals the current time.
   */
  public int getUnlockIntervalTime() {
    try {
      List tableNames = new ArrayList(1);
      tableNames.add("AaaPasswordProfile");
      Object timeInterval = (Object) CacheUtil.getFromCache("ACCOUNT_LOCKED_INTERVAL_TIME", tableNames, Boolean.FALSE.booleanValue());
      if (timeInterval == null) {
        Criteria cri = new Criteria(new Column("AaaPasswordProfile", "PASSWDPROFILE_ID"), 2L, QueryConstants.EQUAL);
        DataObject dObject = (DataObject) DataAccessUtil.getInstance().get("AaaPasswordProfile", cri);
        if (dObject.containsTable("AaaPasswordProfile")) {
          timeInterval = dObject.getFirstRow("AaaPasswordProfile").get("UPDATE_INTERVAL");
          CacheUtil.addToCache("ACCOUNT_LOCKED_INTERVAL_TIME", timeInterval, tableNames);
        }
      }
      // The cached value is typed as Object; going through toString lets both an Integer and its
      // text form parse.
      return Integer.valueOf(timeInterval.toString());
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while getting unlock interval time", e);//No I18N
    }
    return 0;
  }

  private void unlockAccount(HttpServletRequest request, Long accountId) {
    updateAccount(request, accountId, false);
  }

  private void lockAccount(HttpServletRequest request, Long accountId) {
    updateAccount(request, accountId, true);
  }

  /**
   * Sets IS_ACCOUNT_LOCKED on existing LockedAccountDetails rows only; no row is created here.
   * Errors are logged and swallowed.
   */
  private void updateAccount(HttpServletRequest request, Long accountId, Boolean isAccountLocked) {
    try {
      String hostName = SecurityUtil.getClientIP(request);
      hostName = hostName == null ? "unknwon" : hostName;
      UpdateQuery query = new UpdateQueryImpl("LockedAccountDetails");
      query.setUpdateColumn("IS_ACCOUNT_LOCKED", isAccountLocked);
      Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
      if (isAccountLockUserBased() && !isAccountLocked) {
        cri = cri.and(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);//unlock all the ip's when user account is unlocked
      }
      else {
        // Every other case, including locking in user mode, touches only the row of this client's
        // IP.
        cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), hostName, QueryConstants.EQUAL);
      }
      query.setCriteria(cri);
      DataAccessUtil.getInstance().update(query);
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while lock/unlocking account", e);//No I18N
    }
  }

  private void disableCaptchaAuthentication(HttpServletRequest request, Long accountId) {
    updateCaptchaAuthentication(request, accountId, false);
  }

  private void enableCaptchaAuthentication(HttpServletRequest request, Long accountId) {
    updateCaptchaAuthentication(request, accountId, true);
  }

  /**
   * Upserts this account's LockedAccountDetails row with the captcha flag, the current IP and the
   * parsed user agent. In per-IP mode, or when enabling, the row is looked up by IP. When
   * disabling in user mode any row of the account matches, and the first one found is rewritten
   * with the current IP.
   */
  private void updateCaptchaAuthentication(HttpServletRequest request, Long accountId, Boolean isCaptchaAuthEnabled) {
    try {
      String hostName = SecurityUtil.getClientIP(request);
      hostName = hostName == null ? "unknwon" : hostName;
      String userAgent = new RememberMeUtil().getUserAgent(request.getHeader("User-Agent"));
      SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
      query.addSelectColumn(Column.getColumn("LockedAccountDetails", "*"));
      Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
      if (!isAccountLockUserBased() || isCaptchaAuthEnabled) {//to make sure only one row is updated for each account.
        cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), hostName, QueryConstants.EQUAL);
      }
      query.setCriteria(cri);
      DataObject dObj = DataAccessUtil.getInstance().get(query);
      if (dObj.containsTable("LockedAccountDetails")) {
        Row rowObj = dObj.getRow("LockedAccountDetails");
        rowObj.set("ACCOUNT_ID", accountId);
        rowObj.set("IPADDRESS", hostName);
        rowObj.set("USERAGENT", userAgent);
        rowObj.set("IS_CAPTCHA_AUTH_ENABLED", isCaptchaAuthEnabled);
        dObj.updateRow(rowObj);
      }
      else {
        // A fresh row leaves IS_ACCOUNT_LOCKED unset, so it records captcha state only.
        Row rowObj = new Row("LockedAccountDetails");
        rowObj.set("ACCOUNT_ID", accountId);
        rowObj.set("IPADDRESS", hostName);
        rowObj.set("USERAGENT", userAgent);
        rowObj.set("IS_CAPTCHA_AUTH_ENABLED", isCaptchaAuthEnabled);
        dObj.addRow(rowObj);
      }
      // The same update call persists either the changed row or the added one.
      DataAccessUtil.getInstance().update(dObj);
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while enabling /disabling captcha authentication", e);//No I18N
    }
  }

  /**
   * Answers from LockedAccountDetails, not from counts: true when a row for the account,
   * restricted to this IP in per-IP mode, has IS_CAPTCHA_AUTH_ENABLED true. Without any bad-login
   * row it returns false at once; otherwise the account id comes from the first such row. Errors
   * read as false.
   */
  public boolean isCaptchaAuthEnabled(HttpServletRequest request, DataObject accountDO) {
    try {
      if (!accountDO.containsTable("AaaAccBadLoginStatus")) {
        return false;
      }
      Long accountId = (Long) accountDO.getFirstRow("AaaAccBadLoginStatus").get("ACCOUNT_ID");
      String hostName = SecurityUtil.getClientIP(request);// hostname added while calling login. 
      hostName = hostName == null ? "unknwon" : hostName;
      SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
      query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));

      Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
      if (!isAccountLockUserBased()) {
        cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), hostName, QueryConstants.EQUAL);
      }
      cri = cri.and(Column.getColumn("LockedAccountDetails", "IS_CAPTCHA_AUTH_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
      query.setCriteria(cri);
      DataObject dObj = DataAccessUtil.getInstance().get(query);
      if (!dObj.containsTable("LockedAccountDetails")) {
        return false;
      }
      else {
        return true;
      }
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while checking whether captcha authentication is enabled", e);//No I18N
    }
    return false;
  }

  /**
   * Wraps any handler failure, including an unsupported callback, in a LoginException whose cause
   * chain holds the original exception.
   */
  protected void sendOutput(int type, String message, CallbackHandler handler) throws LoginException {
    TextOutputCallback toc = new TextOutputCallback(type, message);
    Callback[] c = new Callback[]{toc};
    try {
      handler.handle(c);
    }
    catch (Exception e) {
      LoginException le = new LoginException("Could sent login result via callbacks");
      le.initCause(new Throwable(e));
      throw le;
    }
  }

  /**
   * Handles a failed attempt. It returns true only when captcha was already on for the account or
   * a later multi-factor step failed, and false otherwise. Failures flagged as a concurrent login
   * or an over-long login name return false before anything is counted or audited.
   */
  public boolean abort(HttpServletRequest request, DataObject accountDO, String loginName, String service) throws LoginException {
    logger.log(Level.FINE, "#####LoginUtil abort calling : loginName {0}", SecurityUtil.getInstance().getMaskedContent(loginName));
    if ((request.getAttribute("error_message_for_concurrent_login") != null) || (request.getAttribute("login_name_max_length_exceed") != null)) {
      return false;
    }
    HttpSession session = request.getSession();
    TreeMap<Long, JSONObject> multiFactorAuth = (TreeMap<Long, JSONObject>) session.getAttribute("MULTI_FACTOR_AUTH");
    if (multiFactorAuth != null) {
      Long currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
      // From the second factor on, no counter or audit record is written. The login time goes
      // through the success path and true is returned.
      if (currentAuthFactor > 1l) {
        updateLoginDateForUser(request, accountDO, Boolean.TRUE);
        return true;
      }
    }
    try {
      if (!accountDO.containsTable("AaaAccount")) { //add bad login count for invalid user
        updateBadLoginCountForInvalidUser(request, loginName);
      }
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while updating badlogin count of invalid user", e);//No I18N
      LoginException le = new LoginException("Could not update the bad login count for the invalid user ::: loginname : " + loginName);
      le.initCause(e);
      throw le;
    }
    boolean result = false;
    // An empty DataObject ends here with false, with no audit and no captcha.
    if (!accountDO.isEmpty()) {//add bad login for user exist
      String hostName = SecurityUtil.getClientIP(request);// hostname added while calling login. 
      hostName = hostName == null ? "unknwon" : hostName;
      boolean isCaptchaAuthEnabled = isCaptchaAuthEnabled(request, accountDO); // here failed login attempt in captcha authentication is not audited & Captcha is validated.
      // With captcha on, the attempt is neither audited nor counted. The counter moves again only
      // after a correct captcha answer turns captcha off in checkIfAnyBadLogin.
      if (!isCaptchaAuthEnabled) {
        try {
          java.util.Properties conditions = new Properties();//to getaudit data
          conditions.put("request", request); //For adding additional details in auditdata //No I18N
          service = service == null ? "System" : service;
          DataObject auditRecord = AuthUtil.constructAuditRecordDO(loginName, service, hostName, "FAILED", "LOGIN", conditions);// here for any service failed badlogin is audited.//No I18N
          AuthUtil.createAuditRecord(auditRecord, null);
          Row accProfileRow = accountDO.getFirstRow("AaaAccAdminProfile");
          int allBadLogin = (Integer) accProfileRow.get("ALLOWED_BADLOGIN");//No I18N
          // ALLOWED_BADLOGIN -1 means no limit. The host's row is stamped with NUMOF_BADLOGIN -1
          // and the current time, so a last failed time still exists, but nothing is counted or
          // locked.
          if (allBadLogin != -1) {
            updateBadLoginCount(accountDO, hostName, request);
          }
          else {
            Long accountID = accountDO.getRow("AaaAccount").getLong("ACCOUNT_ID");//No I18N
            Row rowObj = null;
            Criteria cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
            // In per-IP mode without a lock only this host's row is fetched; otherwise all of the
            // account's rows are.
            if (!isAccountLockUserBased() && !isUserAccountLocked(accountID, hostName)) {
              cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"), hostName, QueryConstants.EQUAL);
            }
            DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get("AaaAccBadLoginStatus", cri);//No I18N
            if (dObject.containsTable("AaaAccBadLoginStatus")) {
              rowObj = dObject.getFirstRow("AaaAccBadLoginStatus");
              if (isAccountLockUserBased() && isUserAccountLocked(accountID, hostName)) {
                dObject.sortRows("AaaAccBadLoginStatus", new SortColumn[]{new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false)});
                rowObj = accountDO.getFirstRow("AaaAccBadLoginStatus");
              }
              // -1 marks a row written while the limit was disabled; updateBadLoginCount reads it
              // back as 0 once a limit is set.
              rowObj.set("NUMOF_BADLOGIN", -1);
              rowObj.set("UPDATEDTIME", System.currentTimeMillis());
              dObject.updateRow(rowObj);
            }
            else {
              rowObj = getNewBadLoginRow(accountID, hostName);
              rowObj.set("NUMOF_BADLOGIN", -1);
              dObject.addRow(rowObj);
            }
            // Adding the row ensures accountDO holds a bad-login row for the failed-time read in
            // updateLoginDateForUser, even if it had none before.
            accountDO.addRow(rowObj);//No I18N
            ResourcesUtil.getInstance().getPersistenceLite().update(dObject);
          }
        }
        catch (Exception e) {
          LoginException le = new LoginException("Could not create audit record");
          le.initCause(e);
          throw le;
        }
      }
      else {
        result = true;
      }
      logger.log(Level.INFO, "#####LoginUtil abort calling : result {0}", result);
      try {
        // Checked again because updateBadLoginCount may have just switched captcha on for the next
        // attempt.
        if (isCaptchaAuthEnabled(request, accountDO)) { // captcha is enabled
          // Integer.toHexString gives 1 to 8 lowercase hex digits, and a negative int always gives
          // 8. Draws repeat until the text has at least six digits, then the first six are kept,
          // e.g. 3fa2c19e becomes 3fa2c1.
          String captchaText = Integer.toHexString(new SecureRandom().nextInt());
          while (captchaText.length() < 6) {
            captchaText = Integer.toHexString(new SecureRandom().nextInt());
          }
          captchaText = captchaText.substring(0, 6);
          String captchaImage = new CaptchaGenerator().getCaptchaImage(captchaText);
          if (captchaImage != null) {
            request.setAttribute("captcha_image", captchaImage);
            // Keyed by the USER_ID string, the same key checkIfAnyBadLogin validates against.
            addCaptchaTextInCache(request, captchaText, (accountDO.getFirstRow("AaaUser").getLong("USER_ID")).toString());
          }
          else {
            // Without an image the text is not cached, so no answer for this round can match.
            logger.log(Level.INFO, "#####captcha text : {0}, #####captcha image : {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(captchaText), captchaImage});
          }
        }
        else {
          logger.log(Level.INFO, "#####Enable captcha authentication : {0}", isCaptchaAuthEnabled);
        }
      }
      catch (Exception re) {
        // Any failure while producing the captcha becomes a LoginException that carries only the
        // message.
        String message = formatLogMsg("RemoteException occurred {0}", new Object[]{re.getMessage()});
        throw new LoginException(message);
      }
      // Records the failed time, read from the first bad-login row, for the last-login
      // notification.
      updateLoginDateForUser(request, accountDO, Boolean.FALSE);
    }
    return result;
  }

  /**
   * Advances the bad-login state of a known account after a failed attempt. Example in per-IP mode
   * with ALLOWED_BADLOGIN 5: a stored count of 3 becomes 4 and captcha is switched on because 3 =
   * 5 - 2; a stored 4 becomes 5 and locks the IP. While a lock is inside its window only
   * timestamps move. Exceptions are logged and never rethrown.
   */
  private void updateBadLoginCount(DataObject accountDO, String hostName, HttpServletRequest request) throws Exception {
    try {
      int attemptsMade = -1;
      int allowedBadLogin = (Integer) accountDO.getFirstRow("AaaAccAdminProfile").get("ALLOWED_BADLOGIN");
      Long accountId = (Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
      Row accBadLoginStatusRow;
      Boolean isUserAccountLocked = isUserAccountLocked(accountId, hostName);
      boolean isAccountLockUserBased = isAccountLockUserBased();
      // In user mode with a lock flagged, the most recent row from any host is used, as in
      // checkIfAnyBadLogin.
      if (isAccountLockUserBased && isUserAccountLocked) {
        accountDO.sortRows("AaaAccBadLoginStatus", new SortColumn[]{new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false)});
        accBadLoginStatusRow = accountDO.getFirstRow("AaaAccBadLoginStatus");
      }
      else {
        accBadLoginStatusRow = accountDO.getRow("AaaAccBadLoginStatus", new Criteria(Column.getColumn("AaaAccBadLoginStatus", "HOST"), hostName, QueryConstants.EQUAL));
      }
      int updateInterval = (Integer) accountDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL");
      int totalBadLoginCount = -1;
      if (isAccountLockUserBased) {
        // The total is taken before any row for this attempt exists and is clamped to the limit,
        // so it counts earlier failures only.
        totalBadLoginCount = getTotalBadLoginCount(accountId, accountDO);
        if (totalBadLoginCount >= allowedBadLogin) {
          totalBadLoginCount = allowedBadLogin;
        }
      }
      // First failure from this host: the new row already holds count 1 for this attempt.
      if (accBadLoginStatusRow == null) {
        accBadLoginStatusRow = getNewBadLoginRow(accountId, hostName);
        accountDO.addRow(accBadLoginStatusRow);
        if (isAccountLockUserBased) {
          // Example with limit 5: other hosts total 4, so this attempt is the fifth and locks the
          // account; a total of 3 only enables captcha.
          if (totalBadLoginCount == (allowedBadLogin - 1)) {
            lockAccount(request, accountId);
            request.setAttribute("account_locked", "true");
            sendNotificationForAccountLocked(request, accountId, accountDO);
          }
          else if (totalBadLoginCount == (allowedBadLogin - 2)) {
            enableCaptchaAuthentication(request, accountId);
          }
        }
        // Stores the new row together with the account DataObject.
        accountDO = ResourcesUtil.getInstance().getPersistenceLite().update(accountDO);
      }
      else {
        // Inside a lock window nothing is counted; see the else branch at the end.
        if (!isUserAccountLocked(accountId, hostName, updateInterval)) {
          attemptsMade = (Integer) accBadLoginStatusRow.get("NUMOF_BADLOGIN");
          if (allowedBadLogin > 0 && attemptsMade == -1) {
            attemptsMade = 0; // -1 is stored while the bad login limit is disabled.
          }
          if (!isAccountLockUserBased) {
            if (attemptsMade >= allowedBadLogin) {
              attemptsMade = allowedBadLogin;
            }
            // In per-IP mode the decisions below use this host's clamped count as the total.
            totalBadLoginCount = attemptsMade;
          }
          // In user mode, when a lock flag exists but this host is still below the limit, the
          // host's own count replaces the summed total.
          if(attemptsMade < allowedBadLogin && isUserAccountLocked) {
            totalBadLoginCount = attemptsMade;
          }
          // This attempt reaches the limit: the count and time are stored first, then the lock is
          // flagged.
          if (totalBadLoginCount == (allowedBadLogin - 1)) {
//          Here updateBadLoginCount is incremented by 1 as the account is locked for user based lockaccount
            accBadLoginStatusRow.set("NUMOF_BADLOGIN", new Integer(attemptsMade + 1));
            accBadLoginStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis())); //No I18N
            accountDO.updateRow(accBadLoginStatusRow);
            accountDO = ResourcesUtil.getInstance().getPersistenceLite().update(accountDO);
            lockAccount(request, accountId);
            request.setAttribute("account_locked", "true");
            isUserAccountLocked = true;
          }
          else {
            if(!isUserAccountLocked(accountId, hostName, updateInterval)){
              // Below the limit the count rises by one. At two below the limit, captcha is also
              // enabled for the next attempt.
              if (totalBadLoginCount != allowedBadLogin) {
                if (totalBadLoginCount == (allowedBadLogin - 2)) {
                  enableCaptchaAuthentication(request, accountId);
                }
                accBadLoginStatusRow.set("NUMOF_BADLOGIN", new Integer(attemptsMade + 1));
              }
              else {
                // Already at the limit, e.g. after an expired lock: the count stays as it is and
                // the lock is set again.
                lockAccount(request, accountId);
                request.setAttribute("account_locked", "true");
                isUserAccountLocked = true;
              }
            }
            // Stores the changed count together with the new UPDATEDTIME.
            updateTimeInBadLogin(accountDO, accBadLoginStatusRow, isUserAccountLocked, allowedBadLogin, hostName);
          }
          // Technicians are notified only when a step above set account_locked; the new-row branch
          // sends its own notification.
          if("true".equals(request.getAttribute("account_locked"))){
            sendNotificationForAccountLocked(request, accountId, accountDO);
          }
        }
        else {
          // Locked and inside the window: refreshing UPDATEDTIME moves the window's end forward,
          // so each further failure extends the lock.
          updateTimeInBadLogin(accountDO, accBadLoginStatusRow, isUserAccountLocked, allowedBadLogin, hostName);
        }
      }
    }
    catch (DataAccessException dae) {
      logger.log(Level.SEVERE, "DataAccessException occurred when processing to update badlogin count :", dae);//No I18N
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred when processing to update badlogin count :", e);//No I18N
    }
  }

  /**
   * Resets bad-login counters to 0 (the rows are kept), deletes the matching account-locked
   * notifications and deletes LockedAccountDetails rows. With user mode and canUnlockAccont true
   * this covers every host of the account; otherwise only the row and lock of ipaddress. Without
   * bad-login rows it does nothing, and errors are logged.
   */
  private void removeBadLoginStatusIfPresent(DataObject accountDO, String ipaddress, Boolean canUnlockAccont) {
    try {
      if (accountDO.containsTable("AaaAccBadLoginStatus")) {
        // To remove an entry in AaaAccBadLoginStatus Table if found for this IP/host
        Boolean isUserBasedLock = isAccountLockUserBased();
        Row badLoginRow;
        if (isUserBasedLock && canUnlockAccont) {
          accountDO.sortRows("AaaAccBadLoginStatus", new SortColumn[]{new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false)});
          //If the user logged in successfully even after crossing the allowed bad login attempt,the bad login count will be reset by considering the last logged in ip.
          badLoginRow = accountDO.getFirstRow("AaaAccBadLoginStatus");
        }
        else {
          badLoginRow = accountDO.getRow("AaaAccBadLoginStatus", new Criteria(Column.getColumn("AaaAccBadLoginStatus", "HOST"), ipaddress, QueryConstants.EQUAL));
        }
        if (badLoginRow != null) {
          Long accountId = (Long) badLoginRow.get("ACCOUNT_ID");
          if (isUserBasedLock && canUnlockAccont) {
            Iterator it = accountDO.getRows("AaaAccBadLoginStatus");
            while (it.hasNext()) {
              badLoginRow = (Row) it.next();
              badLoginRow.set("NUMOF_BADLOGIN", 0l);//Set numof_badlogin as 0
              accountDO.updateRow(badLoginRow);
            }
            // With a null IP in user mode, getAccountLockIds returns the ids of rows flagged
            // locked, or null when there are none.
            ArrayList<Long> accIds = getAccountLockIds(accountId, null);
            if (accIds != null) {
              // Notifications are matched by MODULEID, which updateTechnicianNotification fills
              // with the lock id.
              DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), accIds.toArray(), QueryConstants.IN));
              //Since user based account locking is considered, all the locked notification should be deleted when user login with valid credentials
            }
          }
          else {
            badLoginRow.set("NUMOF_BADLOGIN", 0l);//Set numof_badlogin as 0
            accountDO.updateRow(badLoginRow);
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), getAccountLockId(accountId, ipaddress), QueryConstants.EQUAL));
            //if user tries to login with correct credentials once badlogin attempted , the dynamic notification of account locked notification should be deleted as account is unlocked in this case
          }
          ResourcesUtil.getInstance().getPersistenceLite().update(accountDO);
          Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
          // Lock rows are deleted for the whole account only in user mode with canUnlockAccont.
          // Otherwise only the rows for ipaddress go, including rows that hold only captcha state.
          if(!isUserBasedLock || !canUnlockAccont){
            cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), ipaddress, QueryConstants.EQUAL);
          }
          DataAccessUtil.getInstance().delete(cri);
        }
      }
    }
    catch (Exception dae) {
      logger.log(Level.SEVERE, "Exception occurred when trying to remove table AaaAccBadLoginStatus from DO", dae);//No I18N
    }
  }

  /**
   * Handles a successful login: clears this host's counter and lock, records the success time and
   * drops the login CSRF token. A missing client IP falls back to AuthUtil.getLocalHostName(). Any
   * failure becomes a RuntimeException.
   */
  public boolean commit(DataObject accountDO, HttpServletRequest request, Subject subject) throws LoginException {
    try {
      String hostName = SecurityUtil.getClientIP(request);// hostname added while calling login. 
      if (hostName == null) {
        hostName = AuthUtil.getLocalHostName();
      }
      // FALSE limits the reset to this host even in user mode; other hosts' counts remain.
      removeBadLoginStatusIfPresent(accountDO, hostName, Boolean.FALSE);
      updateLoginDateForUser(request, accountDO, Boolean.TRUE);
      // Once removed, the token cannot pass validateLoginPageCSRF again until a new one is put in
      // the session.
      request.getSession(false).removeAttribute("sdplogincsrfparam");
      return true;
    }
    catch (Exception e) {
      throw new RuntimeException("Unable to Commit : SDRelationalLoginModule", e);

    }
  }

  /**
   * Notifies the technicians listed in NotifyLockedAccountTo that an account was locked. They get
   * a technician-space entry when TECHNICIAN_SPACE_NOTIFICATION is true and one shared mail when
   * EMAIL_NOTIFICATION is true; unset settings count as false. Nothing is sent without an AaaUser
   * row or listed technicians, and all errors are logged.
   */
  private void sendNotificationForAccountLocked(HttpServletRequest request, Long accountId, DataObject accountDO) throws Exception {
    try {
      if (accountDO.containsTable("AaaUser")) {
        SDResourceBundle bnd = new SDResourceBundle(request);
        boolean isEmailNotify = Boolean.FALSE;
        boolean isTechSpaceNotify = Boolean.FALSE;
        Long userId = (Long) accountDO.getFirstRow("AaaUser").get("USER_ID");
        String hostName = SecurityUtil.getClientIP(request);
        hostName = hostName == null ? "unknwon" : hostName;
        // Lock id of this client's lock row. It may be null when no such row exists, and the link
        // then carries no lockid.
        Long lockId = getAccountLockId(accountId, hostName);
        String userName = (String) accountDO.getFirstRow("AaaUser").get("FIRST_NAME");
        String emailNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("EMAIL_NOTIFICATION", "SECURITY_SETTINGS");
        if (emailNotify != null) {
          isEmailNotify = Boolean.valueOf(emailNotify);
        }
        String techSpaceNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_SPACE_NOTIFICATION", "SECURITY_SETTINGS");
        if (techSpaceNotify != null) {
          isTechSpaceNotify = Boolean.valueOf(techSpaceNotify);
        }
        JSONArray notifyTechnicians = getNotifyTechniciansDetails();
        Map<Long, Long> techNotifyList = null;
        Long techId = null;
        String emailId = null;
        String emailIds = null;
        if (notifyTechnicians.length() > 0) {
          JSONObject technician = null;
          for (int i = 0; i < notifyTechnicians.length(); i++) {
            technician = notifyTechnicians.getJSONObject(i);
            techId = technician.getLong("id");
            emailId = technician.getString("email_id");
            if (isTechSpaceNotify) {
              if (techNotifyList == null) {
                techNotifyList = new HashMap<Long, Long>();//MAP<TECHNICIANID,LOCKID>
              }
              techNotifyList.put(techId, lockId);
            }
            // Addresses equal to the localized no-email text, which getNotifyTechniciansDetails
            // puts in for missing emails, are skipped. The rest are joined with commas, so two
            // technicians give one string with one comma.
            if (isEmailNotify && emailId != null && !"".equals(emailId) && !emailId.equals(bnd.getString("sdp.common.no.email"))) {//No I18N
              if (emailIds == null) {
                emailIds = emailId;
              }
              else {
                emailIds = emailIds + "," + emailId;
              }
            }
          }
          if (techNotifyList != null && techNotifyList.size() > 0) {
            updateTechnicianNotification(techNotifyList);
          }
          if (emailIds != null) {
            try {
              String subject = bnd.getString("spd.admin.account.locked.mail.notification.subject", new Object[]{userName});
              String url = constructUrl(userId, lockId);
              // The user name and host are HTML-encoded because the body is sent as text/html.
              String description = bnd.getString("spd.admin.account.locked.mail.notification.description", new Object[]{XSSEncoder.getInstance().encodeHTML(userName), XSSEncoder.getInstance().encodeHTML(hostName), url});
              String messageId = NotificationFactory.getInstance().sendMailNotification(emailIds, subject, description, null, "text/html; charset=utf-8");//No I18N
              // The mail is recorded in the notification table only when the sender returned a
              // message id.
              if (messageId != null) {
                NotificationFactory.getInstance().populateNotificationTable(null, userId, subject, description, null, messageId);
              }
            }
            catch (Exception e) {
              logger.log(Level.SEVERE, "Exception occurred while sendNotificationForAccountLocked", e);//No I18N
            }
          }
        }
      }
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while sendNotificationForAccountLocked", e);//No I18N
    }
  }

  private String constructUrl(Long userId, Long lockId) throws Exception {
    String URL = "";
    try {
      URL = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl().concat("/jsp/lockeduserdetails.jsp"); //No I18N
      if (lockId != null) {
        URL = URL.concat("?lockid=").concat(lockId.toString());
      }
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while constructing url", e);//No I18N
    }
    return URL;
  }

  /**
   * Adds one DynamicNotifications row per technician, each pointing at the lock id through
   * MODULEID, plus a UserNotifications row linking it to that technician. All rows are stored in
   * one add call, and the user-notification cache is then refreshed from the same DataObject.
   */
  private void updateTechnicianNotification(Map<Long, Long> techNotifyList) {
    try {
      DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
      Row dynamicNotificationRow = null;
      Row userNotificationRow = null;
      for (Long techId : techNotifyList.keySet()) {
        dynamicNotificationRow = new Row("DynamicNotifications");
        dynamicNotificationRow.set("MODULE", "security");//No I18N
        dynamicNotificationRow.set("MODULEID", techNotifyList.get(techId));//No I18N
        dynamicNotificationRow.set("NOTIFY_TYPE", "account-locked");//No I18N
        dynamicNotificationRow.set("NOTIFY_TIME", System.currentTimeMillis());//No I18N
        dynamicNotificationRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());//No I18N
        dObject.addRow(dynamicNotificationRow);
        userNotificationRow = new Row("UserNotifications");
        // The link uses the DYNAMICNOTIFICATIONID value held by the row just built, before
        // anything is stored.
        userNotificationRow.set("DYNAMICNOTIFICATIONID", dynamicNotificationRow.get("DYNAMICNOTIFICATIONID"));
        userNotificationRow.set("USERID", techId);
        dObject.addRow(userNotificationRow);
      }
      DataAccessUtil.getInstance().add(dObject);
      NotificationOperationHandler.getInstance().updateUserNotificationsCache(dObject);
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while updating technician notification", e);//No I18N
    }
  }

  /**
   * First lock id for the account and IP, or null when none exists or the lookup failed.
   */
  private Long getAccountLockId(Long accountId, String ipaddress) {
    ArrayList<Long> lockIds = getAccountLockIds(accountId, ipaddress);
    if (lockIds == null) {
      return null;
    }
    return lockIds.get(0);
  }

  /**
   * Wraps every parameter with its index before formatting, e.g. params [x, y] turn {0} and {1}
   * into {0:x} and {1:y}. The caller's array is changed in place.
   */
  public static String formatLogMsg(String logStr, Object[] params) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < params.length; i++) {
      params[i] = "{" + i + ":" + params[i] + "}";
    }
    return MessageFormat.format(logStr, params);
  }

  /**
   * Reads IS_ACCOUNT_LOCK_USER_BASED; any value other than "true", in any letter case, means
   * per-IP locking. A missing setting is inserted as false, so only the first call writes. Errors
   * from the config read or the insert propagate to the caller.
   */
  public Boolean isAccountLockUserBased() throws Exception {
    String isUserBasedLock = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ACCOUNT_LOCK_USER_BASED", "SECURITY_SETTINGS");
    if (isUserBasedLock == null) {
      Row row = new Row("GlobalConfig");
      row.set("CATEGORY", "SECURITY_SETTINGS");
      row.set("PARAMETER", "IS_ACCOUNT_LOCK_USER_BASED");
      row.set("PARAMVALUE", "false");
      row.set("DESCRIPTION", "This is to configure whether the account lock should be based on user or ip");
      DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
      dobj.addRow(row);
      ResourcesUtil.getInstance().add(dobj);
      return Boolean.FALSE;
    }
    return Boolean.valueOf(isUserBasedLock);
  }

  /**
   * Collects LOCK_ID from the account's rows: in user mode with a null IP, those flagged locked;
   * otherwise those with the given IPADDRESS. Returns null, never an empty list, when nothing
   * matches or an error occurs.
   */
  private ArrayList<Long> getAccountLockIds(Long accountId, String ipaddress) {
    ArrayList<Long> lockIds = null;
    try {
      Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
      if (isAccountLockUserBased() && ipaddress == null) {
        cri = cri.and(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
      }
      else {
        cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"), ipaddress, QueryConstants.EQUAL);
      }
      DataObject dObject = DataAccessUtil.getInstance().get("LockedAccountDetails", cri);
      if (dObject.containsTable("LockedAccountDetails")) {
        lockIds = new ArrayList<Long>();
        Iterator<Row> rows = dObject.getRows("LockedAccountDetails");
        while (rows.hasNext()) {
          Row row = rows.next();
          lockIds.add((Long) row.get("LOCK_ID"));
        }
      }
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while getAccountLockIds", e);//No I18N
    }
    return lockIds;
  }

  /**
   * Stamps the current time on bad-login rows and stores accountDO. In user mode with a lock, it
   * refreshes every host listed in a locked LockedAccountDetails row plus hostName, except the
   * host of accBadLoginStatusRow. Otherwise only accBadLoginStatusRow is refreshed.
   */
  private void updateTimeInBadLogin(DataObject accountDO, Row accBadLoginStatusRow, Boolean isAccountLocked, int allowedBadLogin, String hostName) throws Exception {
    Long failedTime = new Long(System.currentTimeMillis());//No I18N
    if (isAccountLockUserBased() && isAccountLocked) {
      // When user based account lock is active UPDATETIME of all the BadLogin Rows for the Locked Ip should be updated.
      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
      sql.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
      sql.addSelectColumn(Column.getColumn("LockedAccountDetails", "IPADDRESS"));
      Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "IS_ACCOUNT_LOCKED"), Boolean.TRUE, QueryConstants.EQUAL);
      sql.setCriteria(cri);
      DataObject lockedAccountDO = DataAccessUtil.getInstance().get(sql);
      ArrayList<String> lockedHostNames = new ArrayList<String>();
      Iterator<Row> it = lockedAccountDO.getRows("LockedAccountDetails");
      while (it.hasNext()) {
        lockedHostNames.add((String) it.next().get("IPADDRESS"));
      }
      if (!lockedHostNames.contains(hostName)) {
        // If User account is locked due to single IP
        lockedHostNames.add(hostName);
      }
      cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "HOST"), lockedHostNames.toArray(), QueryConstants.IN);
      cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"), accBadLoginStatusRow.get("HOST"), QueryConstants.NOT_EQUAL);
      it = accountDO.getRows("AaaAccBadLoginStatus", cri);
      while (it.hasNext()) {
        Row lockedIpBadLoginRow = it.next();
        lockedIpBadLoginRow.set("UPDATEDTIME", failedTime);
        accountDO.updateRow(lockedIpBadLoginRow);
      }
    }
    else {
      accBadLoginStatusRow.set("UPDATEDTIME", failedTime);
      accountDO.updateRow(accBadLoginStatusRow);
    }
    // Reassigning the parameter does not reach the caller, which keeps its own reference.
    accountDO = ResourcesUtil.getInstance().getPersistenceLite().update(accountDO);
  }

  /**
   * Sums NUMOF_BADLOGIN over all bad-login rows in the DataObject, e.g. rows 2, 1 and 0 give 3.
   * Rows stored as -1 while no limit was set lower the sum, and no rows give 0.
   */
  private int getTotalBadLoginCount(Long accountId, DataObject accountDO) throws DataAccessException {
    int count = 0;
    Iterator<Row> it = accountDO.getRows("AaaAccBadLoginStatus");
    while (it.hasNext()) {
      Row row = it.next();
      count += (Integer) row.get("NUMOF_BADLOGIN");
    }
    return count;
  }

  /**
   * Locks the account for the host of badLoginRow. It updates the LockedAccountDetails row with
   * that IPADDRESS, or adds one under the current client IP, and clears the captcha flag. It then
   * stores the rows, marks the request and notifies technicians, returning TRUE, or FALSE after
   * logging any error.
   */
  private Boolean addAccountLockIfNotExists(Long accountId, DataObject accountDO, Row badLoginRow, HttpServletRequest request) {
    try {
      String hostName = SecurityUtil.getClientIP(request);
      Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
      DataObject dObj = DataAccessUtil.getInstance().get("LockedAccountDetails", cri);
      cri = new Criteria(Column.getColumn("LockedAccountDetails", "IPADDRESS"), badLoginRow.get("HOST"), QueryConstants.EQUAL);
      Row row = dObj.getRow("LockedAccountDetails", cri);
      if (row == null) {
        row = new Row("LockedAccountDetails");
        row.set("ACCOUNT_ID", accountId);
        row.set("IPADDRESS", hostName);
        row.set("IS_ACCOUNT_LOCKED", Boolean.TRUE);
        row.set("USERAGENT", new RememberMeUtil().getUserAgent(request.getHeader("User-Agent")));
        dObj.addRow(row);
      }
      else {
        row.set("IS_ACCOUNT_LOCKED", Boolean.TRUE);
        dObj.updateRow(row);
      }
      // The OR criteria also clear the captcha flag on the account's other rows, not only on the
      // locked one.
      cri = cri.or(Column.getColumn("LockedAccountDetails", "IS_CAPTCHA_AUTH_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
      Iterator<Row> it = dObj.getRows("LockedAccountDetails", cri);
      while (it.hasNext()) {
        row = it.next();
        row.set("IS_CAPTCHA_AUTH_ENABLED", Boolean.FALSE);
        dObj.updateRow(row);
      }
      dObj = DataAccessUtil.getInstance().update(dObj);
      request.setAttribute("account_locked", true);
      sendNotificationForAccountLocked(request, accountId, accountDO);
      return Boolean.TRUE;
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while addAccountLockIfNotExists", e);//No I18N
    }
    return Boolean.FALSE;
  }

  /**
   * Builds, without storing, a bad-login row that counts the current failure as 1 at the current
   * time.
   */
  private Row getNewBadLoginRow(Long accountId, String hostName) {
    Row badLoginRow = new Row("AaaAccBadLoginStatus"); //No I18N
    badLoginRow.set("ACCOUNT_ID", accountId); //No I18N
    badLoginRow.set("HOST", hostName); //No I18N
    badLoginRow.set("NUMOF_BADLOGIN", 1); //No I18N
    badLoginRow.set("UPDATEDTIME", new Long(System.currentTimeMillis())); //No I18N
    return badLoginRow;
  }

  /**
   * Builds [{id, name, email_id}] for each technician in NotifyLockedAccountTo that has an AaaUser
   * row; an empty or missing email becomes the localized no-email text. Returns an empty array on
   * error or when any of the three tables is absent from the result.
   */
  public JSONArray getNotifyTechniciansDetails() throws Exception {
    JSONArray notifyTechnicians = new JSONArray();
    try {
      // The bundle is resolved for the current user's id, which gives the no-email text in that
      // user's locale.
      SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
      SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("NotifyLockedAccountTo"));
      sqImpl.addSelectColumn(Column.getColumn("NotifyLockedAccountTo", "TECHNICIANID"));
      sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
      sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
      sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
      sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
      sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
      sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

      sqImpl.addJoin(new Join("NotifyLockedAccountTo", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, 1));
      sqImpl.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
      sqImpl.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));

      DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
      // All three tables must be present, so if no listed technician has contact info, nobody is
      // notified.
      if (dObject.containsTable("NotifyLockedAccountTo") && dObject.containsTable("AaaUserContactInfo") && dObject.containsTable("AaaContactInfo") ) {
        JSONObject technician = null;
        Row rowObj = null;
        Criteria cri = null;
        Long userId = null;
        Long contactInfoID = null;
        String emailID = null;
        Iterator itr = dObject.getRows("NotifyLockedAccountTo");
        while (itr.hasNext()) {
          technician = new JSONObject();
          rowObj = (Row) itr.next();
          userId = (Long) rowObj.get("TECHNICIANID");
          technician.put("id", userId);
          cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
          rowObj = dObject.getRow("AaaUser", cri);
          if (rowObj != null) {
            technician.put("name", (String)rowObj.get("FIRST_NAME"));
            cri = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL);
            rowObj = dObject.getRow("AaaUserContactInfo", cri);
            if (rowObj != null) {
              contactInfoID = (Long)rowObj.get("CONTACTINFO_ID");
              cri = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoID, QueryConstants.EQUAL);
              rowObj = dObject.getRow("AaaContactInfo",cri);
              if (rowObj != null) {
                emailID = (String)rowObj.get("EMAILID");
                if (emailID == null || "".equals(emailID)) {
                  emailID = bnd.getString("sdp.common.no.email");//No I18N
                }
              }
            }
            technician.put("email_id", emailID);
            notifyTechnicians.put(technician);
          }
        }
      }
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while getNotifyTechniciansDetails", e);//No I18N
    }
    return notifyTechnicians;
  }

  /**
   * Returns true, with error_message_for_concurrent_login set, when concurrent login is disabled
   * and the user already has a session from a different client IP; a session from the same IP is
   * allowed. For SAML the markers go into the session and the saml attribute is removed.
   */
  public boolean isUserAlreadyLogin(HttpServletRequest request, Long userId, Boolean isSaml) throws Exception {
    Boolean isConcurrentLoginDisabled = false;
    // parseBoolean treats a missing setting as false.
    isConcurrentLoginDisabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_CONCURRENT_LOGIN", "SECURITY_SETTINGS"));
    if ((userId != null && isConcurrentLoginDisabled != null && isConcurrentLoginDisabled) && (UserDTO.getLoggedInUserSessionDetails().keySet().contains(userId)) && !(UserDTO.getLoggedInUserIPDetails().get(userId)).equals(SecurityUtil.getClientIP(request))) {
      if (isSaml) {
        request.getSession().setAttribute("error_message_for_concurrent_login", "true");
        request.getSession(false).removeAttribute("saml");
        request.getSession(false).setAttribute("login_status", "failed");
      }
      else {
        request.setAttribute("error_message_for_concurrent_login", "true");
      }
      return true;
    }
    return false;
  }

  /**
   * After a successful login while concurrent login is disabled, puts a UserDTO holding the client
   * IP into the session as UserContext. Mobile app requests and failed results are skipped.
   */
  public void AddUserToConcurrentLoginCheckMap(HttpServletRequest request, Long userId, boolean result) {
    if(AuthenticationUtil.isRequestFromMobileApp(request)){
      return;
    }
    Boolean isConcurrentLoginDisabled = false;
    try {
      isConcurrentLoginDisabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_CONCURRENT_LOGIN", "SECURITY_SETTINGS"));
      if (isConcurrentLoginDisabled && result && userId != null) {
        UserDTO userdto = new UserDTO(userId, SecurityUtil.getClientIP(request));
        request.getSession().setAttribute("UserContext", userdto);
      }
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Exception occurred while addUserToConcurrentLoginCheckMap", e);//No I18N
    }
  }

  /**
   * When NOTIFY_LAST_LOGIN_DETAILS is true (default false), finds the login time, caches it
   * through MDHUsers and sends a last-login message. Success uses the newest AaaAccSession
   * OPENTIME; failure uses UPDATEDTIME of the first bad-login row in accountDO. Errors are logged.
   */
  private void updateLoginDateForUser(HttpServletRequest request, DataObject accountDO, boolean isSuccessTime) {
    try {
      if (Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFY_LAST_LOGIN_DETAILS", "SECURITY_SETTINGS", "false"))) //No I18N
      {
        Long userID = accountDO.getFirstRow("AaaUser").getLong("USER_ID");//No I18N
        Long loggedInTime = null;
        String hostName = null;
        if (isSuccessTime) {
          hostName = SecurityUtil.getClientIP(request);// hostname added while calling login.
          if (hostName == null) {
            hostName = AuthUtil.getLocalHostName();
          }
          Long accountID = accountDO.getFirstRow("AaaAccount").getLong("ACCOUNT_ID");
          SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaAccSession"));
          sql.addSelectColumn(Column.getColumn("AaaAccSession", "SESSION_ID"));
          sql.addSelectColumn(Column.getColumn("AaaAccSession", "ACCOUNT_ID"));
          sql.addSelectColumn(Column.getColumn("AaaAccSession", "OPENTIME"));
          sql.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
          // Sorting OPENTIME descending puts the newest session first.
          sql.addSortColumn(new SortColumn(Column.getColumn("AaaAccSession", "OPENTIME"), false));
          DataObject dObject = DataAccessUtil.getInstance().get(sql);
          if (dObject.containsTable("AaaAccSession")) {
            loggedInTime = dObject.getFirstRow("AaaAccSession").getLong("OPENTIME");
          }
        }
        else {
          loggedInTime = accountDO.getFirstRow("AaaAccBadLoginStatus").getLong("UPDATEDTIME");
        }
        logger.log(Level.INFO, "updateLoginDateForUser ::: user logged-in time : {0}", loggedInTime);
        if (loggedInTime != null) {
          MDHUsers.getInstance().addLastLoginDetailsIntoCache(userID, loggedInTime, isSuccessTime);

          if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID)) && !RebrandUtil.getInstance().isRebrand()) {//No I18N
            request.getSession().setAttribute("zia_maximize_chat", "true");//No I18N
          }

        }
        // Sessions flagged firstLoginUser get neither the banner flag nor the message.
        if (request.getSession().getAttribute("firstLoginUser") == null) {
          if (isSuccessTime) {
            request.getSession().setAttribute("show_notify_last_login_date", "true");//No I18N
          }
          // hostName stays null on the failure path, so the message then carries only the FAILED
          // time.
          sendLastLoginNotificationForUsers(userID, loggedInTime, isSuccessTime, hostName);
        }
      }
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "LoginUtil : addLoginStatusForUser :: Error while adding logged-in details ::: ", e);
    }
  }

  /**
   * Sends one JSON message to this user alone: SHOW true plus either the SUCCESS time and HOSTNAME
   * or the FAILED time, formatted in the user's date format. Errors are logged.
   */
  private void sendLastLoginNotificationForUsers(Long userID, Long loggedInTime, boolean isSuccessTime, String hostName) {
    try {
      JSONObject lastLoggedInDetails = new JSONObject();
      lastLoggedInDetails.put("SHOW", Boolean.TRUE);//No I18N
      if (isSuccessTime) {
        lastLoggedInDetails.put("SUCCESS", ServiceDeskUtil.getTimeAsString(userID, loggedInTime, "-", ResourcesUtil.getInstance().getUserDateFormat(userID)));//No I18N
        lastLoggedInDetails.put("HOSTNAME", hostName);//No I18N
      }
      else {
        lastLoggedInDetails.put("FAILED", ServiceDeskUtil.getTimeAsString(userID, loggedInTime, "-", ResourcesUtil.getInstance().getUserDateFormat(userID)));
      }
      ArrayList<String> userIDs = new ArrayList<>(Arrays.asList(userID.toString()));
      Message messageObj = new Message(lastLoggedInDetails.toString(), 10000L, userID.toString(), "GeneralNotifications", "notify_last_login_time", userID.toString());//No I18N
      NotificationServlet.sendUserMessage(userIDs, messageObj, null);
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "LoginUtil : sendLastLoginNotificationForUsers :: Error while sending last logged-in notification to users ::: ", e);
    }
  }

  /**
   * True only when encrypt.user.password is set to "true", in any letter case.
   */
  public boolean isPasswordEncryptEnabled() {
    return Boolean.valueOf(PersistenceInitializer.getConfigurationValue("encrypt.user.password"));
  }

  /**
   * Passes only when the session holds a token equal to the sdplogincsrfparam parameter. A missing
   * session token or parameter throws LoginException. Both values are masked before logging.
   */
  protected void validateLoginPageCSRF(HttpServletRequest request) throws LoginException {
    String sessionToken = (String)request.getSession(false).getAttribute("sdplogincsrfparam");
    String paramToken = (String) request.getParameter("sdplogincsrfparam");
    if (sessionToken != null && sessionToken.equals(paramToken)) {
      return;
    }
    logger.log(Level.INFO, "Invalid login CSRF token provided ::: sessionToken : {1}; paramToken : {2};", new Object[]{SecurityUtil.getInstance().getMaskedContent(sessionToken), SecurityUtil.getInstance().getMaskedContent(paramToken)});
    throw new LoginException("Unauthorised access as the CSRF token is missing in request.");
  }

  /**
   * Counts failures for a login name that has no account, entirely in the cache, against
   * ALLOWED_BADLOGIN of admin profile 2; 0 or less turns this off. Example with limit 5 and
   * captcha off: failures 1 to 3 store counts 1 to 3, and the fourth stores 4 and turns captcha
   * on. Wrong answers are then not counted, while a correct one raises the count to 5 and locks.
   * After the interval passes, the next failure starts again at 1.
   */
  private void updateBadLoginCountForInvalidUser(HttpServletRequest request, String loginName) throws Exception {
    logger.log(Level.INFO, "Inside of updateBadLoginCountForInvalidUser method ::: loginName : {0}", SecurityUtil.getInstance().getMaskedContent(loginName));
    DataObject adminProfileDO = DataAccessUtil.getInstance().get("AaaAccAdminProfile", new Criteria(Column.getColumn("AaaAccAdminProfile", "ACCOUNTPROFILE_ID"), 2L, QueryConstants.EQUAL));
    int totalAllowedBadLogin = adminProfileDO.getFirstRow("AaaAccAdminProfile").getInt("ALLOWED_BADLOGIN");
    if (totalAllowedBadLogin > 0) { //check if allowed bad login is set for invalid users
      InvalidUserBadLoginDTO badLoginObj = getBadLoginObj(request, loginName);
      Long updatedTime = null;
      int attemptMade = 1;
      if(badLoginObj != null){
        updatedTime = badLoginObj.getLastFailedLoginTime();
        attemptMade = badLoginObj.getFailedLoginCount();
        boolean isCaptchaAuthEnabled = badLoginObj.isCaptchaAuthEnabled();
        
        // At the limit the name stays locked until getUnlockIntervalTime minutes have passed since
        // the last failure.
        if (totalAllowedBadLogin == attemptMade) {
          int updateInterval = getUnlockIntervalTime();
          Long diffTime = updatedTime + (updateInterval * 60 * 1000);
          if (diffTime < System.currentTimeMillis()) {
            removeBadLoginCountForInvalidUserFromCache(request, loginName);
            attemptMade = 1;
            // Starts over with this failure counted as 1.
            addBadLoginCountForInvalidUserInCache(request, loginName, attemptMade, false);
            return;
          } 
          logger.log(Level.INFO, "INVALID USER ACCOUNT IS LOCKED ::: loginName : {0}", SecurityUtil.getInstance().getMaskedContent(loginName));
          request.setAttribute("account_locked", "true");
          return;
        }
        // While captcha is on the count does not rise; only a correct answer below advances it.
        if (!isCaptchaAuthEnabled && totalAllowedBadLogin > attemptMade) {
          ++attemptMade;
          // Captcha is turned on at one below the limit, e.g. at 4 of 5.
          if (totalAllowedBadLogin - 1 == attemptMade) {
            isCaptchaAuthEnabled = true;
          }
          addBadLoginCountForInvalidUserInCache(request, loginName, attemptMade, isCaptchaAuthEnabled);
        }
        if (isCaptchaAuthEnabled) {
          String captchaTextFromCache = getCaptchaTextFromCache(request, loginName);
          if (captchaTextFromCache != null) {
            // A correct answer advances the count by one and sets account_locked, so with limit 5
            // the name locks at count 5.
            if (validateUserCaptchaText(request, loginName)) {
              ++attemptMade;
              addBadLoginCountForInvalidUserInCache(request, loginName, attemptMade, false);
              logger.log(Level.INFO, "GOING TO LOCK THE USER ACCOUNT ::: loginName : {0}", SecurityUtil.getInstance().getMaskedContent(loginName));
              request.setAttribute("account_locked", "true");
              removeCaptchaTextFromCache(request, loginName);
              return;
            }
            // A wrong answer flags invalid_captcha only if an answer was sent, and a new captcha
            // below replaces the old one.
            if (request.getParameter("captcha_text") != null) {
              request.setAttribute("invalid_captcha", "true");
            }
          }
          else {
            logger.log(Level.INFO, "Captcha authentication is enabled for the \"{0}\" invalid user.", SecurityUtil.getInstance().getMaskedContent(loginName));
          }
          // Up to six draws are made to get a hex text of at least six characters; if every draw
          // is shorter, the text keeps its shorter length.
          String captchaText = Integer.toHexString(new SecureRandom().nextInt());
          if (captchaText.length() < 6) {
            for (int i = 0; i < 5; ++i) {
              captchaText = Integer.toHexString(new SecureRandom().nextInt());
              if (captchaText.length() >= 6) break;
            }
          }
          if (captchaText.length() > 6) {
            captchaText = captchaText.substring(0, 6);
          }
          String captchaImage = new CaptchaGenerator().getCaptchaImage(captchaText);
          if (captchaImage != null) {
            request.setAttribute("captcha_image", captchaImage);
            // Keyed by the login name, since no USER_ID exists for it.
            addCaptchaTextInCache(request, captchaText, loginName);
          }
        }
      } else {
        // First failure for this name: a new entry with count 1.
        addBadLoginCountForInvalidUserInCache(request, loginName, attemptMade, false);
      }
    }
  }
  
  /**
   * The match is one-shot and exact: a correct answer removes the cached text, so it cannot pass
   * in a later request. The login modules after the first in the same request (AD, LDAP, local)
   * get the first one's verdict. A request without a captcha_text parameter leaves the cache
   * untouched.
   */
  private boolean validateUserCaptchaText(HttpServletRequest request, String cacheKey) throws Exception {
    String captchaText = request.getParameter("captcha_text");
    if (request.getAttribute("captcha_matched") != null) {
      return true;
    }
    if (captchaText != null) {
      String captchaTextFromCache = getCaptchaTextFromCache(request, cacheKey);
      // Generated texts are lowercase hex, so an answer typed in uppercase does not match.
      // getCaptchaTextFromCache appends the client IP to the key in per-IP mode.
      if (captchaText.equals(captchaTextFromCache)) {
        removeCaptchaTextFromCache(request, cacheKey);
        request.setAttribute("captcha_matched", Boolean.TRUE);
        return true;
      }
    }
    return false;
  }
  /**
   * Fetches the current thread's request only to call the shared remover. With the null key the
   * whole captcha cache is cleared and the request is never read.
   */
  public void removeAllCaptchaTextFromCache() throws Exception{
	  //Clears every captcha text kept in the cache
	  HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
	  removeCaptchaTextFromCache(request, null);
  }
  /**
   * Removes one captcha text, or all of them when cacheKey is null. Keys are built as in
   * addCaptchaTextInCache, e.g. 42###unknwon in per-IP mode for USER_ID 42 with no client IP.
   */
  private void removeCaptchaTextFromCache(HttpServletRequest request, String cacheKey) throws Exception {
    if (cacheKey != null && !isAccountLockUserBased()) {
      /*When per ip is configured, the cache key also holds the client ip.*/
      String hostName = SecurityUtil.getClientIP(request);// hostname added while calling login. 
      hostName = hostName == null ? "unknwon" : hostName;
      cacheKey = cacheKey + "###" + hostName;
    }
    // A null size means the LRU cache was never created, so there is nothing to remove.
    Integer size = CommonCacheUtil.getLRUCacheSize(CAPTCHA_TEXT_CACHE);
    if (size != null) {
      Object cachedObject = CacheManager.getCacheRepository().getFromCache(CAPTCHA_TEXT_CACHE);
      // The map from the cache repository is edited in place rather than put back.
      if (cachedObject != null && cachedObject instanceof Map) {
        if (cacheKey != null) {
          ((Map) cachedObject).remove(cacheKey);
        }
        else {
          ((Map) cachedObject).clear();
        }
      }
    }
  }

  /**
   * Stores a captcha text under its key, with the client IP appended in per-IP mode. Get and
   * remove must build the key the same way, so switching the lock mode between calls makes stored
   * texts unreachable.
   */
  private void addCaptchaTextInCache(HttpServletRequest request, String captchaText, String cacheKey) throws Exception {
    synchronized (CAPTCHA_TEXT_CACHE) {
      if (!isAccountLockUserBased()) {
        /*When per ip is configured, the cache key also holds the client ip.*/
        String hostName = SecurityUtil.getClientIP(request);// hostname added while calling login. 
        hostName = hostName == null ? "unknwon" : hostName;
        cacheKey = cacheKey + "###" + hostName;
      }
      CacheUtil.addToLRUCommonCache(CAPTCHA_TEXT_CACHE, cacheKey, captchaText, null);
    }
  }

  /**
   * Returns null when the cache does not exist yet or holds no text for the key.
   */
  private String getCaptchaTextFromCache(HttpServletRequest request, String cacheKey) throws Exception {
    if (!isAccountLockUserBased()) {
      /*When per ip is configured, the cache key also holds the client ip.*/
      String hostName = SecurityUtil.getClientIP(request);// hostname added while calling login. 
      hostName = hostName == null ? "unknwon" : hostName;
      cacheKey = cacheKey + "###" + hostName;
    }
    LinkedHashMap<?, ?> cachedObject = CacheUtil.getLRUCacheAsLinkedHashMap(CAPTCHA_TEXT_CACHE);
    if (cachedObject != null) {
      return (String) cachedObject.get(cacheKey);
    }
    return null;
  }
  
  /**
   * Stores the count and current time for an unknown name. An existing entry is updated in place,
   * including its captcha flag; a new entry is built from the count and time.
   */
  private void addBadLoginCountForInvalidUserInCache(HttpServletRequest request, String loginName, int attemptMade, boolean isCaptchaAuthEnabled) throws Exception {
    logger.log(Level.INFO, "Inside of addBadLoginCountForInvalidUserInCache method ::: loginName : {0}; attemptMade : {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(loginName), attemptMade});
    synchronized (INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE) {
      // getBadLoginObj appends the IP itself, so loginName must still be the bare name here; the
      // suffix is added below, only for the put.
      InvalidUserBadLoginDTO badLoginObj = getBadLoginObj(request, loginName);
      if(badLoginObj == null){
        badLoginObj = new InvalidUserBadLoginDTO(attemptMade, System.currentTimeMillis());
      }else{
        badLoginObj.setFailedLoginCount(attemptMade);
        badLoginObj.setFailedLoginTime(System.currentTimeMillis());
        badLoginObj.setCaptchaAuthEnabled(isCaptchaAuthEnabled);
      }
      if (!isAccountLockUserBased()) {
        /*When per ip is configured, the cache key also holds the client ip.*/
        String hostName = SecurityUtil.getClientIP(request);
        hostName = hostName == null ? "unknwon" : hostName;
        loginName = loginName + "###" + hostName;
      }
      CacheUtil.addToLRUCommonCache(INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE, loginName, badLoginObj, null);
    }
  }
  
  /**
   * Looks up an unknown name's entry, with the client IP appended in per-IP mode. Returns null
   * when the cache or the entry is missing.
   */
  private InvalidUserBadLoginDTO getBadLoginObj(HttpServletRequest request, String loginName) throws Exception {
    if (!isAccountLockUserBased()) {
      String hostName = SecurityUtil.getClientIP(request);
      hostName = hostName == null ? "unknwon" : hostName;
      loginName = loginName + "###" + hostName;
    }
    LinkedHashMap<?, ?> cachedObject = CacheUtil.getLRUCacheAsLinkedHashMap(INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE);
    if (cachedObject != null) {
      return (InvalidUserBadLoginDTO) cachedObject.get(loginName);
    }
    return null;
  }
  /**
   * Clears every unknown-name entry; with the null key the request is never read.
   */
  public void removeAllremoveBadLoginCountForInvalidUserFromCache() throws Exception{
	//This method is used for removing all bad login status of invalid users from cache
		  HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
		  removeBadLoginCountForInvalidUserFromCache(request,null);
  }
  /**
   * Removes one unknown name's entry, or all entries when cacheKey is null, building keys as
   * addBadLoginCountForInvalidUserInCache does.
   */
  private void removeBadLoginCountForInvalidUserFromCache(HttpServletRequest request, String cacheKey) throws Exception {
    if (cacheKey != null && !isAccountLockUserBased()) {
      /*When per ip is configured, the cache key also holds the client ip.*/
      String hostName = SecurityUtil.getClientIP(request);// hostname added while calling login.
      hostName = hostName == null ? "unknwon" : hostName;
      cacheKey = cacheKey + "###" + hostName;
    }
    // A null size means the cache was never created, so there is nothing to remove.
    Integer size = CommonCacheUtil.getLRUCacheSize(INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE);
    if (size != null) {
      Object cachedObject = CacheManager.getCacheRepository().getFromCache(INVALID_USER_BAD_LOGIN_ATTEMPT_CACHE);
      if (cachedObject != null && cachedObject instanceof Map) {
        if (cacheKey != null) {
          ((Map) cachedObject).remove(cacheKey);
        }
        else {
          ((Map) cachedObject).clear();
        }
      }
    }
  }
}
