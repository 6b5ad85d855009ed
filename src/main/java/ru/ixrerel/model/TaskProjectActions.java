/*
 * Holds the action codes the server computed for one task or project, read from the JSON Actions
 * array in order, one string per element.
 */
package ru.ixrerel.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/** Массив со списком действий, доступных сотруднику для указанной задачи (вычисляются на сервере) */
public class TaskProjectActions extends BaseIdModel {

    private List<String> actions;

    public List<String> getActions() {
        return actions;
    }

    @Override
    public void parseJson(JsonNode node) throws ParseException {
        super.parseJson(node);
        // Without an Actions key the list keeps its previous value, which is null on a fresh
        // object.
        if (hasKey(node, "Actions")) {
            actions = new ArrayList<String>();
            JsonNode nodeActions = node.get("Actions");

            for (int i = 0; i < nodeActions.size(); i++) {
                actions.add(nodeActions.get(i).getTextValue());
            }
        }
    }
}
