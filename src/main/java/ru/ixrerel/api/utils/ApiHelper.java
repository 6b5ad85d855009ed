package ru.ixrerel.api.utils;

import android.util.Base64;
import android.util.Pair;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.model.ParamsList;

/**
 * Класс со вспомогательными методами
 */
public class ApiHelper {
    /**
     * Шаблон с которым склеивается имя компании, чтобы получить полный хост-адрес сервера Мегаплана
     */
    public static final String SERVER_HOSTNAME_TEMPLATE = "%s.ixrerel.ru";

    public static final String US_ASCII = "US-ASCII";
    public static final String UTF_8 = "UTF-8";

    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    /**
     * Возвращает полный адрес ресурса, заданного account
     * @param account Имя компании, или полный адрес ресурса
     * @return Если задан полный адрес ресурса (содержит точку), то этот адрес без протокола,
     * <br>иначе account как есть
     */
    public static String getFullHost(String account) {
        // Only a dot marks a full address, which just has its protocol stripped. A bare company
        // name is returned unchanged, not expanded with SERVER_HOSTNAME_TEMPLATE.
        return account.contains(".") ? cleanHost(account) : account;
    }

    /**
     * "Чистит" хост-адрес от протокола в начале
     * @param account Исходный адрес
     * @return Очищенный адрес
     */
    private static String cleanHost(String account) {
        String str = account;
        if (str.startsWith("http://")) {
            str = str.substring("http://".length());
        }
        if (str.startsWith("https://")) {
            str = str.substring("https://".length());
        }
        return str;
    }

    /**
     * Преобразует {@link Date} в строку согласно rfc2822
     * @param date Дата
     * @return Строка с датой согласно rfc2822
     */
    public static String toRfc822(Date date) {
        return getDateFormat().format(date);
    }

    /**
     * Парсит строку в соответствие с rfc2822
     * @param rfcDate Строка с датой согласно rfc2822
     * @return Объект {@link Date}
     * @throws java.text.ParseException Если строка не соответствует rfc2822
     */
    public static Date parseRfc2822(String rfcDate) throws ParseException {
        return getDateFormat().parse(rfcDate);
    }

