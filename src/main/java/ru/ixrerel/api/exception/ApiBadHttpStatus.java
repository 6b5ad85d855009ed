package ru.ixrerel.api.exception;

public class ApiBadHttpStatus extends ApiException {

    private static final String ERROR_CODE = " Код ошибки: ";

    /**
     * Код ответа сервера.
     */
    private int responseCode;

    /**
     * Конструктор.
     * @param code Код ответа сервера
     * @param detailMessage Сообщение
     */
    public ApiBadHttpStatus(int code, String detailMessage) {
        super(detailMessage);
        responseCode = code;
    }

    /**
     * Возвращает код ответа сервера.
     * @return Код ответа сервера
     */
    public int getResponseCode() {
        return responseCode;
    }

    /** {@inheritDoc}. Добавляет код ответа сервера */
    @Override
    public String getMessage() {
        // Appends the server response code after the base message, so getMessage always shows it,
        // e.g. "Not found" with 404 gives "Not found Код ошибки: 404".
        return super.getMessage() + ERROR_CODE + responseCode;
    }
}
