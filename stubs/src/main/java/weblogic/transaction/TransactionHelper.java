/* Stand-in for the host server's API, written from this project's call sites: not the real one. */
package weblogic.transaction;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/** Gives a UserTransaction that keeps its status; it enlists no resource. */
public abstract class TransactionHelper {

    public static TransactionHelper getTransactionHelper() {
        return new TransactionHelper() {
            public UserTransaction getUserTransaction() {
                return new Transaction();
            }
        };
    }

    public abstract UserTransaction getUserTransaction();

    static class Transaction implements UserTransaction {
        private int status = Status.STATUS_NO_TRANSACTION;

        public void begin() throws NotSupportedException {
            if (status != Status.STATUS_NO_TRANSACTION) {
                throw new NotSupportedException("a transaction is already active");
            }
            status = Status.STATUS_ACTIVE;
        }

        /**
         * A rollback-only transaction ends quietly here, whereas JTA rolls it back and throws
         * RollbackException.
         */
        public void commit() throws RollbackException, HeuristicMixedException,
                HeuristicRollbackException, SystemException {
            end();
        }

        public void rollback() {
            end();
        }

        private void end() {
            if (status == Status.STATUS_NO_TRANSACTION) {
                throw new IllegalStateException("no transaction is active");
            }
            status = Status.STATUS_NO_TRANSACTION;
        }

        public void setRollbackOnly() {
            status = Status.STATUS_MARKED_ROLLBACK;
        }

        public int getStatus() {
            return status;
        }

        /**
         * The timeout is ignored here, while in JTA it bounds transactions begun afterwards.
         */
        public void setTransactionTimeout(int seconds) {
        }
    }
}
