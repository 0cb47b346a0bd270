/*
 * Room reads and writes rows of the widgets table, which callers find by widget_id or type rather
 * than by the generated rowId. Every method blocks and returns its result directly.
 */
package com.mitador.spectre.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocationWidgetDao {
    /**
     * REPLACE matches only on the primary key rowId, so a widget with rowId 0 gets a new row even
     * if its widget_id already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(widget: LocationWidget)

    @Query("select * from widgets where widget_id = :widgetId")
    fun getWidget(widgetId: Int): LocationWidget?

    @Query("select * from widgets where type = :type")
    fun getWidgets(type: String): List<LocationWidget>

    @Query("select * from widgets where widget_id in (:widgetIdList)")
    fun getWidgets(widgetIdList: List<Int>): List<LocationWidget>

    @Query("delete from widgets where widget_id in (:widgetIdList)")
    fun delete(widgetIdList: List<Int>)

    @Query("select count(*) from widgets")
    fun getCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(list: List<LocationWidget>)
}
