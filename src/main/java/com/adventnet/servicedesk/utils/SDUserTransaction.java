/*
 * Implements the UserTransaction contract per thread on top of RelationalAPI: begin opens a
 * database transaction, and commit or rollback ends it. A ThreadLocal status records whether the
 * calling thread is outside a transaction, active, or marked for rollback. Because all state lives
 * in that ThreadLocal, one shared instance serves every thread. Calls must run as begin followed
 * by exactly one commit or rollback; ending a transaction without begin throws
 * IllegalStateException, and a second begin throws NotSupportedException.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import java.sql.SQLException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * The transaction of the current thread, as ResourcesUtil.getUserTransaction() hands it out: while it is
 * open, the thread's reads and writes go through its one database connection.
 */
class SDUserTransaction implements UserTransaction {

    private static final SDUserTransaction INSTANCE = new SDUserTransaction();

    /**
     * An absent value reads as STATUS_NO_TRANSACTION, so calling remove() is how the code marks a
     * transaction as ended.
     */
    private static final ThreadLocal<Integer> STATUS = ThreadLocal.withInitial(() -> Status.STATUS_NO_TRANSACTION);

    static SDUserTransaction getInstance() {
        return INSTANCE;
    }

    public void begin() throws NotSupportedException, SystemException {
        if (STATUS.get() != Status.STATUS_NO_TRANSACTION) {
            throw new NotSupportedException("A transaction is already active on this thread"); // No I18N
        }
        try {
            RelationalAPI.getInstance().beginTransaction();
        } catch (SQLException e) {
            throw systemException(e);
        }
        // Set only after beginTransaction succeeds, so a failed begin leaves the thread with no
        // transaction and it may try again.
        STATUS.set(Status.STATUS_ACTIVE);
    }

    /** Commits the writes; a transaction marked for rollback, or one the database refuses to commit, is rolled back. */
    public void commit() throws RollbackException, SystemException {
        checkActive();
        boolean rollbackOnly = STATUS.get() == Status.STATUS_MARKED_ROLLBACK;
        // Cleared before the database call, so the thread can begin again even when the commit or
        // rollback below fails.
        STATUS.remove();
        try {
            if (rollbackOnly) {
                RelationalAPI.getInstance().rollbackTransaction();
                throw new RollbackException("The transaction was marked for rollback"); // No I18N
            }
            RelationalAPI.getInstance().commitTransaction();
        } catch (SQLException e) {
            // Wraps the database error as a RollbackException with the error as its cause. The
            // RollbackException thrown for a marked transaction is not a SQLException, so it is
            // not caught here and reaches the caller unchanged.
            throw (RollbackException) new RollbackException(e.getMessage()).initCause(e);
        }
    }

    public void rollback() throws SystemException {
        checkActive();
        STATUS.remove();
        try {
            RelationalAPI.getInstance().rollbackTransaction();
        } catch (SQLException e) {
            throw systemException(e);
        }
    }

    public void setRollbackOnly() throws SystemException {
        checkActive();
        STATUS.set(Status.STATUS_MARKED_ROLLBACK);
    }

    public int getStatus() {
        return STATUS.get();
    }

    public void setTransactionTimeout(int seconds) {
    }

    private static SystemException systemException(SQLException e) {
        return (SystemException) new SystemException(e.getMessage()).initCause(e);
    }

    private void checkActive() throws SystemException {
        if (STATUS.get() == Status.STATUS_NO_TRANSACTION) {
            throw new IllegalStateException("No transaction is active on this thread"); // No I18N
        }
    }
}
