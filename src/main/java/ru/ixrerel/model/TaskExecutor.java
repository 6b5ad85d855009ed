package ru.ixrerel.model;

/** Исполнитель задачи */
public class TaskExecutor extends TaskEmployeeLink {
}
