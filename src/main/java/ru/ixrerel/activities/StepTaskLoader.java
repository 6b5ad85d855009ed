package ru.ixrerel.activities;

import java.util.ArrayList;
import java.util.List;

import ru.ixrerel.helpers.Callback;
import ru.ixrerel.model.BaseTaskProject;

/**
 * Класс отвечает за поэтапную загрузку тасков. Данные грузятся с помощью  ITaskLoader
 */
class StepTaskLoader {

    /** Используется для получения данных. */
    private ITaskLoader taskLoader;
    /** Считает офсет и лимит для загрузки данных. */
    private StepLoadingCounter stepLoadingCounter = new StepLoadingCounter();
    /** флаг загрузки. Используется для того чтобы не грузить данные несколько раз.*/
    private boolean isLoading;
    private Callback<List<BaseTaskProject>> onTasksLoaded;
    private long countLoadedTask = 0;


    public StepTaskLoader(ITaskLoader taskLoader){
        this.taskLoader = taskLoader;
    }

    public void setFilterTags(List<Integer> tagIds) {
        taskLoader.setFilterTags(tagIds);
    }

    /**
     * Проверяет можно ли грузить еще данные.
     */
    public boolean canLoadTasks() {
        return !isLoading && stepLoadingCounter.canLoadMoreItems();
    }

    /**
     * A reload is needed when the stored count differs from the number of rows loaded so far, or
     * when nothing has been loaded yet.
     */
    public boolean needReLoadTasks() {
        return taskLoader.getTaskCount() != stepLoadingCounter.getOffset() || stepLoadingCounter.getOffset() == 0;
    }

    /**
     * Загружает следующую порцию задач, если еще не все загружены.
     */
    public List<BaseTaskProject> loadNextTasks() throws Exception {
        List<BaseTaskProject> loadedTasks = new ArrayList<BaseTaskProject>();
        // Once everything is loaded, an empty list is returned and the loader is not called.
        if (stepLoadingCounter.canLoadMoreItems()) {
            isLoading = true;
            try {
                loadedTasks = taskLoader.loadTasks(stepLoadingCounter.getOffset(), stepLoadingCounter.getLimit());
            } finally {
                stepLoadingCounter.addStepLoadingResult(loadedTasks.size());
                isLoading = false;
            }
        } else {
            isLoading = false;
        }
        return loadedTasks;
    }

    /**
     * Перезагружаем данные.
     */
    public List<BaseTaskProject> reload() throws Exception{
        List<BaseTaskProject> loadedTasks = new ArrayList<BaseTaskProject>();
        //Узнаем сколько элементов необходимо загрузить чтобы сохранить текущее положение скрола
        long itemsToLoad = stepLoadingCounter.getOffset() + stepLoadingCounter.getLimit();
        isLoading = true;
        try {
            loadedTasks = taskLoader.loadTasks(0, itemsToLoad);
        } finally {
            // A fresh counter is seeded with the reload size. The end is still judged against one
            // page: asking for 60 and getting 45 leaves more loads allowed.
            stepLoadingCounter = new StepLoadingCounter();
            stepLoadingCounter.addStepLoadingResult(loadedTasks.size());
            isLoading = false;
        }
        return loadedTasks;
    }
}
