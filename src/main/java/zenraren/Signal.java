/*
 * Models a boolean line that one thread sets and others wait on. setCondition changes the volatile
 * value under the monitor, then notifyOfChange wakes waiters here and in every composite Condition
 * registered through addWaiting.
 */
package zenraren;

/**
 * A class to simulate a hardware changing signal with a source and a sink
 * and asynchronism
 * 
 */
public class Signal extends Condition {

    volatile boolean m_Condition;
    private boolean m_Trace;

    public void setTrace(boolean on) {
        m_Trace = on;
    }

    public Signal(String name, boolean intialCondition) {
        super(name);
        m_Condition = intialCondition;
    }

    public synchronized void setCondition(boolean condition) {
        // Setting the same value does nothing: there is no trace output and no wake-up.
        if (m_Condition != condition) {
            m_Condition = condition;

            if (m_Trace) {
                System.out.println(m_Name + " <= " + condition);
            }

            notifyOfChange();
        }
    }

    @Override
    public boolean getCondition() {
        if (m_Trace) {
            System.out.println("getCondition " + m_Name + " <= " + m_Condition);
        }

        return m_Condition;
    }
}
