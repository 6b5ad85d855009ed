package ru.ixrerel.api.exception;

/**
 * Исключение, возникающее в случае, когда попытка сохранить изменения объекта не увенчалась успехом.
 */
public class DataNotChangedException extends ApiException {
}
