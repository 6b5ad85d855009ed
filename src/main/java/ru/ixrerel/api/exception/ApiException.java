/*
 * Carries API failures as one checked exception. It holds either a message, a cause, or an Error
 * constant that callers check through getError instead of parsing text.
 */
package ru.ixrerel.api.exception;

/**
 * Ошибка обращения к API: сетевая ошибка, ошибка сервера или ответ, который не удалось разобрать.
 */
public class ApiException extends Exception {

    /** Ошибки, которые распознаются не по тексту сообщения. */
    public enum Error {
        /** Сервер вернул пустой ответ. */
        EMPTY_RESULT
    }

    /**
     * Null unless the Error constructor was used.
     */
    private Error error;

    public ApiException() {
    }

    public ApiException(String detailMessage) {
        super(detailMessage);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }

    public ApiException(Error error) {
        // The enum name becomes the message, e.g. "EMPTY_RESULT", so logs still show the kind of
        // error.
        super(error.name());
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
