/*
 * Room entity for the Category table: a category name keyed by its cat_id.
 */
package com.evnelio.ai.data.db.products

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Category")
class ChunksCategory(
    @PrimaryKey
    @ColumnInfo(name = "cat_id")
    val id: Long,
    @ColumnInfo(name = "category_name")
    val name: String
)
