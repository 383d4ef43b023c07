/*
 * Wraps a unit of work in the UserTransaction from ResourcesUtil, starting and ending a
 * transaction only when none is already active on the thread.
 */
package com.calvodex.servicedesk.utils;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Runs work in the thread's transaction: a new one is begun, committed on success and rolled back
 * on failure; work inside an active transaction joins it.
 */
public class SDTxHandler {

    /** The work to run. */
    public interface Transaction {
        void execute() throws Exception;
    }

    public static void runInTransaction(Transaction transaction) throws Exception {
        UserTransaction tx = ResourcesUtil.getInstance().getUserTransaction();
        if (tx.getStatus() == Status.STATUS_ACTIVE) {
            // Joined work that throws is not rolled back here; the exception propagates to whoever
            // owns the active transaction.
            transaction.execute();
            return;
        }
        tx.begin();
        try {
            transaction.execute();
            tx.commit();
        } catch (Exception e) {
            // The rollback runs before the exception is rethrown; if the rollback itself throws,
            // that exception is the one the caller sees.
            tx.rollback();
            throw e;
        }
    }
}
