package ru.ixrerel.api.exception;

/**
 * Исключение, возникаемое при произведении запроса без авторизации.
 */
public class ApiNotAuthorizedException extends ApiException {

    /**
     * Конструктор.
     */
    public ApiNotAuthorizedException() {
        // The message is fixed, so callers tell this case apart by the exception type.
        super("Not authorized.");
    }
}
