package ru.ixrerel.api.utils;

import ru.ixrerel.api.exception.ApiException;

/**
 * Интерфейс для создания функциональных обработчиков с поддержкой исключений.
 * Его общие черты с {@link ISelector} - возможность преобразования одного объекта в другой.
 * @param <T1> Объект, который передается в обработчик
 * @param <T2> Результат обработки объекта T1
 */
public interface ISelectorEx<T1, T2> {
    /**
     * Производит обработку полученного объекта, возвращает другой
     * @param obj Полученный объект
     * @throws ru.ixrerel.api.exception.ApiException Если во время обработки произошла ошибка
     * @return Результат обработки
     */
    T2 get(T1 obj) throws ApiException;
}
