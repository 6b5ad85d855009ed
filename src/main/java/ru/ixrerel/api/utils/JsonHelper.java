package ru.ixrerel.api.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.helpers.Callback;
import ru.ixrerel.helpers.CollectionUtils;
import ru.ixrerel.helpers.ReflectionHelper;
import ru.ixrerel.model.BaseModel;

/**
 *
 * Класс-помощник для работы с Json-данными
 */
public class JsonHelper {


    private static final String STATUS_OK = "ok";

    /**
     * Создает {@link JsonParser} из переданного входного потока
     * @param stream Исходные данные
     * @return {@link JsonParser} для входного потока
     * @throws ru.ixrerel.api.exception.ApiException при возникновении исключений нижнего уровня
     */
    public static JsonParser createParser(InputStream stream) throws ApiException {
        // The parser comes from the mapper's own factory, so it has a codec and readValueAsTree
        // works on it.
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = mapper.getJsonFactory();
        JsonParser parser;
        try {
            parser = factory.createJsonParser(stream);
        } catch (IOException e) {
            throw new ApiException(e);
        }

        return parser;
    }

    /**
     * Парсит указанный поток {@link InputStream} и возвращает список идентификаторов объектов.
     * @param stream {@link InputStream} входной поток с данными
     * @param dataName В какоем поле JSON объекта содержатся данные    
     * @return Список идентификаторов объектов
     * @throws ApiException При возникнновении ошибки во время парсинга
     */
    public static List<Integer> parseIds(InputStream stream, final String dataName) throws ApiException {
        return parseIds(createParser(stream), dataName);
    }

    /**
     * Парсит указанный {@link JsonParser} и возвращает список идентификаторов объектов.
     * @param parser {@link JsonParser} парсер
     * @param dataName В какоем поле JSON объекта содержатся данные
     * @return Список идентификаторов объектов
     * @throws ApiException При возникновении ошибки во время парсинга
     */
    public static List<Integer> parseIds(JsonParser parser, final String dataName) throws ApiException {

        final ArrayList<Integer> ids = new ArrayList<Integer>();

        parse(parser, new Callback<JsonParser>() {
            /**
             * Вызывается для узла с данными
             */
            @Override
            public void run(JsonParser parser) throws ApiException {
                try {
                    // The callback starts on the "data" object, so this reads its fields up to its
                    // END_OBJECT. Other fields are skipped whole.
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        String fieldName = parser.getCurrentName();
                        if (dataName.equals(fieldName)) {
                            // As in parseObjects: on the "actions" name, the parser is already on
                            // the array.
                            JsonToken currentToken = parser.getCurrentToken();
                            if (currentToken != JsonToken.START_ARRAY) {
                                currentToken = parser.nextToken();
                            }
                            if (currentToken == JsonToken.START_ARRAY) { // For each of the records in the array
                                readIds(parser, ids);
                            }
                        } else {
                            parser.skipChildren();
                        }
                    }
                } catch (IOException e) {
                    throw new ApiException(e);
                }
            }
        });

