package ru.ixrerel.model;

/** Аудитор задачи */
public class TaskAuditor extends TaskEmployeeLink {
}
