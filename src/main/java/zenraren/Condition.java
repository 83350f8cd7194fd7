package zenraren;

import java.util.LinkedList;
import java.util.List;

/**
 * Pretty simple Condition for waitUntil.
 * This allows the construction of boolean trees with the conditions
 * at the leaves and the conditions and nodes being the non-leafs
 *
 */
public abstract class Condition {

    /**
     * Names are fixed at construction, and composite names are built from them recursively.
     */
    String m_Name;

    /**
     * These are the parents to wake on change, forming the upward links of the condition tree.
     */
    List<Condition> m_Waiting = new LinkedList<Condition>();

    public abstract boolean getCondition();

    Condition(String name) {
        m_Name = name;
    }

    String getName() {
        return m_Name;
    }

    public synchronized void addWaiting(Condition mirror) {
        m_Waiting.add(mirror);
    }

    public synchronized void removeWaiting(Condition mirror) {
        m_Waiting.remove(mirror);
    }

    /**
     * Wakes threads waiting on this node, then passes the change up through every composite that
     * registered itself.
     */
    public synchronized void notifyOfChange() {
        notifyAll();
        for (Condition mirror : m_Waiting) {
            mirror.notifyOfChange();
        }
    }

    /**
     * This polls every 50 ms even without a notify, so a missed notification only delays the wait,
     * never blocks it forever.
     */
    public void waitUntil(boolean condition) throws InterruptedException {
        // The condition is read outside the lock, so it can change between the check and the wait
        // call.
        while (condition != getCondition()) {
            synchronized (this) {
                wait(50);
            }
        }
    }

    abstract static class BinaryCondition extends Condition {

        @Override
        String getName() {
            return "(" + super.getName() + ")";
        }

        BinaryCondition(String name, Condition a, Condition b) {
            super(name);

            this.m_A = a;
            this.m_B = b;

            // Registering as a waiter means a change in either child wakes threads that are
            // waiting on this composite.
            a.addWaiting(this);
            b.addWaiting(this);
        }
        Condition m_A;
        Condition m_B;
    }

    /**
     * And between two conditions
     *
     */
    public static class And extends BinaryCondition {

        public And(Condition a, Condition b) {
            super(a.getName() + " AND " + b.getName(), a, b);
        }

        @Override
        public boolean getCondition() {
            return m_A.getCondition() && m_B.getCondition();
        }
    }

    /**
     * Or between two conditions
     *
     */
    public static class Or extends BinaryCondition {

        public Or(Condition a, Condition b) {
            super(a.getName() + " OR " + b.getName(), a, b);
        }

        @Override
        public boolean getCondition() {
            return m_A.getCondition() || m_B.getCondition();
        }
    }

    /**
     * A blocking point that is notified whenever any of the given
     * conditions changes, so waiting does not need to poll.
     * Its own condition is always false.
     *
     */
    public static class Wait extends Condition {

        /**
         * With no conditions the name is "WAIT" followed by ")", because the substring then cuts
         * off the "(".
         */
        private static String formName(Condition[] conditions) {
            String name = "WAIT(";
            for (Condition c : conditions) {
                name += c.getName() + ",";
            }
            if (name.endsWith(",")) {
            }
            // Drops the trailing comma, so for two inputs A and B this gives "WAIT(A,B)".
            return name.substring(0, name.length() - 1) + ")";
        }

        public Wait(Condition... conditions) {
            super(formName(conditions));
            for (Condition c : conditions) {
                c.addWaiting(this);
            }
        }

        @Override
        public boolean getCondition() {
            // Always false, so waitUntil(true) on a Wait never returns and waitUntil(false)
            // returns at once.
            return false;
        }
    }
}
