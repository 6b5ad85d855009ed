package ru.ixrerel.activities;

/**
 * Класс позволяет поэтапно загружать данные. Необходимо задавать ONE_TIME_LOADING_ITEMS_COUNT.
 * В каждый момент,позволяет понимать следующие дынные:
 * 	< сoffset,  > limit, следует ли еще подгружать данные(если последний раз данных пришло меньше, чем ONE_TIME_LOADING_ITEMS_COUNT)
 */
class StepLoadingCounter {

    /** количество записей которое необходимо для одноразовой загрузки. */
    private long ONE_TIME_LOADING_ITEMS_COUNT = 20;

    //Кол-во загруженных записей
    private long loadedItemsCount = 0;
    //false- если все записи еще не загружены (можно еще загружать данные)
    //true -если все записи уже загружены
    private boolean isAllItemsLoaded = false;


    /**
     * The offset is the total number of rows loaded so far.
     */
    public long getOffset() {
        return loadedItemsCount;
    }

    public long getLimit() {
        return ONE_TIME_LOADING_ITEMS_COUNT;
    }

    public boolean canLoadMoreItems() {
        return !(isAllItemsLoaded);
    }

    /**
     * Данный метод необходимо вызывать после каждой загрузки
     * @param loadedItemsCount - кол-во загруженных данных
     */
    public void addStepLoadingResult(long loadedItemsCount) {
        // A page shorter than the limit, including an empty one, marks the end. Example: pages of
        // 20, 20 and 7 give offset 47, and no more loads follow.
        this.loadedItemsCount += loadedItemsCount;
        if (loadedItemsCount < ONE_TIME_LOADING_ITEMS_COUNT)
            isAllItemsLoaded = true;
    }
}
