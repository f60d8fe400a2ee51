/*
 * Models a task tied to one App whose current step is watched in the background. start runs the
 * step at index curStep, which submits a polling Runnable to the shared ThreadPool. Every 2
 * seconds the poller asks AppManager whether the app is running. It reports to the AppSTaskMonitor
 * through onSTask with code 1 when monitoring begins, 2 when the app has stopped running, and 4
 * when the step's duration runs out. start casts each step to AppSTaskStep, so steps loaded
 * through the superclass must first be rewrapped by initSTaskSteps.
 */
package com.pelneren.happybus.data;

import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.stask.AppSTaskMonitor;
import com.pelneren.happybus.util.ThreadPool;
import com.pelneren.ormdb.Dao;
import com.pelneren.trace.Logger;

import java.util.ArrayList;

public class AppSTask extends STask {
    public long order;
    public App app;
    /**
     * The poller writes 1, 2 and 4 here (running, done, timed out). 1 and 2 coincide with
     * ACCEPTING and ACCEPTED.
     */
    public int locState;
    public static final int APPSTAST_LOC_STATE_IDLE = 0;
    public static final int APPSTAST_LOC_STATE_ACCEPTING = 1;
    public static final int APPSTAST_LOC_STATE_ACCEPTED = 2;
    public static final int APPSTAST_LOC_STATE_ACCEPT_FAIL = 3;
    /**
     * May be null; every callback site checks before calling onSTask.
     */
    AppSTaskMonitor taskMonitor;
    final String TAG;

    public AppSTask() {
        TAG = "AppSTask";
        taskSteps = new ArrayList<STaskStep>();
    }

    /**
     * Lets the superclass load the steps, then replaces each entry in place with an AppSTaskStep
     * copy. This makes start's cast succeed and lets each step reach this task's app and monitor.
     */
    @Override
    public void initSTaskSteps(Dao<STaskStep, Long> stepDao) {


        super.initSTaskSteps(stepDao);

        if (taskSteps == null) {
            Logger.logD(TAG, "initSTaskSteps", "taskSteps==null");
            return;
        } else {
            for (int i = 0; i < taskSteps.size(); i++) {
                AppSTaskStep taskStep = new AppSTaskStep();
                taskStep.copy(taskSteps.get(i));
                taskSteps.set(i, taskStep);
            }
        }
    }

    /**
     * Runs only the step at index curStep and returns right away if the list is null or curStep is
     * past its end.
     */
    public void start() {
        if (taskSteps == null || curStep >= taskSteps.size()) {
            Logger.logD(TAG, "start", "param error! curSubTask==null");
            return;
        }
        AppSTaskStep curSubTask = (AppSTaskStep) taskSteps.get(curStep);
        if (curSubTask != null) {
            curSubTask.start();
        } else {
            Logger.logD(TAG, "start", "param error! curSubTask==null");
        }
    }

    /**
     * A non-static inner class, so each step reads and writes its enclosing task's locState, app
     * and taskMonitor.
     */
    public class AppSTaskStep extends STaskStep {
        /**
         * Returns at once; the monitoring runs on a ThreadPool thread.
         */
        public void start() {

            ThreadPool.getInstance().submitTask(
                    new MonitorRunnalbe()
            );
        }

        class MonitorRunnalbe implements Runnable {
            @Override
            public void run() {
                /**
                 * 状态说明: 1:执行中 2:已执行 4:超时
                 */
                final int MONITOR_INTERVAL = 2000;

                // Counts only sleep intervals, so it grows by 2000 ms per loop however long
                // isRunning takes.
                int spentTime = 0;

                for (; ; ) {
                    try {
                        // Sends code 1 only once per run, because locState becomes 1 right after.
                        // If locState is already 1 when monitoring begins, no 1 is sent.
                        if (locState != 1) {
                            if (AppSTask.this.taskMonitor != null) {
                                AppSTask.this.taskMonitor.onSTask(AppSTaskStep.this, 1);
                            }

                            locState = 1;
                        }
                        Thread.sleep(MONITOR_INTERVAL);
                        spentTime += MONITOR_INTERVAL;
                        boolean isOnTop = AppManager.getInstance().isRunning(
                                AppSTask.this.app);
                        // duration is in seconds. For example, duration 10 gives 10000 ms, so the
                        // timeout fires on the fifth poll, when spentTime reaches 10000, even if
                        // the app is still running. This check comes before the running check, so
                        // a step that times out reports 4, not 2.
                        if (spentTime >= (duration * 1000l)) {// 超时判定
                            locState = 4;

                            if (AppSTask.this.taskMonitor != null) {
                                AppSTask.this.taskMonitor.onSTask(AppSTaskStep.this, 4);
                            }
                            return;
                        }
                        // While the app is running, polling continues; the first poll that finds
                        // it not running ends the step with code 2.
                        if (isOnTop) {
                            continue;
                        } else {
                            locState = 2;
                            if (AppSTask.this.taskMonitor != null) {
                                AppSTask.this.taskMonitor.onSTask(AppSTaskStep.this, 2);
                            }
                            break;
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and ends monitoring without sending any
                        // callback.
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Exception e) {
                        // Any other exception, for example one from AppManager, also ends
                        // monitoring without a callback.
                        e.printStackTrace();
                        return;
                    }
                }

            }


        }


    }

    public void setOrder(long order) {
        this.order = order;
    }

    public long getOrder() {
        return order;
    }

    public void setTaskMonitor(AppSTaskMonitor taskMonitor) {
        this.taskMonitor = taskMonitor;
    }

    @Override
    public boolean equals(Object o) {
        // Two AppSTasks are equal when their tid values match; any other object goes to STask's
        // equals.
        if (o instanceof AppSTask) {
            AppSTask sT = (AppSTask) o;
            long curId = sT.tid;
            return curId == tid;
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Casts tid to int, so equal tids always give equal hashes, as equals requires.
        return (int) tid;
    }
}
