/*
 * Holds a user's progression data, moving it between a transient list and an array for transfer,
 * and passing each step down to every ProgressionData child.
 */
package com.sytevel.models.wear;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProgressionCollection implements Transferable {

    public long userId;
    public String timeScale;
    public ProgressionData[] datas;

    public transient List<ProgressionData> dataList = new ArrayList<>();

    public boolean isEmpty() {
        return dataList.isEmpty();
    }

    @Override
    public void afterReceive() {
        // The list wraps the array at a fixed size, and datas must be non-null here.
        dataList = Arrays.asList(datas);
        for (ProgressionData progressionData : datas) {
            progressionData.afterReceive();
        }
    }

    @Override
    public void beforeSend() {
        datas = dataList.toArray(new ProgressionData[]{});
        for (ProgressionData progressionData : datas) {
            progressionData.beforeSend();
        }
    }
}