    private static SimpleDateFormat getDateFormat() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps English day and month names whatever the device locale. The default time zone is
        // written as a numeric offset such as +0300.
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    }

    /**
     * Считает MD5 хеш для строки. Формат результата hex dump
     * @param data Строка
     * @return HEX Hash
     */
    public static String hexDigestMD5(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.reset();
            // Characters outside ASCII are replaced before hashing, so only ASCII input hashes
            // byte for byte.
            md.update(data.getBytes(US_ASCII));
            byte[] resultByte = md.digest();

            return encodeHex(resultByte);

        } catch (NoSuchAlgorithmException e) {
            // MD5 and US-ASCII are required on every Java platform, so these branches are not
            // expected to run.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Кодирует в HEX -dump
     * @param data Данные
     * @return Строка Hex-dump данных
     */
    public static String encodeHex(byte[] data) {
        int l = data.length;
        // Each byte gives two characters, so a 16-byte MD5 gives 32.
        char[] out = new char[l << 1];

        for (int i = 0, j = 0; i < l; i++) {
            // Masking with 0xF0 before the unsigned shift stops negative bytes from
            // sign-extending. For example, byte 0xAB (-85) gives indexes 10 and 11, i.e. "ab".
            // Output is always lowercase.
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return new String(out);
    }

    /**
     * Таблица переводов
     */
    private static final char[] DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };


    /**
     * Строит список параметров из переданных параметром. Первое имя будет содержать первый
     * аргумент, а второе - второй и.т.д.
     * @param parameters Массив имен и их значений. Имя - четный аргумент (0, 2, 4 и т.д),
     * <br>а значение - нечетный (1,3,5 ...); Должно быть четное количество аргументов
     * @return Список с именами параметров и их значениями, заданными в парметрах
     * @throws java.lang.IllegalArgumentException Если количество аргументов не четное
     */
    public static ParamsList buildParamsList(String... parameters) {
        ParamsList params = new ParamsList();
        // Names sit at even indexes, each followed by its value. A trailing name with no value
        // throws, and the pairs already added are discarded with the local list. No arguments give
        // an empty list.
        for (int i = 0; i < parameters.length; i = i + 2) {
            if (i + 1 <= parameters.length - 1) {
                params.add(parameters[i], parameters[i + 1]);
            } else {
                throw new IllegalArgumentException("Number of arguments has to be even.");
            }
        }
        return params;
    }

    /**
     * Строит список параметров, имена параметров - {key}[0], {key}[1] и.т.д для каждого Id
     * @param ids Список идентификаторов
     * @param key Префикс имен параметров
     * @return Список с параметрами для каждого Id из ids вида key[0]=ids[0], key[1]=ids[1]...
     */
    public static ParamsList buildParamsListWithIds(List<Integer> ids, String key) {
        ParamsList params = new ParamsList();

        // Indexes count from 0 in list order, e.g. key "ids" with [7, 9] gives ids[0]=7 and
        // ids[1]=9. Names are not url-encoded here.
        String template = key+"[%d]";

        int i = 0;
        // Unboxing throws NullPointerException on a null element.
        for (int id : ids) {
            params.add(String.format(template, i++), String.valueOf(id));
        }

        return params;
    }

    /**
     * Формирует HTTP-строку из параметров запроса, закодированных для HTTP. Функциональный аналог
     * {@link #buildParametersString(ru.ixrerel.model.ParamsList, boolean)} с encode = true
     * @param parameters Четное число аргументов, каждый четный элемент (0,2,4 ..) описывает имя
     * <br>парамтера, а значение - нечетный (1,3,5 ..). Должно быть четное количество элементов
     * <br>в массиве, иначе будет выброшено {@link IllegalArgumentException}
     * @return String с закодированными параметрами в виде answer=1&method=stats&parameter=5 и.т.д
     */
    public static String buildParametersString(String... parameters) {
        return buildParametersString(buildParamsList(parameters));
    }

    /**
     * Формирует HTTP-строку из параметров запроса, закодированных для HTTP. Функциональный аналог
     * {@link #buildParametersString(ru.ixrerel.model.ParamsList, boolean)} с encode = true
     * @param params Список параметров запроса
     * @return Строка с закодированными парамтерами запроса, если список пустой или равен null
     * <br>возвращаеттся пустая строка
     */
    public static String buildParametersString(ParamsList params) {
        return buildParametersString(params, true);
    }

    /**
     * Строит HTTP строку из парамтров запроса
     * @param params Список параметров, каждая пара параметров содержит имя парамера (first)
     * <br>и его значение (second). 
     * @param encode Если true, то первый и второй аргумент каждой пары {@link android.util.Pair}
     * <br>кодируется для передачи по HTTP
     * @return Объединенную строку в виде first=second&first2=second2.. Даже если заданны 
     * <br>null-значения
     */
    public static String buildParametersString(ParamsList params, final boolean encode) {
        if (params == null) return "";

        String result = CollectionUtils.mapAndJoin(params, "&", new ISelector<Pair<String, String>,
                String>() {
            @Override
            public String get(Pair<String, String> pair) {
                // Null names or values become empty, so a pair still yields "name=" or "=value"
                // and never "null".
                String first = (pair.first == null) ? "" : pair.first;
                String second = (pair.second == null) ? "" : pair.second;

                if (encode) {
                    first = encode(first);
                    second = encode(second);
                }

                return first + "=" + second;
            }
        });

        return result;
    }

    /**
     * Кодирует строку в urlencode
     * @param str Кодируемая стриоку
     * @return Закодированную строку для HTTP
     */
    public static String encode(String str) {
        String result;
        try {
            // Form encoding turns a space into '+', not "%20". Null gives "".
            result = (str == null) ? "" : URLEncoder.encode(str, UTF_8);
        } catch (UnsupportedEncodingException e) {
            result = str;
        }
        return result;
    }

    /**
     * Возвращает подпись для HTTP запроса
     * @param host Хост на котором исполняется API
     * @param url URL с которого запрашиваются данные (в том числе и параметры)
     * @param method Используемый HTTP-метод (например, GET или POST)
     * @param date Дата
     * @param postDataMd5 MD5 Данных запроса или null, если это не POST/PUT запрос
     * @param secretKey Секретный ключ для шифрования
     * @return Строку в Base64 с подписью запроса
     * @throws UnsupportedEncodingException При неверной кодировке
     * @throws InvalidKeyException При неверном ключе
     */
    private static String getSignature(String host, String url, String method, Date date,
                                       String postDataMd5, String secretKey)
            throws UnsupportedEncodingException, InvalidKeyException {
        String str;
        // The Date header in getAuthDataHeaders formats the same Date object with the same
        // pattern, so the signed date and the sent date are identical.
        String rfcDate = toRfc822(date);
        String pathAndQuery = "";
        String postDataContentType = "";

        // With a body MD5, the second line holds that MD5 and the third holds the form content
        // type. Without it, both lines stay empty but keep their positions. The same MD5 goes into
        // the Content-MD5 header.
        if (postDataMd5 != null) {
            pathAndQuery = postDataMd5;
            postDataContentType = "application/x-www-form-urlencoded";
        }

        // The signed text is method, body MD5, content type, date and host plus url, joined by
        // newlines. The server must rebuild exactly this text, so line order and contents cannot
        // change. A missing leading '/' is added, so "a/b" and "/a/b" sign the same.
        str = String.format("%s\n%s\n%s\n%s\n%s%s",
                method,
                pathAndQuery,
                postDataContentType,
                rfcDate,
                host,
                (!url.startsWith("/")) ? "/" + url : url);

        return calculateRFC2104HMAC(str, secretKey);
    }

    /**
     * Считает HMAC для строки
     * @param data Данные
     * @param key Ключ
     * @return Зашифрованную строку данных в base64
     * @throws UnsupportedEncodingException При неверной кодировке
     * @throws InvalidKeyException При неверном ключе
     */
    private static String calculateRFC2104HMAC(String data, String key)
            throws UnsupportedEncodingException, InvalidKeyException {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(US_ASCII), HMAC_SHA1_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
            // Unlike the key, the data bytes use the platform default charset.
            byte[] digest = mac.doFinal(data.getBytes());
            // The HMAC-SHA1 digest is hex-encoded first, and those 40 hex characters are
            // Base64-encoded, not the raw 20 bytes. NO_WRAP keeps the result on one line so it
            // fits in a header value.
            return Base64.encodeToString(encodeHex(digest).getBytes(UTF_8), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Строит заголовки для аутентификации в API
     * @param host Хост API
     * @param url URL запроса (в том числе и параметры запроса)
     * @param method HTTP-метод запроса (напр. GET или POST)
     * @param postDataMd5 MD5 данных запроса в случае POST/PUT-запроса
     * @param accessId Ключ доступа
     * @param secretKey Секретный ключ проли
     * @param date Текущая дата
     * @return Список заголовков: дата, HMAC подпись и, если задан, MD5 данных запроса
     */
    public static ParamsList getAuthDataHeaders(String host, String url, String method,
                                                String postDataMd5, String accessId,
                                                String secretKey, Date date) {
        ParamsList headers = new ParamsList();
        try {
            // The signature is computed before any header is added, so a failure leaves no partial
            // list. Both checked exceptions are rethrown unchecked.
            String signature = getSignature(host, url, method, date, postDataMd5, secretKey);
            headers.add("Date", toRfc822(date));
            headers.add("X-Authorization", MessageFormat.format("{0}:{1}", accessId, signature));
            if (postDataMd5 != null) {
                headers.add("Content-MD5", postDataMd5);
            }
            return headers;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Читает все строки из входного потока
     * @param inputStream Поток для чтения
     * @return Строка с прочитанными данными
     */
    public static String readAll(InputStream inputStream) {
        return readFromScanner(new Scanner(inputStream, UTF_8));
    }

    /**
     * Читает из Readable до его конца  
     * @param readable Readable, который читаем
     * @return Строка с прочитанными данными
     */    
    public static String readAll(Readable readable) {
        return readFromScanner(new Scanner(readable));
    }

    private static String readFromScanner(Scanner scanner) {
        StringBuilder sb = new StringBuilder();

        try {
            // Lines are rejoined with "\n", so CRLF endings become "\n" and a final "\n" is always
            // added. Empty input gives "".
            while (scanner.hasNextLine()) {
                sb.append(scanner.nextLine()).append("\n");
            }
        } finally {
            // Closing the Scanner also closes its source when that is Closeable, so the stream
            // cannot be read afterwards.
            scanner.close();
        }

        return sb.toString();
    }
}
