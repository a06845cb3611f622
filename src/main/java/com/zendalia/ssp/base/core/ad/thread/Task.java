/*
 * A named Runnable whose getPriority value is compared against the TaskMode constants KEYED and
 * ONE_TIME.
 */
package com.zendalia.ssp.base.core.ad.thread;

public interface Task extends Runnable {

    int getPriority();

    String getName();

    public final class TaskMode {

        public static final int KEYED = 1;

        public static final int ONE_TIME = 2;

        protected TaskMode() {
        }
    }
}
