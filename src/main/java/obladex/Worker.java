/*
 * Runs tasks one at a time on a single background thread that the constructor starts, then hands
 * each result to the task's completion method on the UI event thread. execute only queues a task,
 * and the thread takes tasks in insertion order, so completions are scheduled in that same order.
 * An exception from doInBackground does not stop the thread; it is passed along as the result
 * instead.
 */
package obladex;

import com.obladex.uwk.UWKit;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class Worker
{
        private Thread  m_Thread;

        /**
         * m_Thread is assigned in the constructor, so this can be called right after construction.
         */
        public  void    setPriority(int newPriority)
                        {
                            System.out.println("setting worker thread priority to "+newPriority);
                            m_Thread.setPriority(newPriority);
                        }

        public interface Task
        {
            public  Object  doInBackground();
            public  void    onBackroundTaskCompleted(Object result);
        }

        private BlockingQueue<Task> m_TaskQueue = new LinkedBlockingDeque<>();

        public void execute(Task task)
        {
            m_TaskQueue.add(task);
        }

        /**
         * Returns whatever doInBackground returned, or the Exception it threw. Receivers of
         * onBackroundTaskCompleted must therefore check for an Exception instance. Errors that are
         * not Exceptions propagate to the loop.
         */
        private static Object executeTask(Task task)
        {
            try {
                return(task.doInBackground());
            } catch(Exception e) {
                return e;
            }
        }

        public Worker()
        {
            m_Thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Never exits. take blocks while the queue is empty, and catching Throwable
                    // keeps the loop running after an interrupt or a failure while scheduling.
                    for (;;)
                    {
                        try
                        {
                            Task currentTask = m_TaskQueue.take();
                            Object result = executeTask(currentTask);
                            // then return the result to the EDT
                            UWKit.scheduleInEDT(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try {
                                        // notify the task here in EDT
                                        currentTask.onBackroundTaskCompleted(result);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch(Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }
                }
            });
            // Logs any throwable that escapes the run loop.
            m_Thread.setUncaughtExceptionHandler((t, e)->{
                System.err.println("class Worker: uncaught exception");
                e.printStackTrace();
            });
            m_Thread.start();
        }

        void    execute()
                {
                    m_Thread.start();
                }
}
