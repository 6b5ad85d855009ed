/*
 * Folders and filters by which the task list is selected.
 */
package ru.ixrerel.activities;

public enum TaskFolder { ALL, INCOMING, OUTGOING, AUDITING, URGENT, PROJECTS, FINISHED, ALL_AND_PROJECTS, FILTER, OVERDUE}
