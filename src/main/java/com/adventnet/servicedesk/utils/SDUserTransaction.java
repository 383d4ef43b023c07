package com.adventnet.servicedesk.utils;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * The transaction of the current thread, as ResourcesUtil.getUserTransaction() hands it out.
 */
class SDUserTransaction implements UserTransaction {

    private static final SDUserTransaction INSTANCE = new SDUserTransaction();

    private static final ThreadLocal<Integer> STATUS = ThreadLocal.withInitial(() -> Status.STATUS_NO_TRANSACTION);

    static SDUserTransaction getInstance() {
        return INSTANCE;
    }

    public void begin() throws NotSupportedException, SystemException {
        if (STATUS.get() != Status.STATUS_NO_TRANSACTION) {
            throw new NotSupportedException("A transaction is already active on this thread"); // No I18N
        }
        STATUS.set(Status.STATUS_ACTIVE);
    }

    public void commit() throws SystemException {
        checkActive();
        STATUS.remove();
    }

    public void rollback() throws SystemException {
        checkActive();
        STATUS.remove();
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

    private void checkActive() throws SystemException {
        if (STATUS.get() == Status.STATUS_NO_TRANSACTION) {
            throw new IllegalStateException("No transaction is active on this thread"); // No I18N
        }
    }
}
