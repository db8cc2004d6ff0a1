/*
 * Has one value only, so every task is queued the same way.
 */
package com.sina.weibo.task.priority;

/**
 * Priority a task is queued with by TaskExecutor.
 */
public enum TaskPriority {
    NORMAL
}