        return ids;
    }

    /**
     * Парсит указанный поток {@link InputStream} и передает обработчику объекты из массива
     * в поле dataName
     * @param stream {@link InputStream} входной поток с данными
     * @param dataName В какоем поле JSON объекта содержатся данные
     * @param class_ Класс создаваемых объектов
     * @param callback Обработчик, вызываемый для каждого найденного объекта нужного типа      
     * @throws ApiException При возникновении ошибки во время парсинга
     */ 
    public static <T extends BaseModel> void parseObjects(InputStream stream, String dataName, final Class<T> class_, Callback<T> callback) throws ApiException {
        parseObjects(createParser(stream), dataName, class_, callback);
    }
    
    /**
     * Парсит указанный {@link JsonParser} и передает обработчику объекты из массива
     * в поле dataName
     * @param parser {@link JsonParser}  объект, который парсит данные
     * @param dataName В какоем поле JSON объекта содержатся данные
     * @param class_ Класс создаваемых объектов
     * @param callback Обработчик, вызываемый для каждого найденного объекта нужного типа
     * @throws ApiException При возникновении ошибки во время парсинга
     */
    public static <T extends BaseModel> void parseObjects(JsonParser parser, final String dataName, final Class<T> class_, final Callback<T> callback) throws ApiException {
        parse(parser, new Callback<JsonParser>() {
            /**
             * Вызывается для узла с данными
             */
            @Override
            public void run(JsonParser parser) throws ApiException {
                try {
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        String fieldName = parser.getCurrentName();
                        if (dataName.equals(fieldName)) {
                            // When parse passes the parser on the "actions" name, the nextToken
                            // above already lands on the array, and getCurrentName still reports
                            // "actions". For fields inside "data", the token is still the name, so
                            // one more step is needed.
                            JsonToken currentToken = parser.getCurrentToken();
                            if (currentToken != JsonToken.START_ARRAY) {
                                currentToken = parser.nextToken();
                            }
                            if (currentToken == JsonToken.START_ARRAY) { // For each of the records in the array
                                readObjects(parser, class_, callback);
                            }
                        } else {
                            parser.skipChildren();
                        }
                    }
                } catch (IOException e) {
                    throw new ApiException(e);
                }
            }
        });
    }

    public static JsonNode parseToJsonNode(InputStream stream) throws ApiException {
        // A null stream gives null instead of an exception.
        if (stream != null) {
            return parseToJsonNode(createParser(stream));
        }

        return null;
    }
    
    public static JsonNode parseToJsonNode(JsonParser parser) throws ApiException {
        final ArrayList<JsonNode> objects = new ArrayList<JsonNode>();

        parse(parser, new Callback<JsonParser> () {
            @Override
            public void run(JsonParser parser) throws ApiException {
                try {
                    objects.add(parser.readValueAsTree());
                } catch (IOException e) {
                    throw new ApiException(e);
                }
            }
        });

        // Only the first value handed to the callback is returned. The result is null if no "data"
        // or "actions" field reached it.
        return (objects.size() > 0) ? objects.get(0) : null;
    }

    /**
     * Разбирает ответ API: проверяет поле "status" и передает обработчику парсер,
     * установленный на поле "data" (или "actions"). По окончании закрывает парсер
     * @param parser {@link JsonParser}
     * @param callback Обработчик {@link Callback}, ему передается парсер {@link  JsonParser},
     *                 который был передан аргументом этому методу                 
     * @throws ApiException При неудаче парсинга
     */
    public static void parse(final JsonParser parser, Callback<JsonParser> callback) throws ApiException {
        try {
            parser.nextToken();

            boolean paramsFound = false;

            // The loop also stops when the previous field's handling left the parser on
            // END_OBJECT. This is where the callbacks end after an object value; readValueAsTree
            // clears the current token, and so does a skipped field, so the fields after them are
            // still read. Once "params" has been seen, only a top-level END_OBJECT read below
            // ends it.
            while (paramsFound || parser.getCurrentToken() != JsonToken.END_OBJECT) {
                if (parser.nextToken() == JsonToken.END_OBJECT) {
                    break;
                }

                if (parser.getCurrentToken() != null) {
                    String fieldName = parser.getCurrentName();
                    // After "params", a later "actions" field is skipped rather than handed to the
                    // callback.
                    if ("params".equals(fieldName)) {
                        paramsFound = true;
                    }
                    // Before "params", an "actions" field is passed to the callback still on its
                    // name, one token earlier than "data". Callbacks must accept both positions.
                    if(!"actions".equals(fieldName) || paramsFound){
                        parser.nextToken();    
                    }
                    // A status code other than "ok" throws here, so the callback never runs for
                    // fields after it.
                    if ("status".equals(fieldName)) {
                        JsonNode statusNode = parser.readValueAsTree();
                        checkResultCode(statusNode);
                    } else if ("data".equals(fieldName)) {
                        callback.run(parser);
                    } else if ("actions".equals(fieldName) && !paramsFound) {
                        callback.run(parser);
                    } else {
                       parser.skipChildren();
                       parser.clearCurrentToken();
                    }
                } else {
                    // A null token means the input ended before the object closed; empty input
                    // also lands here.
                    throw new ApiException(ApiException.Error.EMPTY_RESULT);
                }
            }

        } catch (Exception e) {
            // Every failure, including runtime ones from callbacks, leaves as ApiException. An
            // existing ApiException is rethrown as is, not wrapped twice.
            ApiException result;

            if (e instanceof ApiException) {
                result = (ApiException) e;
            } else {
                result = new ApiException(e);
            }

            throw result;
        } finally {
            try {
                // The parser is always closed, so callers cannot keep reading it. With Jackson's
                // defaults this also closes the input stream. A close failure is ignored so it
                // cannot replace the original exception.
                parser.close();
            } catch (IOException e) {
                // Did not succeed in closing. Not much we can do now.
            }
        }
    }

    /**
     * Парсит JSON объекты в Java типы и выполняет действие, указанное в {@link Callback},
     * для каждого найденного
     * @param parser {@link JsonParser} парсер, установленный на начало массива объектов
     * @param class_ Класс создаваемых объектов
     * @param callback Обработчик, который выполняется над каждым объектом
     * @throws ApiException При возникновении ошибки во время парсинга
     */
    private static <T extends BaseModel> void readObjects(JsonParser parser, Class<T> class_, Callback<T> callback) throws ApiException {
        try {
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                // Reading the whole element as a tree leaves the parser on its last token, so the
                // next nextToken reaches the following element or END_ARRAY.
                JsonNode dataItemNode = parser.readValueAsTree();


                T item = parseObject(dataItemNode, class_);
                // The callback runs as each element is parsed, so a failure stops the remaining
                // elements.
                callback.run(item);
            }
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (ParseException e) {
            throw new ApiException(e);
        }
    }

    /**
     * Парсит {@link JsonNode} в переданных класс  
     * @param jsonNode Узел с данными объекта
     * @param class_ Класс создаваемого объекта
     * @return Созданный после парсинга объект
     * @throws ParseException Ошибка при парсинге   
     */
    public static  <T extends BaseModel> T parseObject(JsonNode jsonNode, Class<T> class_)
            throws ParseException {
        T result = ReflectionHelper.create(class_);

        // A ParseException from parseJson propagates to the caller unchanged.
        result.parseJson(jsonNode);

        return result;
    }

    /**
     * Читает массив объектов и добавляет значения их полей "Id" в список ids
     * @param parser Парсер с JSON-данными
     * @param ids Список, в который добавляются идентификаторы объектов
     * @throws IOException При неудаче чтения
     */
    static private void readIds(JsonParser parser, ArrayList<Integer> ids) throws IOException {
        // Each array element must be an object. For each field, nextToken moves from the name to
        // its value. skipChildren passes nested values so the field loop stays aligned.
        while (parser.nextToken() != JsonToken.END_ARRAY) { // For each of the records in the array
            while (parser.nextToken() != JsonToken.END_OBJECT) { // For each field of the record
                parser.nextToken();

                if ("Id".equals(parser.getCurrentName())) {
                    // A non-numeric "Id" makes getIntValue throw, and that becomes ApiException.
                    ids.add(parser.getIntValue());
                } else {
                    parser.skipChildren();
                }
            }
        }
    }


    /**
     * Проверяет код ответа из поля "status". В случае если код не равне "ok", то генерирует
     * исключение с текстом сообщения об ошибке
     * @param node Узел json-данных с кодом
     * @throws ApiException Если код не равен "ok"
     */
    private static void checkResultCode(JsonNode node) throws ApiException {
        String code;
        JsonNode codeNode = node.get("code");

        if (codeNode != null) {
            // A missing "code", or a non-text one, counts as not "ok".
            code = codeNode.getTextValue();
        } else {
            code = "";
        }

        if (!STATUS_OK.equals(code)) {
            throw new ApiException(getErrorMessage(node));
        }
    }

    /**
     * Возвращает текст ошибки из поля "message"
     * @param statusNode Узел json-данных со статусом
     * @return Сообщение об ошибке
     */
    private static String getErrorMessage(JsonNode statusNode) {
        String message;
        JsonNode messageNode = statusNode.get("message");

        if (messageNode == null) {
            message = "";
        } else {
            // A text message is used as is. Otherwise each element's "msg" is joined with
            // newlines, e.g. [{"msg":"a"},{"msg":"b"}] gives "a\nb". A missing message gives "".
            if (messageNode.isTextual()) {
                message = messageNode.getTextValue();
            } else {
                List<String> messageStr = new ArrayList<String>();

                Iterator<JsonNode> iterator = messageNode.getElements();
                while (iterator.hasNext()) {
                    messageStr.add(iterator.next().get("msg").getTextValue());
                }

                message = CollectionUtils.join("\n", messageStr);
            }
        }

        return message;
    }
}
